/*
 * Plays one asset through a MediaPlayer subclass that is its own seek, completion and prepared
 * listener, and repeats it a set number of times. The constructor prepares synchronously.
 * startLoops stores the count and seeks to zero, and the seek callback then starts playback. Each
 * completion seeks back to zero while loops remain, so every repeat restarts through the seek
 * callback. Setting completed blocks both the restart and further looping.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

final class LoopingMediaPlayer extends MediaPlayer implements MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
    /**
     * Plays left, counting the current one. -1 repeats without end, and 1 or less stops after the
     * current play.
     */
    public int loopCount = 1;
    public boolean prepared = false;
    public boolean completed = false;

    public LoopingMediaPlayer(SoundPlayer soundPlayer, AssetFileDescriptor descriptor) throws IOException {
        setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        setOnSeekCompleteListener(this);
        setOnCompletionListener(this);
        setOnPreparedListener(this);
        // Synchronous prepare; the player is ready once it returns, so prepared is set here
        // rather than waiting for the posted onPrepared callback.
        prepare();
        this.prepared = true;
    }

    public final void startLoops(int loops) {
        // A call before preparation or while SoundPlayer.paused is set is dropped, not queued for
        // later.
        if ((!this.prepared) || (SoundPlayer.paused)) {
            return;
        }
        this.loopCount = loops;
        this.completed = false;
        seekTo(0);
    }

    @Override
    public final void onCompletion(MediaPlayer player) {
        if (((this.loopCount > 1) || (this.loopCount == -1)) && (!this.completed)) {
            if (this.loopCount > 1)
                this.loopCount -= 1;
            player.seekTo(0);
        }
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        this.prepared = true;
    }

    @Override
    public final void onSeekComplete(MediaPlayer mp) {
        if (!this.completed) {
            try {
                Thread.sleep(10);
            } catch (Exception ignored) {
            }
            mp.start();
        }
    }

    @Override
    public final void release() {
        this.prepared = false;
        super.release();
    }
}
