/*
 * A nonce stays known from generateNonce until removeNonce, so the set holds only nonces still
 * waiting for a broadcast. Every access locks the set, because request threads and broadcast
 * threads use it together.
 */
package com.jalrorel.game.artofwar2ol;

import java.security.SecureRandom;
import java.util.HashSet;

/**
 * Random nonces sent with the requests whose answers come back in a PURCHASE_STATE_CHANGED
 * broadcast; an answer is only taken when its nonce is one of ours.
 */
final class NonceGenerator
{
    private static final SecureRandom random = new SecureRandom();

    private static final HashSet<Long> knownNonces = new HashSet<Long>();

    public static long generateNonce() {
        // 64 random bits; a repeated value is added once and removed once.
        long nonce = random.nextLong();
        synchronized (knownNonces) {
            knownNonces.add(nonce);
        }
        return nonce;
    }

    public static void removeNonce(long nonce) {
        synchronized (knownNonces) {
            knownNonces.remove(nonce);
        }
    }

    public static boolean isNonceKnown(long nonce) {
        synchronized (knownNonces) {
            return knownNonces.contains(nonce);
        }
    }
}
