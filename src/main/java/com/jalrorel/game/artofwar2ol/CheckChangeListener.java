/*
 * Holds a ChoiceGroup owner and receives check-state changes from compound buttons, which its
 * empty callback ignores.
 */
package com.jalrorel.game.artofwar2ol;

import android.widget.CompoundButton;

final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener
{
	final ChoiceGroup owner;
	
	CheckChangeListener(final ChoiceGroup owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public final void onCheckedChanged(final CompoundButton compoundButton, final boolean b)
	{
	}
}
