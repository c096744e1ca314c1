/*
 * Keeps the midlet and game loop it was built with, plus a short port value that its caller sets;
 * init has an empty body, so calling it changes no state.
 */
package com.jalrorel.game.artofwar2ol.battle2;

/**
 * The game's client record, made by GameLoop with (midlet, loop): GameLoop.loadStoredId fills port
 * from resource "p" and wireViews then calls init(). No copy holds the class (battle/ names it
 * PageCache, battle3/ Storage, both with a version field and load()), so it keeps only what its
 * callers use.
 */
final class NetworkClient {
    final aow2ol midlet;
    final GameLoop loop;
    short port;

    NetworkClient(aow2ol midlet, GameLoop loop) {
        this.midlet = midlet;
        this.loop = loop;
    }

    void init() {
    }
}
