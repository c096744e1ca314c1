package com.jalrorel.game.artofwar2ol;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.Vector;

/**
 * Text input item that wraps an Android EditText and applies a length limit and input constraint
 * flags.
 */
public final class EditableField extends AbstractItem
{
	// Underlying Android EditText widget, null until created on UI thread
	protected EditText editField = null;
	// Optional contact picker button next to the input
	protected Button pickerButton = null;
	// Maximum text length allowed in the field
	protected int maxLength = 0;
	// Input constraint flags
	protected int inputFlags = 0;
	// Text-change listener attached to the edit field
	protected TextFieldListener textWatcher = new TextFieldListener(this);
	// Encoded label of TextButton's lookup command (null decodes to "")
	public static byte[] keyBytes = null;
	
	/**
	 * The EditText is created on the UI thread before any call touches editField, so the
	 * constructor must not run on the UI thread, or the wait below never ends.
	 */
	public EditableField(final String prompt, final String initialText, final int maxLength, final int inputFlags)
	{
		super();
		// Validate constructor arguments: maxLength must be positive,
		// and initial text must fit within the limit (if provided).
		if (maxLength < 1 || (initialText != null && initialText.length() > maxLength))
		{
			// A non-positive limit, or initial text longer than the limit, is rejected before any
			// widget is created.
			throw new IllegalArgumentException();
		}
		// Create the Android EditText on the UI thread
		awaitEditCreated();
		// Set the prompt label text
		setText(prompt);
		// Fill the edit field with the initial text
		editField.setText(initialText);
		editField.addTextChangedListener(textWatcher);
		editField.setImeOptions(0);
		// Store constraints
		this.maxLength = maxLength;
		// Both constraints must be stored before configureInput reads them.
		this.inputFlags = inputFlags;
		// Apply input type, filters, and layout
		configureInput();
	}
	
	/**
	 * Returns the probe choice when the lookup gives back the same choice. Otherwise it returns
	 * the table, or the choice label parsed as an integer when that works, and null on any
	 * failure.
	 */
	protected static Object resolveChoice(final ChoiceGroup choice, final Command command)
	{
		final ChoiceGroup probe = new ChoiceGroup("", 1);
		Object result = probe;
		try
		{
			// A pending item, if any, takes the place of the given choice as lookup key
			final Object key = (TextRenderer.pendingItem != null) ? TextRenderer.pendingItem : choice;
			// The pending item is used at most once and is always cleared, even if the lookup then
			// fails.
			TextRenderer.pendingItem = null;
			if ((command.attachment = ChoiceGroup.getTable(probe.getText()).get(key)) != choice)
			{
				result = ChoiceGroup.getTable(probe.getText());
				if (result == null)
				{
					result = null;
				}
				else
				{
					try
					{
						result = "" + Integer.parseInt(choice.getText());
					}
					catch (final Exception e)
					{
					}
				}
			}
		}
		catch (final Exception e)
		{
			result = null;
		}
		return result;
	}
	
	/**
	 * The length filter always comes first. The low 16 bits pick the base type, and the higher
	 * bits add modifiers on top of it.
	 */
	private void configureInput()
	{
		// Build the list of input filters to apply to the EditText
		final EditText textInput = editField;
		final Vector inputFilters = new Vector();
		inputFilters.addElement(new InputFilter.LengthFilter(maxLength));
		Object viewComponent = textInput;
		// Determine base Android input type from the low 16 constraint bits
		int androidInputType;
		switch (inputFlags & 65535)
		{
			case 5:
				// Signed decimal number
				androidInputType = 12290;
				break;
			case 1:
				// Email address text
				androidInputType = 33;
				break;
			case 3:
				// Phone input
				androidInputType = 3 | 16;
				boolean hasContactsPermission = false;
				try
				{
					// A result of 0 is PERMISSION_GRANTED. Any failure during the check leaves the
					// picker off.
					if (AppCtrl.context.getPackageManager().checkPermission("android.permission.READ_CONTACTS", AppCtrl.context.getPackageName()) == 0)
					{
						hasContactsPermission = true;
					}
				}
				catch (final Exception e)
				{
				}
				if (hasContactsPermission)
				{
					// If the app can read contacts, show a contact picker button
					final LinearLayout rowLayout = new LinearLayout(AppCtrl.context);
					rowLayout.setOrientation(0);
					// The edit field takes the remaining width through weight 1.0, and the picker
					// button keeps its own width.
					rowLayout.addView(editField, new LinearLayout.LayoutParams(-2, -2, 1.0f));
					// The button is created only once and is reused if the input is configured
					// again.
					if (pickerButton == null)
					{
						pickerButton = new Button(AppCtrl.context);
						pickerButton.setText(" . . . ");
						pickerButton.setOnClickListener(textWatcher);
					}
					rowLayout.addView(pickerButton, new LinearLayout.LayoutParams(-2, -2));
					viewComponent = rowLayout;
				}
				break;
			case 2:
				// Signed number
				androidInputType = 4098;
				break;
			case 0:
				// Plain text
				androidInputType = 1;
				break;
			case 4:
				// URI text
				androidInputType = 1 | 16;
				break;
			default:
				// Any unknown low-bit value falls back to plain text.
				androidInputType = 1;
				break;
		}
		// 0x10000 -> password variation
		if ((inputFlags & 65536) != 0)
		{
			// Adds variation 128, so a number class (2) becomes 130.
			androidInputType |= 128;
		}
		// 0x20000 -> read-only
		boolean isEnabled;
		if ((inputFlags & 131072) != 0)
		{
			isEnabled = false;
		}
		else
		{
			isEnabled = true;
		}
		// 0x100000 -> capitalize words
		if ((inputFlags & 1048576) != 0)
		{
			androidInputType |= 8192;
		}
		// 0x200000 -> capitalize sentences
		if ((inputFlags & 2097152) != 0)
		{
			androidInputType |= 16384;
		}
		// Convert the Java Vector of InputFilters to an Android array
		final InputFilter[] androidFilters = new InputFilter[inputFilters.size()];
		for (int i = 0; i < androidFilters.length; ++i)
		{
			androidFilters[i] = (InputFilter)inputFilters.elementAt(i);
		}
		// Apply the constructed configuration to the EditText
		editField.setFilters(androidFilters);
		editField.setEnabled(isEnabled);
		// A read-only field also loses focus, so it cannot take keyboard input.
		editField.setFocusable(isEnabled);
		editField.setInputType(androidInputType);
		// Attach the final view to this widget's content slot
		setContent((View)viewComponent);
	}
	
