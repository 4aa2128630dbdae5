package main;

final class ResourcePool {
   private static boolean enabled = true;
   private int[] priorities;
   private int currentIndex = -1;
   private javax.microedition.media.Player[] players = null;
   private javax.microedition.media.Player activePlayer = null;
   private int timeoutSeconds = 90;

   public ResourcePool(String[] paths, String[] types, int[] priorities) {
      this.init(paths, types, priorities);
   }

   private javax.microedition.media.Player loadPlayer(String path, String type) {
      javax.microedition.media.Player player = null;
      java.io.InputStream in = this.getClass().getResourceAsStream(path);

      try {
         player = javax.microedition.media.Manager.createPlayer(in, type);
         player.realize();
         player.prefetch();
      } catch (Exception e) {
         // A player that was never made leaves its stream open; once made, the player reads it.
         try { if (player == null) in.close(); } catch (Exception ignored) { }
      }

      return player;
   }

   private void init(String[] paths, String[] types, int[] priorities) {
      if (paths == null || types == null || paths.length == types.length) {
         this.players = new javax.microedition.media.Player[paths.length];
         this.priorities = priorities;

         for(int n = 0; n < paths.length; ++n) {
            this.players[n] = this.loadPlayer(paths[n], types[n]);
         }

      }
   }

   public final void releaseAll() {
      try {
         int n = 0;

         for(int count = this.players.length; n < count; ++n) {
            if (this.players[n] != null) {
               this.players[n].stop();
            }
         }

         if (this.activePlayer != null) {
            this.activePlayer.stop();
            this.activePlayer = null;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Plays the given sound unless a higher-priority one is still running.
   public final void select(int index) {
      try {
         if (enabled && this.players != null && this.players[index] != null) {
            if (this.currentIndex != -1) {
               this.currentIndex = this.players[this.currentIndex].getState() == 400 ? this.currentIndex : -1;
            }

            if (this.currentIndex == -1 || this.priorities[index] > this.priorities[this.currentIndex]) {
               int previous = this.currentIndex;
               if (previous != -1) {
                  try {
                     if (this.players[previous] != null) {
                        this.players[previous].stop();
                     }
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               this.players[index].restart();
               this.players[index].setLoopCount(1);
               this.players[index].start();
               this.currentIndex = index;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
