/*
 * Plays sound clips loaded from assets and follows the app's pause and resume. The constructor
 * registers the instance with AppCtrl as a lifecycle listener and loads one clip per name, leaving
 * null where no asset matches. The static fields are shared by all instances: play records the
 * last requested clip and volume even when it cannot play, so onResume can start it again. onPause
 * keeps that record, while stopClip, stopAll and pauseAll clear it.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import android.content.res.AssetFileDescriptor;

import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.AppCtrl;
import com.jalrorel.game.artofwar2ol.Lifecycle;

public final class SoundPlayer implements Lifecycle
{
   private static String[] extensions = {"o", "3", "m"};
   /**
    * Sounds play only while this is true and paused is false.
    */
   public static boolean enabled = false;
   static boolean paused = false;
   /**
    * Last clip and volume asked of play; -1 means nothing to restart on resume.
    */
   private static int playingIndex = -1;
   private static int gain = -1;
   public Screen[] clips;

   private SoundPlayer(AppBase app, String[] names)
   {
      AppCtrl.addApplicationStatusListener(this);
      this.clips = new Screen[names.length];

      for (int pos = 0; pos < names.length; ++pos)
      {
         this.clips[pos] = this.loadClip(names[pos]);
      }

   }

   /**
    * Passes a null application, so the other constructor never sees one.
    */
   public SoundPlayer(String[] names, int unused)
   {
      this((AppBase)null, names);
   }

   // tries each known file extension until an asset is found
   private Screen loadClip(String name)
   {
      // The extension is appended directly to the name; the first descriptor found wins.
      for (int pos = 0; pos < extensions.length; ++pos)
      {
         try
         {
            AssetFileDescriptor descriptor = AppCtrl.getResourceAsAssetFileDescriptor(name + extensions[pos]);
            if (descriptor != null)
            {
               return new Screen(this, descriptor);
            }
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }

      return null;
   }

   private void stopClip(int index)
   {
      // Clears the remembered clip, so onResume restarts nothing after an explicit stop.
      playingIndex = -1;
      gain = -1;
      if (this.clips[index] != null)
      {
         // The flag is set on every loaded clip, even one that is not playing.
         this.clips[index].stopped = true;
         if (this.clips[index].isPlaying())
         {
            this.clips[index].pause();
         }
      }

   }

   public static boolean isSupported()
   {
      // Answers false on every call.
      return false;
   }

   private void stopAll()
   {
      for (int pos = 0; pos < this.clips.length; ++pos)
      {
         this.stopClip(pos);
      }

   }

   /**
    * Returns the index when play was attempted and -1 when disabled, paused or the clip is
    * missing; a clip already playing is not restarted.
    */
   public final int play(int index, int volume)
   {
      playingIndex = index;
      gain = volume;
      if (!paused && enabled && this.clips[index] != null)
      {
         if (!this.clips[index].isPlaying())
         {
            try
            {
               this.clips[index].playAtVolume(volume);
            }
            catch (Exception e)
            {
               e.printStackTrace();
            }
         }
      }
      else
      {
         index = -1;
      }

      return index;
   }

   /**
    * Unregisters the listener, releases each loaded clip and clears the array.
    */
   public final void dispose()
   {
      AppCtrl.removeApplicationStatusListener(this);
      if (this.clips != null)
      {
         for (int pos = 0; pos < this.clips.length; ++pos)
         {
            if (this.clips[pos] != null)
            {
               this.clips[pos].release();
               this.clips[pos] = null;
            }
         }

         this.clips = null;
      }

   }

   public final void pauseAll()
   {
      this.stopAll();
   }

   @Override
   public final void onResume()
   {
      // Restarts the clip recorded by the last play call, at its saved volume, unless a stop
      // cleared it.
      paused = false;
      if (playingIndex > -1)
      {
         this.play(playingIndex, gain);
      }

   }

   @Override
   public final void onPause()
   {
      // Marks each clip stopped and pauses the ones playing, but keeps the record used by
      // onResume.
      paused = true;

      for (int pos = 0; pos < this.clips.length; ++pos)
      {
         if (this.clips[pos] != null)
         {
            this.clips[pos].stopped = true;
            if (this.clips[pos].isPlaying())
            {
               this.clips[pos].pause();
            }
         }
      }

   }
}
