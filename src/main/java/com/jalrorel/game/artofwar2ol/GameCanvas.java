/*
 * Base class for game screens drawn on AppCtrl.midletview. It caches the view's canvas size in
 * offsetX and offsetY, refreshes them when focus returns, and maps platform key codes to game
 * codes. The constructor needs AppCtrl.midletview, which AppCtrl.onCreate sets.
 */
package com.jalrorel.game.artofwar2ol;

public abstract class GameCanvas extends ScreenBase {

	public static Object midletNameKey = "MIDlet-Name";

	/**
	 * Android's directional pad codes 19 to 23 (up, down, left, right, center) map to 1, 6, 2, 5
	 * and 8.
	 */
	private final int[][] keyCodeMap = { { 19, 1 }, { 20, 6 }, { 21, 2 }, { 22, 5 }, { 23, 8 } };

	protected GameCanvas() {
		AppCtrl.midletview.resizeCanvas(-1, -1);
		offsetX = AppCtrl.midletview.canvasWidth;
		offsetY = AppCtrl.midletview.canvasHeight;
	}

	public final int mapKeyCode(int keyCode) {
		for (int n = 0; n < keyCodeMap.length; n++) {
			if (keyCodeMap[n][0] == keyCode) {
				return keyCodeMap[n][1];
			}
		}
		// Any key not in the table maps to 0.
		return 0;
	}

	public final void show() {
		if (AppCtrl.midletview != null) {
			AppCtrl.midletview.setCurrentCanvas(this);
		}
	}

	protected abstract void paint(AbstractGraphics g);

	public final int getViewWidth() {
		return offsetX;
	}

	public final int getViewHeight() {
		return offsetY;
	}

	public final boolean isShowing() {
		// The screen counts as shown only when the surface is ready, the view is shown, this is
		// the current displayable and it has focus.
		return AppCtrl.midletview == null ? false : AppCtrl.midletview.surfaceReady && AppCtrl.midletview.isShown() && AppCtrl.currentDisplayable == this && focused;
	}

	protected void onShown() {
	}

	@Override
	protected final void onFocusGained() {
		// setOffset is called only when the view size has changed since it was cached; onUpdate
		// runs every time.
		if (offsetX != AppCtrl.midletview.canvasWidth || offsetY != AppCtrl.midletview.canvasHeight) {
			offsetX = AppCtrl.midletview.canvasWidth;
			offsetY = AppCtrl.midletview.canvasHeight;
			setOffset(offsetX, offsetY);
		}
		onUpdate();
	}

	@Override
	protected final void onFocusLost() {
		onShown();
	}

	protected void onUpdate() {
	}

	protected void onKeyPressed(int keyCode) {
	}

	protected void onKeyReleased(int keyCode) {
	}

	protected void onSizeChanged(int w, int h) {
	}

	protected void onPointerPressed(int x, int y) {
	}

	protected void onPointerReleased(int x, int y) {
	}

}
