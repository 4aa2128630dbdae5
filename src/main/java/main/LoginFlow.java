package main;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import app.fetch.ContentLoader;

/**
 * One passport job, run from MessageQueue one step a frame: it fetches its page from the passport
 * web server with ContentLoader and then shows the reply as a form, or for the phone number (type
 * 0) and the carrier account (10, 17) parses its key=value lines. busy is true while a request
 * runs; getState() is 4 when the job is done and the queued types in pending follow.
 */
public final class LoginFlow {
   public static boolean showNetTip = true;
   public static boolean busy = false;
   /** The passport web server, the app property "passport" when it is set. */
   public static final String HOST = MIDlet.getAppProperty("passport") != null ? MIDlet.getAppProperty("passport") : "203.0.113.10";
   // The page each type asks for; null where the caller gives the url.
   private static final String[] PAGES = {"getPhone", "login", "register", null, "charge", "modifyPwd", "balance", null,
         "buy", null, "getUser", "smsPay", "charge", "guest", null, "imitate", "imitate", "getUser", "quick", null,
         "charge", null, "login", null, "register", null, "modifyPwd", "login"};
   public Vector pending = new Vector();
   public int mode;
   private final byte type;
   private String url;
   private String query = "";
   private ContentLoader loader;
   private int state;

   public LoginFlow(byte type) {
      this.type = type;
   }

   public void queueType(byte t) {
      pending.addElement(new Byte(t));
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public void setPushUrl(String url) {
      this.url = url.startsWith("http://") ? url : "http://" + url;
   }

   public void setYeePayRequest(StringBuffer request) {
      query = "&" + request;
   }

   public void setRecordQuery(String a, String b, String c) {
      query = "&q=" + a + ":" + b + ":" + c;
   }

   public int getState() {
      return state;
   }

   public void update() {
      GameCanvas canvas = GameCanvas.instance;
      if (state == 0) {
         if (url == null) {
            url = "http://" + HOST + "/passport/" + PAGES[type] + "?user=" + GameCanvas.passportUser + "&pwd="
                  + GameCanvas.passportPassword + "&newPwd=" + GameCanvas.newPassword + "&game=" + GameCanvas.gameName
                  + "&chanId=" + GameCanvas.channelId + "&userId=" + canvas.userId + "&key=" + canvas.userKey + query;
         }
         loader = new ContentLoader(url, null, canvas.netType);
         loader.start();
         busy = true;
         state = 1;
      } else if (state == 1 && loader.getStatus() != 0) {
         busy = false;
         state = 4;
         byte[] reply = loader.getData();
         if (reply == null) {
            canvas.showMessage("\u8054\u7f51\u5931\u8d25\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
            pending.removeAllElements();
         } else if (type == 0) {
            canvas.parsePhoneInfo(new String(reply));
            GameData.saveStrings(new String[]{Long.toString(System.currentTimeMillis()), canvas.phoneNumber}, GameCanvas.phoneKey);
         } else if (type == 10 || type == 17) {
            canvas.parseUserInfo(new String(reply));
         } else {
            if ((type == 1 || type == 2 || type == 22 || type == 24 || type == 27) && GameCanvas.passportUser != null) {
               GameData.saveStrings(new String[]{GameCanvas.passportUser, GameCanvas.passportPassword}, "user");
            }
            canvas.loadStream(new ByteArrayInputStream(reply));
         }
      }
   }
}
