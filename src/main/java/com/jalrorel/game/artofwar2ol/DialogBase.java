/*
 * Every view is made and changed on the UI thread. The constructor builds the tree there and
 * waits, so the fields are set when it returns, and each later change is also a waiting
 * runOnUiThread call. Buttons are matched to commands by their tag, by identity, so the command
 * object itself is the key for adding and removing. Display.setCurrent puts view in the overlay
 * and uses alert to pick its height.
 */
package com.jalrorel.game.artofwar2ol;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A screen built from Android views: a title, the items in rootLayout (scrolling), and one button
 * per command in messageLayout. A button click passes its command to the listener. Display shows
 * view in the overlay layout; an alert (a box) takes only the height it needs.
 */
public abstract class DialogBase extends ScreenBase {

	public static String[] blankLines = new String[] { "", "", "" };

	protected final boolean alert;
	protected LinearLayout view;
	protected TextView titleView;
	protected LinearLayout rootLayout;
	protected LinearLayout messageLayout;
	protected CommandListener listener = null;

	public DialogBase() {
		this(false);
	}

	public DialogBase(boolean alert) {
		this.alert = alert;
		Display.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				buildViews();
			}
		}, true);
	}

	private void buildViews() {
		view = new LinearLayout(AppCtrl.context);
		view.setOrientation(LinearLayout.VERTICAL);
		// Opaque, in the theme's background colour, so the game surface does not show through and
		// the theme's text colours stay readable.
		final TypedValue background = new TypedValue();
		if (AppCtrl.context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true) && background.type >= TypedValue.TYPE_FIRST_COLOR_INT && background.type <= TypedValue.TYPE_LAST_COLOR_INT) {
			// The alpha of the theme colour is forced to 0xFF; a background that is a drawable
			// rather than a colour fails the type test and gives black.
			view.setBackgroundColor(background.data | 0xFF000000);
		} else {
			view.setBackgroundColor(0xFF000000);
		}
		view.setPadding(5, 5, 5, 5);
		titleView = new TextView(AppCtrl.context);
		titleView.setVisibility(View.GONE);
		view.addView(titleView, new LinearLayout.LayoutParams(-1, -2));
		rootLayout = new LinearLayout(AppCtrl.context);
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(AppCtrl.context);
		scroll.addView(rootLayout, new ScrollView.LayoutParams(-1, -2));
		// A full screen gives the scroll area height 0 and weight 1, so it takes the space left
		// after the title and buttons and the button row stays at the bottom; an alert wraps its
		// content with no weight.
		view.addView(scroll, new LinearLayout.LayoutParams(-1, alert ? -2 : 0, alert ? 0.0f : 1.0f));
		messageLayout = new LinearLayout(AppCtrl.context);
		messageLayout.setOrientation(LinearLayout.HORIZONTAL);
		view.addView(messageLayout, new LinearLayout.LayoutParams(-1, -2));
	}

	/**
	 * Null hides the title.
	 */
	public void setTitle(final String title) {
		Display.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				titleView.setText(title);
				titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
			}
		}, true);
	}

	private int indexOf(Command command) {
		// Must run on the UI thread, as it walks the live button row.
		for (int i = 0; i < messageLayout.getChildCount(); i++) {
			if (messageLayout.getChildAt(i).getTag() == command) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Adds a button for the command; a command already present is not added twice.
	 */
	public void handleCommand(final Command command) {
		if (command == null) {
			throw new NullPointerException();
		}
		Display.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (indexOf(command) >= 0) {
					return;
				}
				Button button = new Button(AppCtrl.context);
				button.setText(command.shortLabel);
				button.setTag(command);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener is read when the button is clicked, so setListener also
						// takes effect for buttons already added; with no listener set, the click
						// does nothing.
						CommandListener target = listener;
						if (target != null) {
							target.onCommand(command);
						}
					}
				});
				// Width 0 with weight 1 makes the buttons share the row equally, for example three
				// buttons each taking a third.
				messageLayout.addView(button, new LinearLayout.LayoutParams(0, -2, 1.0f));
			}
		}, true);
	}

	/**
	 * Removes the command's button, if present.
	 */
	public void onEvent(final Command command) {
		Display.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int index = indexOf(command);
				if (index >= 0) {
					messageLayout.removeViewAt(index);
				}
			}
		}, true);
	}

	public void setListener(CommandListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the value unchanged.
	 */
	public static Object unwrap(Object value) {
		return value;
	}
}
