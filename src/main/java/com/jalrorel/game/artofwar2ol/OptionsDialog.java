/*
 * show builds and opens the dialog on the UI thread while another thread polls done and then reads
 * result, which is why both fields are volatile. A row click sets result and the dialog then
 * closes itself, so onDismiss marks it done after the choice is stored. A back press or an outside
 * touch closes it with result still null.
 */
package com.jalrorel.game.artofwar2ol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

/**
 * A list chooser over AlertDialog: each row of items is { label, ... }. The chosen row is kept in
 * result (null when the dialog is cancelled); done turns true when the dialog closes.
 */
final class OptionsDialog implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener
{
	private final String[][] items;

	private final String title;

	private final String message;

	volatile String[] result = null;

	volatile boolean done = false;

	OptionsDialog(String[][] items, String title, String message) {
		this.items = items;
		this.title = title;
		this.message = message;
	}

	// Must run on the UI thread. A failure to show counts as a cancelled dialog.
	public void show() {
		try {
			String[] labels = new String[items.length];
			for (int i = 0; i < items.length; ++i) {
				// A row with no elements throws here, and the catch below treats it as a cancelled
				// dialog.
				labels[i] = items[i][0];
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(AppCtrl.context);
			if (message != null) {
				// A list dialog has no room for a message, so the message goes under the title.
				TextView header = new TextView(AppCtrl.context);
				header.setPadding(16, 16, 16, 16);
				// For title "Shop" and message "Pick one", the header reads "Shop" with "Pick one"
				// on the next line.
				header.setText((title != null) ? title + "\n" + message : message);
				builder.setCustomTitle(header);
			} else if (title != null) {
				builder.setTitle(title);
			}
			builder.setItems(labels, this);
			builder.setOnDismissListener(this);
			builder.show();
		} catch (RuntimeException e) {
			// Nothing chosen; the waiting PurchaseRequest ends with no result.
			e.printStackTrace();
			done = true;
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which >= 0 && which < items.length) {
			result = items[which];
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		done = true;
	}
}
