/*
 * Checked exception of the media classes, with or without a message.
 */
package javax.microedition.media;

public final class MediaException extends Exception {
   public MediaException() {
   }

   public MediaException(String s) {
      super(s);
   }
}
