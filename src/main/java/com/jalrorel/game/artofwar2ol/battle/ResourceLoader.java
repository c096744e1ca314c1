/*
 * Static helpers: one obtains the BillingManager from getInstance with a new NoticeListener, the
 * other opens a named resource stream through AppCtrl.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.AppCtrl;
import com.jalrorel.game.artofwar2ol.BillingManager;

import java.io.InputStream;

public final class ResourceLoader {
    public static final BillingManager createLoader() {
        return BillingManager.getInstance(new NoticeListener());
    }

    public static final InputStream openResource(String name) {
        return AppCtrl.getResourceAsStream(name);
    }
}
