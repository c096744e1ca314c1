/*
 * STAND-IN: not the analytics library's receiver. It keeps the install referrer that CommonReceiver
 * hands on, where the real one would store it for the tracker.
 */
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {

	private static volatile String referrer;

	@Override
	public void onReceive(Context context, Intent intent) {
		String value = intent.getStringExtra("referrer");
		if (value != null) {
			referrer = value;
		}
	}

	public static String getReferrer() {
		return referrer;
	}
}
