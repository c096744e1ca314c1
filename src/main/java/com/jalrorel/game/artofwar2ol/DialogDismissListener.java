/*
 * Clears DialogTask.activeDialog when any dialog button is clicked, and reports every key event
 * sent to a dialog as handled by returning true from onKey.
 */
package com.jalrorel.game.artofwar2ol;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class DialogDismissListener implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener {
	protected DialogDismissListener() {
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		DialogTask.activeDialog = null;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return true;
	}
}
