/*
 * Plays looping clips, loading one per name at construction and registering itself as an
 * application lifecycle listener. play stores the requested index and volume in static fields
 * before deciding whether to start, so onResume can restart the last request after onPause;
 * stopping a clip clears that request. paused and enabled are static and therefore shared by every
 * instance. release3 unregisters the listener and frees the clips, leaving clips null.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import android.content.res.AssetFileDescriptor;

import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.AppCtrl;
import com.jalrorel.game.artofwar2ol.Lifecycle;

public final class SoundPlayer implements Lifecycle {
    /**
     * Tried in this order: for name "bgm", loadClip asks for "bgmo", then "bgm3", then "bgmm" and
     * keeps the first descriptor found.
     */
    private static String[] SUFFIXES = {"o", "3", "m"};
    public static boolean enabled = false;
    static boolean paused = false;
    private static int playingIndex = -1, playingVolume = -1;
    public LoopingMediaPlayer[] clips;

    private SoundPlayer(AppBase player, String[] names) {
        AppCtrl.addApplicationStatusListener(this);
        this.clips = new LoopingMediaPlayer[names.length];
        for (int i = 0; i < names.length; i++) this.clips[i] = loadClip(names[i]);
    }

    public SoundPlayer(String[] names, int pad) {
        this(null, names);
    }

    /**
     * Yields null when no suffix gives a descriptor or every attempt throws; play then treats that
     * index as silent.
     */
    private LoopingMediaPlayer loadClip(String name) {
        for (int i = 0; i < SUFFIXES.length; i++) {
            try {
                AssetFileDescriptor afd = AppCtrl.getResourceAsAssetFileDescriptor(name + SUFFIXES[i]);
                if (afd != null) {
                    return new LoopingMediaPlayer(this, afd);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Clears the remembered request so onResume will not restart it, and marks the clip completed
     * before pausing it.
     */
    private void stopClip(int index) {
        playingIndex = -1;
        playingVolume = -1;
        if (this.clips[index] != null) {
            (this.clips[index]).completed = true;
            if ((this.clips[index]).isPlaying()) (this.clips[index]).pause();
        }
    }

    public static boolean isSupported() {
        return false;
    }

    private void stopAll() {
        for (int i = 0; i < this.clips.length; i++) stopClip(i);
    }

    /**
     * Returns index when the clip is started or already playing, and -1 when paused, disabled or
     * the clip is missing. The request is remembered either way, so a call made while paused plays
     * on resume.
     */
    public final int play(int index, int volume) {
        playingIndex = index;
        playingVolume = volume;
        if (paused || !enabled || this.clips[index] == null) index = -1;
        else {
            if (!(this.clips[index]).isPlaying()) {
                try {
                    (this.clips[index]).startLoops(volume);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return index;
    }

    public final void release3() {
        AppCtrl.removeApplicationStatusListener(this);
        if (this.clips != null) {
            for (int i = 0; i < this.clips.length; i++) {
                if (this.clips[i] != null) {
                    this.clips[i].release();
                    this.clips[i] = null;
                }
            }
            this.clips = null;
        }
    }

    public final void stop() {
        stopAll();
    }

    @Override
    public final void onResume() {
        paused = false;
        if (playingIndex > -1) play(playingIndex, playingVolume);
    }

    @Override
    public final void onPause() {
        // Sets paused and halts every clip but keeps the remembered request, so onResume can start
        // it again.
        paused = true;
        for (int i = 0; i < this.clips.length; i++) {
            if (this.clips[i] != null) {
                (this.clips[i]).completed = true;
                if ((this.clips[i]).isPlaying()) (this.clips[i]).pause();
            }
        }
    }
}
