/*
 * Passes the host's lifecycle calls on to one GameLoop. The first startApp sets the platform and
 * display and starts the loop, and later calls forward pause and resume requests to it. Every
 * callback checks engine for null, so a call before the first start does nothing.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.Display;

public class aow2ol extends AppBase {
    GameLoop engine;
    Display platform;

    @Override
    public final void startApp() {
        // A second startApp call must not build another GameLoop; it only resumes.
        if (this.engine != null) {
            // the game is already running: resume it
            this.engine.requestResume();
        } else {
            // else run init process
            GameConfig.setPlatform(this);
            this.platform = Display.getInstance();

            // Only this branch assigns engine, and it never goes back to null here, so later
            // startApp calls take the resume branch.
            this.engine = new GameLoop(this);
            this.engine.start();
        }
    }

    @Override
    public final void pauseApp() {
        if (this.engine != null) {
            this.engine.requestPause();
        }
    }

    @Override
    public final void resumeApp() {
        if (this.engine != null) {
            // Despite the name, this path ends the game rather than resuming it.
            this.engine.exitGame(null);
        }
    }
}
