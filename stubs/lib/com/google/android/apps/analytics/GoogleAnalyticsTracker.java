/*
 * STAND-IN: not the analytics library. The game was built against an old analytics SDK whose
 * service is gone; this small replacement keeps the members AppCtrl calls and records, in memory,
 * what the game hands it, so the first-start event and each dispatch can be seen. It sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	private Context context;
	private final List<String> pending = new ArrayList<String>();
	private final List<String> dispatched = new ArrayList<String>();
	private int dispatches;

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	/**
	 * The account id is dropped here, while the analytics library's tracker keeps it for the hits
	 * it sends.
	 */
	public synchronized void start(String accountId, Context context) {
		this.context = context;
	}

	/** Queues one event until the next dispatch; events tracked before start are dropped. */
	public synchronized void trackEvent(String category, String action, String label, int value) {
		if (context != null) {
			pending.add(category + "/" + action + "/" + label + "/" + value);
		}
	}

	/** Moves the queued events to the dispatched list; returns false when not started. */
	public synchronized boolean dispatch() {
		if (context == null) {
			return false;
		}
		dispatched.addAll(pending);
		pending.clear();
		dispatches++;
		return true;
	}

	public synchronized void stop() {
		context = null;
	}

	/** How many dispatches were made while started. */
	public synchronized int getDispatchCount() {
		return dispatches;
	}

	public synchronized List<String> getDispatchedEvents() {
		return new ArrayList<String>(dispatched);
	}
}
