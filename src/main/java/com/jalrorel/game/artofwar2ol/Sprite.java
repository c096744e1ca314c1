/*
 * Wraps an Android Bitmap as the game's image type. Static factories load from resources, decode
 * byte arrays, create white canvases or build from ARGB arrays. createGraphics hands the sprite to
 * AndroidGraphics for drawing, and size and pixel reads go straight to the bitmap.
 */
package com.jalrorel.game.artofwar2ol;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * An image held in an Android Bitmap. Images loaded from files or bytes are immutable; only
 * createBlank gives one that createGraphics can draw on.
 */
public final class Sprite {

	public Bitmap bitmap;

	private Sprite(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Loads a PNG (or other Android-decodable) image from the game resources; throws IOException
	 * when the file is missing or cannot be decoded.
	 */
	public static Sprite load(String name) throws IOException {
		InputStream in = AppCtrl.getResourceAsStream(name);
		if (in == null) {
			throw new IOException("not found: " + name);
		}
		// The finally block closes the resource stream whether decoding succeeds or throws.
		try {
			Bitmap decoded = BitmapFactory.decodeStream(in);
			// BitmapFactory reports bad data by returning null rather than by throwing, so a null
			// result becomes an IOException.
			if (decoded == null) {
				throw new IOException("not an image: " + name);
			}
			return new Sprite(decoded);
		} finally {
			in.close();
		}
	}

	/**
	 * Decodes length bytes from data at offset; throws IllegalArgumentException when they are not
	 * an image.
	 */
	public static Sprite fromBytes(byte[] data, int offset, int length) {
		Bitmap decoded = BitmapFactory.decodeByteArray(data, offset, length);
		if (decoded == null) {
			throw new IllegalArgumentException();
		}
		return new Sprite(decoded);
	}

	/**
	 * A mutable image, filled white.
	 */
	public static Sprite createBlank(int width, int height) {
		// Zero or negative sizes are rejected before Bitmap.createBitmap is called.
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException();
		}
		Bitmap blank = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blank.eraseColor(0xFFFFFFFF);
		return new Sprite(blank);
	}

	/**
	 * Builds an image from 0xAARRGGBB pixels, row by row. Without processAlpha every pixel is
	 * opaque.
	 */
	public static Sprite createFromArgb(int[] argb, int width, int height, boolean processAlpha) {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException();
		}
		// With processAlpha the caller's array is used as it is, alpha bytes included.
		int[] pixels = argb;
		if (!processAlpha) {
			pixels = new int[width * height];
			for (int i = 0; i < pixels.length; i++) {
				// ORing in 0xFF000000 forces full alpha; example: 0x00336699 becomes 0xFF336699.
				// argb must hold at least width * height entries.
				pixels[i] = argb[i] | 0xFF000000;
			}
		}
		return new Sprite(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
	}

	/**
	 * Drawing on the returned graphics changes this image's bitmap.
	 */
	public AbstractGraphics createGraphics() {
		return new AndroidGraphics(this);
	}

	/**
	 * Copies the 0xAARRGGBB pixels of the given area into rgb, scanlength ints per row.
	 */
	public void getRgb(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
		// Bitmap.getPixels throws when the area leaves the bitmap or when rgb is too small.
		bitmap.getPixels(rgb, offset, scanlength, x, y, width, height);
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
