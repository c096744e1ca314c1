/*
 * Connects platform lifecycle calls to one ArtOfWarGameThread. The first startApp registers the
 * app with Config, takes the Display and launches the thread. Later startApp calls resume its
 * session, and pause and resume calls are forwarded once the thread exists.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.AppBase;
import com.jalrorel.game.artofwar2ol.Display;

public class aow2ol extends AppBase {
   Display platform;
   ArtOfWarGameThread engine;

   @Override
   public final void startApp() {
      if (this.engine != null) {
         this.engine.resumeSession();
      } else {
         Config.setPlatform(this);
         this.platform = Display.getInstance();
         this.engine = new ArtOfWarGameThread(this);
         this.engine.launch();
      }
   }

   @Override
   public final void pauseApp() {
      if (this.engine != null) {
         this.engine.pauseSession();
      }

   }

   @Override
   public final void resumeApp() {
      if (this.engine != null) {
         this.engine.onSuspend((String)null);
      }

   }
}
