/*
 * Receives messages of type 0 or 1 and saves non-null text through Options.saveLine, passing true
 * only for type 0.
 */
package com.jalrorel.game.artofwar2ol.battle;

import com.jalrorel.game.artofwar2ol.MessageCallback;

public final class NoticeListener implements MessageCallback {
    @Override
    public final boolean onMessage(int type, String text) {
        switch (type) {
            case 0: 
            case 1: {
                if (text == null) break;
                Options.saveLine(text, type == 0);
            }
        }
        // Returns true for every type, including ignored types and null text.
        return true;
    }
}
