/*
 * Application lifecycle entry. The first startApp registers this object with AppConfig, takes the
 * Display instance and creates and starts a GameCanvas. Later startApp calls resume that canvas,
 * and pauseApp pauses it.
 */
package com.jalrorel.game.artofwar2ol.battle3;

import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.Display;

public class aow2ol
    extends AppBase
{
    GameCanvas session;
    Display context;

    @Override
    public final void startApp() {
        // session is null only before the first start, so this test tells a resume apart from a
        // cold start.
        if (session != null) {
            session.resumeAll();
        } else {
            AppConfig.setSource(this);
            context = Display.getInstance();
            session = new GameCanvas(this);
            session.start9();
        }
    }

    @Override
    public final void pauseApp() {
        if (session != null) {
            session.pauseAll();
        }
    }

    @Override
    public final void resumeApp() {
        if (session != null) {
            session.pauseGame((String)null);
        }
    }
}
