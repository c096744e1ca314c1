/*
 * Billing request that confirms the given notification ids with the market service and always
 * waits for a response.
 */
package com.jalrorel.game.artofwar2ol;

import android.os.Bundle;
import android.os.RemoteException;

final class ConfirmNotificationsRequest extends BillingRequest {
	final String[] notifyIds;

	public ConfirmNotificationsRequest(BillingService service, int requestCode, String[] notifyIds) {
		super(service, requestCode);
		this.notifyIds = notifyIds;
	}

	@Override
	protected final long sendRequest() throws RemoteException {
		Bundle request = createRequestBundle("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", notifyIds);
		Bundle response = BillingService.marketService.sendBillingRequest(request);
		checkResponseCode(response);
		// When the response has no REQUEST_ID, ClockState.lastTimestamp becomes the id that
		// tryRequest records.
		return response.getLong("REQUEST_ID", ClockState.lastTimestamp);
	}

	@Override
	protected final boolean waitsForResponse() {
		return true;
	}
}
