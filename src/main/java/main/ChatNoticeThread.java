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
         this.canvas.exitRequested = true;
         this.canvas.midlet.openExternal(this.text);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
