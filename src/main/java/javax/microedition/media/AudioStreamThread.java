/*
 * Copies an input stream on a background thread into a temporary file and hands that file's
 * descriptor to an AndroidPlayer. The shared Manager.tempDir is created under the app cache
 * directory on first use. The copy is written in 4096-byte chunks, then reopened for reading and
 * passed to setDataSource, which prepares the player. Exceptions are printed and end the thread.
 */
package javax.microedition.media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.microedition.GameCore;

final class AudioStreamThread extends Thread {
   private final InputStream source;
   private final AndroidPlayer player;

   AudioStreamThread(InputStream source, AndroidPlayer player) {
        super();
        this.source = source;
        this.player = player;
    }

   @Override
   public final void run() {
        try {
            if (Manager.tempDir == null) {
                Manager.tempDir = new File(GameCore.activity.getCacheDir().getPath() + File.separatorChar + "temp");
                if (!Manager.tempDir.exists()) {
                    Manager.tempDir.mkdir();
                    Manager.tempDir.deleteOnExit();
                }
            }

            // Copy the stream to a temporary file so the media player can read it
            File temp = File.createTempFile("tmp", ".audio", Manager.tempDir);
            temp.deleteOnExit();
            FileOutputStream out = new FileOutputStream(temp);
            byte[] buffer = new byte[4096];
            int read;

            try {
                // Copying stops at the first read that returns 0 or less, which at end of stream
                // is -1.
                do {
                    read = this.source.read(buffer);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                    }
                } while (read > 0);

                out.flush();
            } finally {
                out.close();
            }
            // The player keeps its own copy of the descriptor, so tmpStream is closed once
            // setDataSource returns or throws.
            FileInputStream tmpStream = new FileInputStream(temp);
            try {
                player.setDataSource(tmpStream.getFD());
            } finally {
                tmpStream.close();
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
}
