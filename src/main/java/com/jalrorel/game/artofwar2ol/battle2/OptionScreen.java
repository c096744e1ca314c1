/*
 * Adapts AssetLoader's callbacks into hooks for subclasses: paint runs onShow once and then
 * nothing until reset re-arms it and calls show again, key presses go to onKey and key releases go
 * to onHide. The constructor installs a key table chosen by device type.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AbstractGraphics;
import com.jalrorel.game.artofwar2ol.AssetLoader;

public class OptionScreen extends AssetLoader {
    private boolean needsPaint = true;

    protected void onShow(AbstractGraphics graphics) {
    }

    @Override
    public final void paint(AbstractGraphics graphics) {
        // Later paints draw nothing, so onShow has to draw the whole screen in one go.
        if (this.needsPaint) {
            this.needsPaint = false;
            onShow(graphics);
        }
    }

    protected void onKey(int key) {
    }

    @Override
    protected final void onKeyPressed(int key) {
        onKey(key);
    }

    protected void onHide(int key) {
    }

    @Override
    protected final void onKeyReleased(int key) {
        onHide(key);
    }

    public final void reset() {
        this.needsPaint = true;
        show();
    }

    public OptionScreen() {
        if (getDeviceType() == 1) {
            setTable(new int[][]{new int[]{1048562, 53}, new int[]{1048564, -7}, new int[]{1048565, -6}, new int[]{1048560, -7}});
        } else {
            setTable(new int[][]{new int[]{1048560, -7}});
        }
    }
}
