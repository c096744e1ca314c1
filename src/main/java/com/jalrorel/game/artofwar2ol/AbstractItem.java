/*
 * Base for form items: each one owns a vertical LinearLayout whose first child is the label
 * TextView only while the item has non-null text, followed by at most one content view installed
 * through setContent. setText, getText and setContent all agree on that layout by checking whether
 * child 0 is the label, and setAlignment pushes one gravity to every TextView child. Commands
 * collect in a duplicate-free listeners vector, and a static slot lets resolveProperties store a
 * table that getTable later returns.
 */
package com.jalrorel.game.artofwar2ol;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

public abstract class AbstractItem {
	private static Object sharedTable = null;
	/**
	 * A null id returns a fresh Properties and leaves the shared slot alone; any other id stores
	 * pid and returns it, so getTable sees it afterwards.
	 */
	protected static Object resolveProperties(String id, Object pid) {
		return id == null ? new Properties() : (sharedTable = pid);
	}

	/**
	 * Tests s against the patterns from index t onward and stops at the first match; a bad pattern
	 * is printed and skipped, and any other exception, such as one from a null s, counts as no
	 * match.
	 */
	protected static boolean matchesAny(int t, String s, String[] ra) {
		if(ra == null) return false;
		for(; t < ra.length; t++) {
			try {
				if(s.matches(ra[t])) return true;
			} catch(PatternSyntaxException e) {
				e.printStackTrace();
			} catch(Exception e) {
				// other failures are ignored
			}
		}
		return false;
	}
	
	/**
	 * Returns null until resolveProperties has stored something, and throws ClassCastException if
	 * the stored object is not a Hashtable.
	 */
	protected static Hashtable getTable(String id) {
		return id == null ? new Properties() : (Hashtable) sharedTable;
	}
	public static final EditableField emptyConstraint = new EditableField("", "", 1, 0);
	public static final EditableField numericConstraint = new EditableField("1", "", 1, 0);
	protected Command lookup;
	private ButtonClickListener clickListener;
	protected DialogBase editor;
	protected int gravity;
	protected int style;

	protected LinearLayout container;
	protected TextView label;

	protected int mixBytes(byte b, byte b1) {
		int value = b - b1;
		value ^= 0xfa;
		return value;
	}

	protected byte[] keyFor(String id) {
		return !id.equals(label.getText()) ? new byte[] {0, 0, 0, 0, 0, 0, 0, 0}
				: new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
	}

	protected AbstractItem() {
		this.lookup = null;
		this.clickListener = null;
		this.editor = null;
		this.gravity = 0;
		this.style = 0;

		this.listeners = new Vector();
		this.changeListener = null;
		this.itemListener = null;
		this.container = new LinearLayout(AppCtrl.context);
		label = new TextView(AppCtrl.context);
		this.clickListener = new ButtonClickListener(this, this);
		this.container.setTag(this);
		this.container.setOrientation(LinearLayout.VERTICAL);
		this.container.setGravity(Gravity.TOP);
		this.container.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		this.container.setPadding(5, 5, 5, 5);

		label.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));

		setAlignment(style);
	}

	public void setText(String s) {
		if(editor != null && editor instanceof MessageBox) throw new IllegalStateException();
		label.setText(s);
		// Keeps the label as child 0 exactly when the text is non-null, which is what getText
		// relies on to return null for an unlabelled item.
		if(s == null && container.getChildAt(0) == label) container.removeViewAt(0);
		else if(s != null && container.getChildAt(0) != label) container.addView(label, 0);
	}

	public String resetAndGetText() {
		lookup = null;
		return getText();
	}

	public String resolveText(Object o) {
		if(o != null) lookup = null;
		return getText();
	}
	public final String getText() {
		if(container.getChildAt(0) == label) return label.getText().toString();
		return null;
	}

	public static InputStream passThrough(InputStream paramInputStream)
			throws IOException {
		return paramInputStream;
	}

	protected Command itemListener;

	public void setAlignment(int nStyle) {
		style = nStyle;
		gravity = 0;

		// bits 0x01-0x03 pick the horizontal anchor, bits 0x10-0x30 the vertical one
		if((nStyle & 3) == 1)		gravity |= Gravity.LEFT;
		else if((nStyle & 3) == 2) gravity |= Gravity.RIGHT;
		else if((nStyle & 3) != 0) gravity |= Gravity.CENTER_HORIZONTAL;

		// Example: 0x21 gives LEFT and BOTTOM, while 3 gives CENTER_HORIZONTAL and no vertical
		// gravity.
		if((nStyle & 0x30) == 0x10)		gravity |= Gravity.TOP;
		else if((nStyle & 0x30) == 0x20) gravity |= Gravity.BOTTOM;
		else if((nStyle & 0x30) != 0) gravity |= Gravity.CENTER_VERTICAL;

		int cnt = container.getChildCount();
		for(int i = 0; i < cnt; i++) {
			View child = container.getChildAt(i);
			if(child != null && child instanceof TextView) ((TextView) child).setGravity(gravity);
		}
	}

	public void setItemListener(Command command) {
		if(command != null) addListener(command);
		itemListener = command;
	}
	/**
	 * Content goes at index 1 when the label is shown, else at 0; an existing content view there
	 * is replaced, and passing the same view again does nothing.
	 */
	protected final void setContent(View content) {
		int inx = container.getChildAt(0) == label ? 1 : 0;

		if(container.getChildCount() == inx + 1) {
			if(container.getChildAt(inx) == content) return;
			container.removeViewAt(inx);
		}

		content.setOnClickListener(clickListener);
		container.addView(content, inx);
	}

	protected Vector listeners;

	protected AdCallback changeListener;

	public void addListener(Command paramCommand) {
		if(paramCommand == null) throw new NullPointerException();
		if(!listeners.contains(paramCommand)) listeners.addElement(paramCommand);
	}

	public void setChangeListener(AdCallback paramAdCallback) {
		this.changeListener = paramAdCallback;
	}

	protected final Object lookupByKey(Object o) {
		return o == null ? lookup : lookup.lookupValue(o);
	}

	protected final Object lookupByName(String s) {
		return s == null ? lookup : lookup.storeValue(s);
	}
}
