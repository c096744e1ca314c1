/*
 * Declares a package-private class with no members.
 */
package com.jalrorel.game.artofwar2ol;

final class StaticHelpers
{
	
}
