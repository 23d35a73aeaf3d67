// Stand-in for the Nokia UI API's Sound, a device API that no registry serves. It holds the data
// the game hands it and keeps the sound now playing, with its loop count, where a run can see it;
// it makes no noise. Only the members the game calls are here.
package com.nokia.mid.sound;

public class Sound {
   /** The sound now playing, or null. */
   public static Sound playing;

   public final byte[] data;
   public final int type;
   /** 0 repeats without end, 1 plays once, as play was last given. */
   public int loops;

   public Sound(byte[] data, int type) {
      this.data = data;
      this.type = type;
   }

   public void play(int loops) {
      this.loops = loops;
      playing = this;
   }

   public void stop() {
      if (playing == this) {
         playing = null;
      }
   }
}
