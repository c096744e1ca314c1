/*
 * Static helpers: one builds a BillingManager instance around a new ChatListener, the other opens
 * a named resource stream through AppCtrl.
 */
package com.jalrorel.game.artofwar2ol.battle2;

import com.jalrorel.game.artofwar2ol.AppCtrl;
import com.jalrorel.game.artofwar2ol.BillingManager;

import java.io.InputStream;

public final class ResourceLoader {
    public static final BillingManager createDefault() {
        return BillingManager.getInstance(new ChatListener());
    }

    public static final InputStream openStream(String resourceName) {
        return AppCtrl.getResourceAsStream(resourceName);
    }
}
