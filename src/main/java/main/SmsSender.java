package main;

public final class SmsSender {
   public static int sendLimit = 0;
   public static int sentCount = 0;
   private static int doneCount = 0;
   private static String address = null;
   private static javax.wireless.messaging.MessageConnection connection = null;
   private static javax.wireless.messaging.TextMessage textMessage = null;
   private static String primaryNumber = "1069000001";
   public static String secondaryNumber = "1069000002";

   public static void reset() {
      address = null;
      connection = null;
      textMessage = null;
   }

   public static void sendBatch(int count) {
      for(int n = 0; n < count; ++n) {
         try {
            ++sentCount;
            connection.send(textMessage);
            GameCanvas.addMessage("短信发送成功", 2);
         } catch (Exception e) {
            --sentCount;
            e.printStackTrace();
         } finally {
            ++doneCount;
         }

         GameCanvas.instance.setActive(true);
      }

   }

   public static void startSending(int limit, String text, String number) {
      sendLimit = limit;
      sentCount = 0;
      doneCount = 0;
      (new SmsSendThread(text, number)).start();
   }

   public static void send(String text, String number) {
      try {
         if (connection == null || !("sms://" + number).equals(address)) {
            address = "sms://" + number;
            connection = (javax.wireless.messaging.MessageConnection)javax.microedition.io.Connector.open(address);
            textMessage = (javax.wireless.messaging.TextMessage)connection.newMessage("text");
         }

         textMessage.setPayloadText(text);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static boolean isDone() {
      return doneCount >= sendLimit;
   }
}
