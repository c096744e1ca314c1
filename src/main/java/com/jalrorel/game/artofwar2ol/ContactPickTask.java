package com.jalrorel.game.artofwar2ol;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Contacts;

/**
 * Picks a phone contact in the background and writes its number into the owner's edit field on the
 * UI thread.
 */
final class ContactPickTask extends AsyncTask
{
	final TextFieldListener owner;
	
	ContactPickTask(final TextFieldListener owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	protected final Object doInBackground(final Object[] array)
	{
		Object o = null;
		try
		{
			// Launch contact picker
			final Intent intent = new Intent("android.intent.action.PICK", Contacts.Phones.CONTENT_URI);
			// Wait for the activity result
			final Intent contactData = AppCtrl.getActivityResult(intent);
			if (contactData != null)
			{
				// Get phone number if contact with phone was selected
				final Cursor cursor = AppCtrl.context.getContentResolver().query(contactData.getData(), (String[])null, (String)null, (String[])null, (String)null);
				if (cursor != null && cursor.moveToFirst())
				{
					// If the "number" column is missing, the index is -1 and getString throws. The
					// exception is caught below, so the result stays null.
					final int columnIndex = cursor.getColumnIndex("number");
					o = cursor.getString(columnIndex);
				}
				// A null cursor makes close throw, and the catch below absorbs it.
				cursor.close();
			}
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
		return o;
	}
	
	@Override
	protected final void onPostExecute(final Object o)
	{
		// A cancelled or failed pick leaves the field unchanged.
		if (o != null)
		{
			try
			{
				// Fill the edit field with the selected phone number
				this.owner.owner.editField.setText((String)o);
			}
			catch (final Exception e)
			{
			}
		}
	}
}
