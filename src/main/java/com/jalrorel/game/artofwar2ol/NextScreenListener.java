/*
 * Any command switches the display to AppCtrl.nextDisplayable, whichever command fired.
 */
package com.jalrorel.game.artofwar2ol;

final class NextScreenListener implements CommandListener {

	@Override
	public final void onCommand(Command command) {
		Display.getInstance().setCurrent(AppCtrl.nextDisplayable);
	}
}
