package main;

final class ChatNoticeThread extends Thread {
   private GameCanvas canvas;
   private final String url;

   ChatNoticeThread(GameCanvas canvas, String url) {
      this.canvas = canvas;
      this.url = url;
   }

   @Override
   public final void run() {
      try {
         this.canvas.exitRequested = true;
         this.canvas.midlet.openExternal(this.url);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
