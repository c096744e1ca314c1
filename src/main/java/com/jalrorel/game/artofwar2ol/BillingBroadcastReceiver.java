/*
 * Three broadcast actions map onto BillingService calls: PURCHASE_STATE_CHANGED passes its signed
 * data and signature on, IN_APP_NOTIFY turns its notification id into a purchase information
 * request, and RESPONSE_CODE hands a code to the waiting request. The service is read once from
 * BillingManager, so a thread that has already started keeps using that instance.
 */
package com.jalrorel.game.artofwar2ol;

import android.content.Context;
import android.content.Intent;

/**
 * Handles the market's billing broadcasts (passed on by CommonReceiver) with the running
 * BillingService. Broadcasts that come while billing is not started are dropped; the market
 * sends its notifications again.
 */
final class BillingBroadcastReceiver
{
	private static final String inAppNotifyAction = "com.android.vending.billing.IN_APP_NOTIFY";

	private static final String responseCodeAction = "com.android.vending.billing.RESPONSE_CODE";

	private static final String purchaseStateAction = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	public void handleBillingIntent(Context context, Intent intent) {
		final BillingService service = BillingManager.billingService;
		if (service == null || intent == null) {
			return;
		}
		String action = intent.getAction();
		if (purchaseStateAction.equals(action)) {
			final String signedData = intent.getStringExtra("inapp_signed_data");
			final String signature = intent.getStringExtra("inapp_signature");
			// Off the main thread: the listener stores data and the confirmation may wait for a bind.
			new Thread(new Runnable() {
				@Override
				public void run() {
					service.purchaseStateChanged(signedData, signature);
				}
			}).start();
		} else if (inAppNotifyAction.equals(action)) {
			final String notifyId = intent.getStringExtra("notification_id");
			// An IN_APP_NOTIFY without an id is dropped, as there is nothing to ask for.
			if (notifyId != null) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						service.getPurchaseInformation(new String[] { notifyId });
					}
				}).start();
			}
		} else if (responseCodeAction.equals(action)) {
			// A missing code becomes RESULT_ERROR; a missing id is -1, which checkResponseCode
			// only matches if a request was stored under it.
			long requestId = intent.getLongExtra("request_id", -1L);
			int responseCode = intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal());
			service.checkResponseCode(requestId, ResponseCode.fromCode(responseCode));
		}
	}
}
