/*
 * Turns AssetLoader's key and draw callbacks into three overridable hooks. Presses reach
 * onItemStart, releases reach onItem, and onFirstEvent calls onEvent once each time the pending
 * flag is armed. The flag is armed at construction and by reset(), and the next onFirstEvent
 * clears it.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.AssetLoader;

public class ActionScreen extends AssetLoader {
	
	public ActionScreen() {
		// The table given to setTable depends on whether isOdroid() reports 1.
		if (isOdroid() == 1) setTable(new int[][] {
				{ 1048562, 53 },
				{ 1048564, -7 },
				{ 1048565, -6 },
				{ 1048560, -7 }
		}); else setTable(new int[][] {
				{ 1048560, -7 }
		});
	}
	
	protected void onItemStart(int action) {}
	
	protected void onEvent(AbstractGraphics g) {}
	
	protected void onItem(int action) {}

	@Override
	public final void onFirstEvent(AbstractGraphics g) {
		if (this.pending) {
			this.pending = false;
			this.onEvent(g);
		}
	}

	@Override
	protected final void onKeyPressed(int action) {
		this.onItemStart(action);
	}

	@Override
	protected final void onKeyReleased(int action) {
		this.onItem(action);
	}
	
	public final void reset() {
		// Re-arming before show() lets the next onFirstEvent run onEvent again.
		this.pending = true;
		this.show();
	}

    private boolean pending = true;
    
}
