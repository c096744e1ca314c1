/*
 * Game class with empty lifecycle methods whose equals reports EditableField.isSignatureValid for
 * its argument.
 */
package com.jalrorel.game.artofwar2ol;

public class _EMPTY_MIDLET_ extends AppBase {

	@Override
	public boolean equals(Object key) {
		return EditableField.isSignatureValid(key);
	}

	@Override
	protected final void pauseApp() {
	}

	@Override
	protected final void resumeApp() {
	}

	@Override
	protected final void startApp() {
	}
}
