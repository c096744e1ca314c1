/*
 * Neither call carries arguments or returns a value; listeners act on their own state.
 */
package com.jalrorel.game.artofwar2ol;

/**
 * Told when the Activity comes back (onResume) and when it pauses (onPause); see
 * AppCtrl.addApplicationStatusListener.
 */
public interface Lifecycle {
	void onResume();

	void onPause();
}
