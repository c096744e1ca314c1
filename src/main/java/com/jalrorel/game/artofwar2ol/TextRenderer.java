/*
 * Owns the single device font as an anti-aliased Paint with the default typeface, created on the
 * first getInstance call and sized 16 scaled pixels. Line height and text width come from that
 * paint, and decodeUtf forwards to GameConfig.
 */
package com.jalrorel.game.artofwar2ol;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.jalrorel.game.artofwar2ol.battle2.GameConfig;

/**
 * The device font (one default font, drawn with textPaint), plus the string decoding helper of the
 * platform layer.
 */
public final class TextRenderer {

	private static final float DEFAULT_TEXT_SIZE = 16.0f;
	// Face id of the default font: the system face.
	private static final int FACE_SYSTEM = 0;

	public static String[] fontNames = new String[2];
	public static byte[] signature = null;
	public static Object pendingItem = null;

	private static TextRenderer instance = null;

	public final Paint textPaint;

	private TextRenderer() {
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Typeface.DEFAULT);
		float density = 1.0f;
		// When the context or its resources are unavailable, density stays 1.0 and the size is 16
		// pixels.
		try {
			density = AppCtrl.context.getResources().getDisplayMetrics().scaledDensity;
		} catch (Exception e) {
		}
		textPaint.setTextSize(DEFAULT_TEXT_SIZE * density);
	}

	/**
	 * synchronized, so simultaneous first calls still create a single instance.
	 */
	public static synchronized TextRenderer getInstance() {
		if (instance == null) {
			instance = new TextRenderer();
		}
		return instance;
	}

	/**
	 * Height of a text line: ascent plus descent plus leading, in pixels.
	 */
	public int getTextHeight() {
		return textPaint.getFontMetricsInt(null);
	}

	public int measureWidth(String text) {
		// Rounded up so space reserved for the text never clips it; example: 40.2 becomes 41.
		return (int) Math.ceil(textPaint.measureText(text));
	}

	public int getId() {
		return FACE_SYSTEM;
	}

	/**
	 * Tells whether the named resource is stored protected (encoded). The shipped assets are all
	 * plain files, so none is.
	 */
	public boolean drawText(String resourceName, Object key) {
		return false;
	}

	/**
	 * Decodes a modified UTF-8 string; see GameConfig.readUtfBytes.
	 */
	public static String decodeUtf(byte[] data, boolean lengthPrefixed) {
		return GameConfig.readUtfBytes(data, lengthPrefixed);
	}
}
