/*
 * Two static helpers and two hooks for canvas subclasses: assets are opened through AppCtrl's
 * Activity, and a key table set here goes into one static field of GameView, so the last canvas to
 * set it replaces the table for all.
 */
package com.jalrorel.game.artofwar2ol;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens game files from the assets, and is the base of the game's canvases (key tables and device
 * type).
 */
public abstract class AssetLoader extends GameCanvas {

	protected AssetLoader() {
		super();
	}

	/**
	 * A protected resource (see TextRenderer.drawText) would need the resource codec, which this
	 * build does not have: opening one fails.
	 */
	public static InputStream openAsset(String assetName, boolean protectedResource) throws IOException {
		if (protectedResource) {
			throw new IOException("protected resource: " + assetName);
		}
		return AppCtrl.context.getAssets().open(assetName);
	}

	/**
	 * Installs pairs of {key code, game key code} that GameView applies after its own key table.
	 */
	protected final void setTable(int[][] table) {
		GameView.customKeyMap = table;
	}

	/**
	 * 1 on an ODROID gamepad device, 0 elsewhere.
	 */
	protected final int getDeviceType() {
		String model = Build.MODEL;
		// A model such as "my-odroid-2" uppercases to "MY-ODROID-2" and matches, giving 1; case
		// and position do not matter.
		return model != null && model.toUpperCase().indexOf("ODROID") >= 0 ? 1 : 0;
	}
}
