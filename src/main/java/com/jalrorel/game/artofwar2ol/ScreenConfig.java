/*
 * Holds only static tables, one entry per screen-size bucket. Just the game-class package suffix
 * is filled in, with the same value for all three buckets.
 */
package com.jalrorel.game.artofwar2ol;

/**
 * Per screen-size bucket tables read by AppCtrl.configureScreen (bucket 0: shorter side below 320,
 * 1: exactly 320, 2: above 320). A null table keeps AppCtrl's default for that setting.
 */
public final class ScreenConfig {
	// Asset prefixes: none, so resources load by their plain names.
	public static String[] resourcePrefixes = null;
	// Orientations: none, so the game sets its own.
	public static int[] orientations = null;
	// Package suffix of the game class: battle2.aow2ol for every bucket.
	public static String[] midletSuffixes = { "battle2.", "battle2.", "battle2." };

	/**
	 * Private, so the class is never instantiated.
	 */
	private ScreenConfig() {
	}
}
