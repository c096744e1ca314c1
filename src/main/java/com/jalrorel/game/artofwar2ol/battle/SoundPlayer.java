package com.jalrorel.game.artofwar2ol.battle;

import android.content.res.AssetFileDescriptor;

import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.AppCtrl;
import com.jalrorel.game.artofwar2ol.Lifecycle;

public final class SoundPlayer implements Lifecycle {
    public LoopingMediaPlayer[] players;
    private static String[] suffixes = new String[]{"o", "3", "m"};
    public static boolean enabled = false;
    static boolean paused = false;
    private static int lastIndex = -1;
    private static int lastPosition = -1;

    /**
     * Registers itself for application status callbacks before loading, so onResume and onPause
     * reach this instance; each player slot stays null when no suffix matched.
     */
    private SoundPlayer(AppBase appCtrl, String[] files) {
        AppCtrl.addApplicationStatusListener(this);
        this.players = new LoopingMediaPlayer[files.length];
        for (int i = 0; i < files.length; ++i) {
            this.players[i] = this.loadPlayer(files[i]);
        }
    }

    /**
     * The loops argument is ignored; construction is the same as with a null application.
     */
    public SoundPlayer(String[] files, int loops) {
        this(null, files);
    }

    // tries each known file suffix until a resource is found
    private LoopingMediaPlayer loadPlayer(String name) {
        // Suffixes are tried in array order and the first descriptor found wins; an exception on
        // one suffix moves on to the next.
        for (int i = 0; i < suffixes.length; ++i) {
            try {
                AssetFileDescriptor assetFileDescriptor = AppCtrl.getResourceAsAssetFileDescriptor(name + suffixes[i]);
                if (assetFileDescriptor == null) continue;
                return new LoopingMediaPlayer(this, assetFileDescriptor);
            }
            catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        // Null means no suffix matched, and every later use checks for a null slot.
        return null;
    }

    private void pausePlayer(int index) {
        // Clears the remembered track, so onResume will not restart it after an explicit stop.
        lastIndex = -1;
        lastPosition = -1;
        if (this.players[index] != null) {
            this.players[index].stopped = true;
            if (this.players[index].isPlaying()) {
                this.players[index].pause();
            }
        }
    }

    public static boolean isAvailable() {
        return false;
    }

    private void pauseAll() {
        for (int i = 0; i < this.players.length; ++i) {
            this.pausePlayer(i);
        }
    }

    /**
     * Always records the request, even when it cannot play now, so onResume can replay it later.
     * Returns the index when playback was allowed, otherwise -1.
     */
    public final int play(int index, int position) {
        lastIndex = index;
        lastPosition = position;
        if (!paused && enabled && this.players[index] != null) {
            if (!this.players[index].isPlaying()) {
                try {
                    // The position argument is passed as the loop setting, and only when the
                    // player is not already playing.
                    this.players[index].setLoops(position);
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        } else {
            index = -1;
        }
        return index;
    }

    /**
     * Safe to call twice, because players is set to null after the first release.
     */
    public final void release2() {
        AppCtrl.removeApplicationStatusListener(this);
        if (this.players != null) {
            for (int i = 0; i < this.players.length; ++i) {
                if (this.players[i] == null) continue;
                this.players[i].release();
                this.players[i] = null;
            }
            this.players = null;
        }
    }

    public final void stop() {
        this.pauseAll();
    }

    @Override
    public final void onResume() {
        // Clears the paused flag and replays the last requested track; onPause below does the
        // pausing.
        paused = false;
        if (lastIndex > -1) {
            this.play(lastIndex, lastPosition);
        }
    }

    @Override
    public final void onPause() {
        paused = true;
        // Unlike pausePlayer, this keeps lastIndex and lastPosition so the track can be restarted.
        for (int i = 0; i < this.players.length; ++i) {
            if (this.players[i] == null) continue;
            this.players[i].stopped = true;
            if (!this.players[i].isPlaying()) continue;
            this.players[i].pause();
        }
    }
}
