/*
 * A single method, so an anonymous class is enough; nothing beyond the two arguments is passed.
 */
package com.jalrorel.game.artofwar2ol;

/**
 * Told of every purchase the market reports: its state (0 purchased, 1 canceled, 2 refunded, see
 * PurchaseState) and its order id. Returns whether the purchase was handled.
 */
public interface MessageCallback
{
    boolean onPurchase(int purchaseState, String orderId);
}
