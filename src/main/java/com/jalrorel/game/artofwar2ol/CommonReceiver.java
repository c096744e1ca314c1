/*
 * Single broadcast receiver that dispatches on the intent action. Install-referrer broadcasts go
 * to the analytics library's receiver, and the three in-app billing actions go to a new
 * BillingBroadcastReceiver. A null intent and any other action are ignored.
 */
package com.jalrorel.game.artofwar2ol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.AnalyticsReceiver;

public class CommonReceiver extends BroadcastReceiver {
	private static String installReferrerAction = "com.android.vending.INSTALL_REFERRER";

	private static String inAppNotifyAction = "com.android.vending.billing.IN_APP_NOTIFY";

	private static String responseCodeAction = "com.android.vending.billing.RESPONSE_CODE";

	private static String purchaseStateAction = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}
		String intentAction = intent.getAction();
		// equals is called on the constant, so a null action matches nothing.
		if (installReferrerAction.equals(intentAction)) {
			new AnalyticsReceiver().onReceive(context, intent);
		} else if (inAppNotifyAction.equals(intentAction) || responseCodeAction.equals(intentAction) || purchaseStateAction.equals(intentAction)) {
			new BillingBroadcastReceiver().handleBillingIntent(context, intent);
		}
	}

}
