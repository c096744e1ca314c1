/*
 * Purchase outcomes looked up by ordinal: fromIndex(2) gives REFUNDED, while -1 or 3 falls back to
 * CANCELED.
 */
package com.jalrorel.game.artofwar2ol;

public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED;

    public static PurchaseState fromIndex(int index) {
        PurchaseState[] values = PurchaseState.values();
        if (index < 0 || index >= values.length) {
            // Unrecognized values are treated as canceled purchases.
            return CANCELED;
        }
        return values[index];
    }
}
