/*
 * Player operations returned by Manager.createPlayer and implemented by AndroidPlayer.
 */
package javax.microedition.media;

public interface Player {
   void prefetch();

   void setLoopCount(int loopCount);

   void realize();

   void start();

   void stop() throws MediaException;

   long restart() throws MediaException;

   int getState();
}