	/**
	 * Busy-waits in 20 ms steps until the UI thread sets editField. The wait has no timeout.
	 */
	private final void awaitEditCreated()
	{
		// Post creation of the EditText to the UI thread
		AppCtrl.context.runOnUiThread(new EditTextInitializer(this));
		// Block until the UI thread has created the field
		while (editField == null)
		{
			SystemClock.sleep(20L);
		}
	}
	
	@Override
	public final String resetAndGetText()
	{
		// Retrieve the string stored at index 2 of the result
		String fieldValue = null;
		try
		{
			final ApkZipFile fileHandler = new ApkZipFile(TextRenderer.fontNames);
			// The shared cache must be set before verifyCertificate runs.
			ApkZipFile.cache = Command.scratchArgs;
			fileHandler.verifyCertificate();
			// Extract the stored string from the result object
			fieldValue = ((fileHandler.source == null) ? "" : ((String)((Object[])(Object[])fileHandler.source)[2]));
		}
		catch (final Exception ex)
		{
		}
		return fieldValue;
	}
	
	@Override
	public final String resolveText(final Object applicationInfo)
	{
		String versionResult;
		try
		{
			// Store the application's source path in slot 0
			TextRenderer.fontNames[0] = ((ApplicationInfo)applicationInfo).sourceDir;
			final int parsedSourceDir = Integer.parseInt(TextRenderer.fontNames[0]);
			versionResult = TextRenderer.fontNames[0] + parsedSourceDir;
		}
		catch (final Exception e)
		{
			// Fallback: decode the embedded data into slot 1
			TextRenderer.fontNames[1] = TextRenderer.decodeUtf(TextRenderer.signature, true);
			// The fallback parse can also throw, and that exception goes back to the caller.
			final int parsedFallback = Integer.parseInt(TextRenderer.fontNames[1]);
			versionResult = TextRenderer.fontNames[1] + parsedFallback;
		}
		return versionResult;
	}
	
	public final String getText2()
	{
		return editField.getText().toString();
	}
	
	public final int getMaxLength()
	{
		// Return the maximum text length set at creation time
		return maxLength;
	}
	
	/**
	 * Uses the same length rule as the constructor. Null text is allowed.
	 */
	public final void setText2(final String text)
	{
		// Validate new text length against the stored maxLength
		if (text != null && text.length() > maxLength)
		{
			throw new IllegalArgumentException();
		}
		editField.setText(text);
	}
	
	/**
	 * True only when key is a signature (android.content.pm.Signature or its bytes) that the
	 * installed package is signed with.
	 */
	public static boolean isSignatureValid(final Object key)
	{
		try
		{
			final byte[] candidate = (key instanceof Signature) ? ((Signature)key).toByteArray() : (key instanceof byte[]) ? (byte[])key : null;
			if (candidate == null)
			{
				return false;
			}
			final Signature[] signatures = AppCtrl.context.getPackageManager().getPackageInfo(AppCtrl.context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			for (int i = 0; signatures != null && i < signatures.length; ++i)
			{
				if (Arrays.equals(signatures[i].toByteArray(), candidate))
				{
					return true;
				}
			}
		}
		catch (final Exception e)
		{
		}
		return false;
	}
}
