/*
 * Returns true for every touch, marking each event consumed; the owner argument is not stored.
 */
package com.jalrorel.game.artofwar2ol;

import android.view.MotionEvent;
import android.view.View;

final class TouchConsumer implements View.OnTouchListener
{
	TouchConsumer(final TextButton owner)
	{
	}
	
	@Override
	public final boolean onTouch(final View v, final MotionEvent event)
	{
		return true;
	}
}
