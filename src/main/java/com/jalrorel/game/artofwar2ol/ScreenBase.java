/*
 * Base class for displayable screens that holds their size and focus state. setFocused turns real
 * focus changes into calls to the overridable onFocusGained and onFocusLost hooks, which, like
 * setOffset, do nothing here.
 */
package com.jalrorel.game.artofwar2ol;

/**
 * Something the Display can show: a game canvas or a dialog screen. offsetX and offsetY hold its
 * width and height; focused tells whether it is the visible screen.
 */
public abstract class ScreenBase {

	public static Object defaultValue = null;

	protected int offsetX = 0;
	protected int offsetY = 0;
	protected boolean focused = false;

	protected ScreenBase() {
	}

	/**
	 * Called with the new width and height when the drawing area changes size.
	 */
	protected void setOffset(int width, int height) {
	}

	/**
	 * Only a change of state is passed on: gaining focus calls onFocusGained, losing it calls
	 * onFocusLost.
	 */
	public void setFocused(boolean hasFocus) {
		// Repeating the current state returns early, so each hook fires once per actual change.
		if (focused == hasFocus) {
			return;
		}
		focused = hasFocus;
		if (hasFocus) {
			onFocusGained();
		} else {
			onFocusLost();
		}
	}

	protected void onFocusGained() {
	}

	protected void onFocusLost() {
	}
}
