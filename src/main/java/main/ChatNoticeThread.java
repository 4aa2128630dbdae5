package main;

final class ChatNoticeThread extends Thread {
   private GameCanvas canvas;
   private final String text;

   ChatNoticeThread(GameCanvas canvas, String text) {
      this.canvas = canvas;
      this.text = text;
   }

   @Override
   public final void run() {
      try {
         this.canvas.noticeActive = true;
         this.canvas.messenger.post(this.text);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
