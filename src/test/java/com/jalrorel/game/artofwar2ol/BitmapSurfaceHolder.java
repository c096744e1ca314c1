/*
 * Backs the game's drawing with one ARGB Bitmap. Every lockCanvas wraps that same bitmap in a new
 * Canvas, so drawing lands directly in it. unlockCanvasAndPost counts the post and compares a
 * pixel snapshot with the previous one to find changed frames. frame, posts and save are
 * synchronized with posting, so a test thread reading or writing the bitmap does not interleave
 * with a post's comparison.
 */
package com.jalrorel.game.artofwar2ol;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The host's part of the drawing surface: Robolectric's SurfaceHolder gives no canvas, so the start
 * and the tests hand CanvasView this holder, whose canvas draws on a Bitmap. Each posted frame that
 * differs from the one before is kept as the latest frame and, when a folder is given, written there
 * as a PNG.
 */
public final class BitmapSurfaceHolder implements SurfaceHolder {

	private final Bitmap bitmap;
	private final File folder;
	/**
	 * Pixels of the last frame that differed from the one before it; it is null until the first
	 * post, so the first post always counts as new.
	 */
	private int[] lastPixels;
	/**
	 * Number of PNGs written so far; the cap of 500 limits the files to frame-000 through
	 * frame-499.
	 */
	private int frames;
	/**
	 * Counts every post, whether or not the frame changed.
	 */
	private int posts;

	public BitmapSurfaceHolder(int width, int height, File folder) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		this.folder = folder;
		if (folder != null) {
			folder.mkdirs();
		}
	}

	public synchronized Bitmap frame() {
		// Returns a copy, so the caller's bitmap does not change when the game draws later.
		return bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	public synchronized int posts() {
		return posts;
	}

	/** Writes the current frame to the given file. */
	public synchronized void save(File file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Override
	public Canvas lockCanvas() {
		return new Canvas(bitmap);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public synchronized void unlockCanvasAndPost(Canvas canvas) {
		posts++;
		// Example: a 320x480 surface gives 153600 ints, which are compared as a whole with the
		// last array; an unchanged frame returns after counting the post and writes nothing.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		if (lastPixels != null && Arrays.equals(pixels, lastPixels)) {
			return;
		}
		lastPixels = pixels;
		if (folder != null && frames < 500) {
			try {
				save(new File(folder, String.format("frame-%03d.png", frames++)));
			} catch (IOException e) {
				// Wrapped because the SurfaceHolder method cannot throw IOException.
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}

	@Override
	public Surface getSurface() {
		return null;
	}
}
