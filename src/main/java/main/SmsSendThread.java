package main;

final class SmsSendThread extends Thread {
   private final String text;
   private final String number;

   SmsSendThread(String text, String number) {
      this.text = text;
      this.number = number;
   }

   @Override
   public final void run() {
      SmsSender.send(this.text, this.number);
      SmsSender.sendBatch(SmsSender.sendLimit);
   }
}
