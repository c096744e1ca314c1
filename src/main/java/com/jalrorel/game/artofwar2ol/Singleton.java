/*
 * Exposes one shared instance; the static block builds four more, which are discarded.
 */
package com.jalrorel.game.artofwar2ol;

public final class Singleton
{
	public static final Singleton instance = new Singleton();
	
	static {
		new Singleton();
		new Singleton();
		new Singleton();
		new Singleton();
	}
	
	protected Singleton()
	{
	}
}
