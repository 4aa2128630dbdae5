/*
 * Creates players from input streams: a null stream raises IllegalArgumentException and an unset
 * GameCore.activity raises MediaException. The player is returned at once while AudioStreamThread
 * copies and prepares the audio, so early calls on it are queued.
 */
package javax.microedition.media;

import java.io.File;
import java.io.InputStream;

public final class Manager {
   static File tempDir;

   private Manager() {
   }

   public static Player createPlayer(InputStream stream, String type) throws MediaException {
      if (stream == null) {
         throw new IllegalArgumentException("stream: null");
      } else {
         if (type != null) {
            type.toLowerCase();
         }

         if (javax.microedition.GameCore.activity == null) {
            throw new MediaException("please call  register(Activity) for Manager");
         } else {
            AndroidPlayer player = new AndroidPlayer();
            (new AudioStreamThread(stream, player)).start();
            return player;
         }
      }
   }
}
