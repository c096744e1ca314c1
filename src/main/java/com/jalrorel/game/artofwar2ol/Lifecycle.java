package com.jalrorel.game.artofwar2ol;

/**
 * Told when the Activity comes back (pause2) and when it pauses (resume); see
 * AppCtrl.addApplicationStatusListener.
 */
public interface Lifecycle {
	void pause2();

	void resume();
}
