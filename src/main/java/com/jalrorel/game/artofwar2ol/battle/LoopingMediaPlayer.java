/*
 * Plays one asset clip a chosen number of times by chaining its own listeners: setLoops seeks to
 * the start, onSeekComplete starts playback after a short sleep, and onCompletion seeks back to
 * the start while loops remain. The prepared flag gates setLoops and is cleared by release. The
 * public stopped flag halts both the replay seek and the start.
 */
package com.jalrorel.game.artofwar2ol.battle;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

final class LoopingMediaPlayer extends MediaPlayer implements MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
   public int loopsRemaining = 1;
   public boolean prepared = false;
   public boolean stopped = false;

   /**
    * Prepares synchronously, so prepared is already true when the constructor returns, and
    * onPrepared only repeats it.
    */
   public LoopingMediaPlayer(SoundPlayer soundPlayer, AssetFileDescriptor descriptor) throws IOException {
      this.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      this.setOnSeekCompleteListener(this);
      this.setOnCompletionListener(this);
      this.setOnPreparedListener(this);
      this.prepare();
      this.prepared = true;
   }

   /**
    * Calls are dropped while the player is unprepared or while SoundPlayer.paused is set. A count
    * of 3 plays the clip three times: completions take it from 3 to 2 and from 2 to 1, each
    * seeking back, and the third completion, with 1 left, stops.
    */
   public final void setLoops(int loops) {
      if (this.prepared && !SoundPlayer.paused) {
         this.loopsRemaining = loops;
         this.stopped = false;
         this.seekTo(0);
      }
   }

   @Override
   public final void onCompletion(MediaPlayer player) {
      // -1 loops forever; otherwise replay until the count runs out.
      if ((this.loopsRemaining > 1 || this.loopsRemaining == -1) && !this.stopped) {
         if (this.loopsRemaining > 1) {
            --this.loopsRemaining;
         }

         player.seekTo(0);
      }

   }

   @Override
   public final void onPrepared(MediaPlayer player) {
      this.prepared = true;
   }

   /**
    * Every seek, including the one from setLoops, leads straight to start unless stopped is set.
    */
   @Override
   public final void onSeekComplete(MediaPlayer player) {
      if (!this.stopped) {
         try {
            Thread.sleep(10L);
         } catch (Exception ignored) {
            ;
         }

         player.start();
      }

   }

   @Override
   public final void release() {
      // Clearing prepared first makes any later setLoops call on the released player a no-op.
      this.prepared = false;
      super.release();
   }
}
