/*
 * Serves as both text watcher and click listener for one EditableField. Only clicks do any work:
 * each starts a new ContactPickTask that is given this listener, through which the task reaches
 * the owner field. The three text callbacks are empty.
 */
package com.jalrorel.game.artofwar2ol;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Watches an EditableField's text and handles its contact picker button: a click picks a contact
 * in the background and puts its number in the field.
 */
final class TextFieldListener implements TextWatcher, View.OnClickListener {
	final EditableField owner;

	TextFieldListener(final EditableField owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(final View view) {
		new ContactPickTask(this).execute();
	}

	@Override
	public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
	}

	@Override
	public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
	}

	@Override
	public final void afterTextChanged(final Editable s) {
	}
}
