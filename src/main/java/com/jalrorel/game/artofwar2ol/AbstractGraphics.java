/*
 * Base drawing surface whose draw, clip and region methods only log a debug message, with the clip
 * getters returning 0, while color handling is real: each instance owns a Paint whose alpha is
 * forced opaque on set and stripped on read. The static applyOrientation turns a numeric
 * orientation code into mirror and rotation steps on a Matrix, and the static transform matrix is
 * one object shared by every instance. Each instance also takes the TextRenderer singleton as its
 * font.
 */
package com.jalrorel.game.artofwar2ol;

import android.graphics.Matrix;
import android.graphics.Paint;

public class AbstractGraphics {
	
	protected Paint paint;
	
	protected int clipX;
	protected int clipY;

	static protected Matrix transform = new Matrix();
	protected TextRenderer font;

	/**
	 * Resets the matrix, then for codes 1, 2, 4 and 7 mirrors horizontally before any rotation: 5
	 * and 7 add 90 degrees, 1 and 3 add 180, 4 and 6 add 270. Example: code 7 gives a mirror
	 * followed by a quarter turn, while 0 or any code outside 1-7 leaves the identity.
	 */
	protected static void applyOrientation(Matrix transform, final int transform2) {
		transform.reset();
		if(transform2 != 0)
		{
			if(transform2 == 2 || transform2 == 7 || transform2 == 1 || transform2 == 4){
				transform.preScale(-1,1);
			}
			if(transform2 == 5 || transform2 == 7) {
				transform.postRotate(90);
			} else
			if(transform2 == 3 || transform2 == 1) {
				transform.postRotate(180);
			} else
			if(transform2 == 6 || transform2 == 4) {
				transform.postRotate(270);
			}
		}
	}

	protected AbstractGraphics() {
		this.paint = new Paint();
		this.clipX = 0;
		this.clipY = 0;
		this.font = TextRenderer.getInstance();
	}

	public void drawImage(Sprite image, int x, int y, int anchor)
			throws IllegalArgumentException, NullPointerException {
		android.util.Log.d("ABSTR_GRAPHX", "empty drawImage");
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		android.util.Log.d("ABSTR_GRAPHX", "empty drawLine");
		return;
	}

	public void drawRect(int x, int y, int width, int height) {
		android.util.Log.d("ABSTR_GRAPHX", "empty drawRect");
	}

	public void drawRegion(Sprite image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor)
			throws IllegalArgumentException, NullPointerException,
			IllegalArgumentException, IllegalArgumentException,
			IllegalArgumentException {
		android.util.Log.d("ABSTR_GRAPHX", "empty drawRegion");
	}

	public void drawString2(String str, int x, int y, int anchor)
			throws NullPointerException, IllegalArgumentException {
		android.util.Log.d("ABSTR_GRAPHX", "empty drawString(" + str + ", " + x + ", " + y + ", " + anchor + ")");
	}

	public void fillRect(int x, int y, int width, int height) {
		android.util.Log.d("ABSTR_GRAPHX", "empty fillRect");
	}

	public int getClipHeight2() {
		android.util.Log.d("ABSTR_GRAPHX", "empty getClipHeight()");
		return 0;
	}

	public int getClipWidth2() {
		android.util.Log.d("ABSTR_GRAPHX", "empty getClipWidth()");
		return 0;
	}

	public int getClipX2() {
		android.util.Log.d("ABSTR_GRAPHX", "empty getClipX()");
		return 0;
	}

	public int getClipY2() {
		android.util.Log.d("ABSTR_GRAPHX", "empty getClipY()");
		return 0;
	}

	/**
	 * Example: after setColor(0x123456) the paint holds 0xFF123456 and this returns 0x123456.
	 */
	public final int getColor() {
		return 0xFFFFFF & this.paint.getColor();
	}

	public void setClip(int x, int y, int width, int height) {
		android.util.Log.d("ABSTR_GRAPHX", "empty setClip");
		return;
	}

	public final void setColor(int RGB) {
		this.paint.setColor(0xFF000000 | RGB);
		return;
	}
	public final void setColorRgb(int r, int g, int b)
			throws IllegalArgumentException {
		this.paint.setColor(android.graphics.Color.argb(0xFF, r, g, b));
		return;
	}

	public void clipRect(int x, int y, int width, int height) {
		android.util.Log.d("ABSTR_GRAPHX", "empty clipRect");
		return;
	}

}
