package com.jalrorel.game.artofwar2ol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.widget.Toast;

import java.io.InputStream;
import java.io.OutputStream;

// Shows and dismisses alert dialogs and toasts on the UI thread,
// and holds assorted static helpers.
public final class DialogTask implements Runnable
{
	// Shared key and click listener for dialogs.
	private static final DialogDismissListener keyListener = new DialogDismissListener();
	static Dialog activeDialog = null;
	
	// Encoded key data (placeholder).
	private static final byte[] encodedData = {
		0
	};
	
	private int state = -1;
	private Object payload = null;
	
	private DialogTask(final int state, final Object payload)
	{
		super();
		this.state = state;
		this.payload = payload;
	}
	
	// Obtains a device identifier, falling back to the device model,
	// with non-word characters removed.
	public static final String getDeviceId2()
	{
		String result;
		try
		{
			final TelephonyManager telephonyManager = (TelephonyManager)AppCtrl.context.getSystemService("phone");
			result = telephonyManager.getDeviceId();
		}
		catch (final Exception e)
		{
			if (Build.MODEL != null && Build.MODEL.length() > 0)
			{
				result = Build.MODEL;
			}
			else
			{
				result = "9";
			}
		}
		try
		{
			// A null device id throws here, the exception is swallowed, and null is returned.
			result = result.replaceAll("\\W", "");
		}
		catch (final Exception ex)
		{
		}
		return result;
	}
	
	// Safely closes a record store, ignoring failures.
	public static final void closeStore(final RecordStore recordStore)
	{
		if (recordStore != null)
		{
			try
			{
				recordStore.close();
			}
			catch (final Exception ex)
			{
			}
		}
	}
	
	// Safely closes an input stream, ignoring failures.
	// Silently ignores if already closed or null.
	public static final void closeQuietly(final InputStream inputStream)
	{
		if (inputStream != null)
		{
			try
			{
				inputStream.close();
			}
			catch (final Exception ex)
			{
			}
		}
	}
	
	// Safely closes an output stream, ignoring failures.
	// Silently ignores if already closed or null.
	public static final void closeQuietly(final OutputStream outputStream)
	{
		if (outputStream != null)
		{
			try
			{
				outputStream.close();
			}
			catch (final Exception ex)
			{
			}
		}
	}
	
	// Checks if the application holds a specific permission.
	// Returns false if permission is denied or check fails.
	public static final boolean hasPermission(final String permissionName)
	{
		boolean hasPermission = false;
		try
		{
			final int permissionStatus = AppCtrl.context.getPackageManager().checkPermission(permissionName, AppCtrl.context.getPackageName());
			hasPermission = (permissionStatus == 0);
		}
		catch (final Exception ex)
		{
		}
		return hasPermission;
	}
	
	// Decodes the embedded key data.
	public static final String decodeKey()
	{
		return TextRenderer.decodeUtf(DialogTask.encodedData, true);
	}
	
	// Converts the special "null string" sentinel to a null reference.
	// Used when reading optional string fields.
	public static final String nullIfSentinel(final String s)
	{
		String s2;
		if ("_nullUTFnull_".equals(s))
		{
			s2 = null;
		}
		else
		{
			s2 = s;
		}
		return s2;
	}
	
	// Converts a null string reference to the special sentinel.
	// Used when writing optional string fields.
	public static final String encodeNull(final String s)
	{
		String s2;
		if (s == null)
		{
			s2 = "_nullUTFnull_";
		}
		else
		{
			s2 = s;
		}
		return s2;
	}
	
	// Executes the dialog creation/removal or toast logic.
	@Override
	public final void run()
	{
		try
		{
			switch (this.state)
			{
				case 0:
					// Create and display a dialog with title, message, and buttons.
					try
					{
						// Dismiss any previously shown dialog to ensure only one is active.
						if (activeDialog != null)
						{
							// Runs the dismissal inline on this thread. Because run resets state
							// in finally, the wait loop ends at once.
							final DialogTask dismissTask = new DialogTask(1, null);
							dismissTask.run();
							while (dismissTask.state != -1)
							{
								// Active-wait 30ms until the helper task finishes (state returns to -1).
								SystemClock.sleep(30L);
							}
						}
						// Unpack the array of dialog parameters (title, message, positive, negative buttons).
						final String[] array = (String[])(Object)this.payload;
						final String title = array[0];
						final String message = array[1];
						final String positiveButton = array[2];
						final String negativeButton = array[3];
						final AlertDialog.Builder builder = new AlertDialog.Builder(AppCtrl.context);
						// Attach the key listener to handle key events.
						builder.setOnKeyListener(DialogTask.keyListener);
						// Set the dialog title if provided.
						if (title != null)
						{
							builder.setTitle(title);
						}
						// Set the message text with HTML support.
						if (message != null)
						{
							builder.setMessage(Html.fromHtml(message));
						}
						// Add a positive button if provided.
						if (positiveButton != null)
						{
							builder.setPositiveButton(positiveButton, DialogTask.keyListener);
						}
						// Add a negative button if provided.
						if (negativeButton != null)
						{
							builder.setNegativeButton(negativeButton, DialogTask.keyListener);
						}
						final Dialog dialog = builder.create();
						// Disable back button cancellation.
						dialog.setCancelable(false);
						dialog.show();
						// Store this dialog as active so we can dismiss it later.
						DialogTask.activeDialog = dialog;
						break;
					}
					catch (final Throwable t)
					{
						t.printStackTrace();
						break;
					}
				
				case 1:
					// Dismiss the currently shown dialog.
					try
					{
						// With no active dialog this throws, the exception is logged, and the
						// reference stays null.
						DialogTask.activeDialog.dismiss();
						// Give the dialog a moment to close.
						SystemClock.sleep(50L);
						// Clear the cached dialog reference.
						DialogTask.activeDialog = null;
						break;
					}
					catch (final Throwable t2)
					{
						t2.printStackTrace();
						break;
					}
				
				case 2:
					// Show a lightweight toast message.
					// Unpack toast parameters: message text and duration.
					Toast.makeText(AppCtrl.context, (String)((Object[])(Object[])this.payload)[0], (int)(Integer)((Object[])(Object[])this.payload)[1]).show();
					break;
			}
		}
		finally
		{
			// Reset state to idle.
			this.state = -1;
		}
	}
}
