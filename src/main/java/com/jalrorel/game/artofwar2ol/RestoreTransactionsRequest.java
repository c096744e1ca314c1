/*
 * Billing request that asks the market to restore past transactions using a fresh nonce.
 * BillingManager.skipSave is set when the request is built and is cleared only by a RESULT_OK
 * response; a RemoteException removes the nonce again.
 */
package com.jalrorel.game.artofwar2ol;

import android.os.Bundle;
import android.os.RemoteException;

final class RestoreTransactionsRequest extends BillingRequest {
	long nonce;

	public RestoreTransactionsRequest(BillingService service) {
		super(service, -1);
		BillingManager.skipSave = true;
	}

	@Override
	protected final long sendRequest() throws RemoteException {
		// A new nonce is generated on every send, so a retried request does not reuse the old one.
		nonce = NonceGenerator.generateNonce();
		Bundle request = createRequestBundle("RESTORE_TRANSACTIONS");
		request.putLong("NONCE", nonce);
		Bundle response = BillingService.marketService.sendBillingRequest(request);
		checkResponseCode(response);
		return response.getLong("REQUEST_ID", ClockState.lastTimestamp);
	}

	@Override
	protected final void onRemoteException(RemoteException e) {
		super.onRemoteException(e);
		NonceGenerator.removeNonce(nonce);
	}

	@Override
	protected final void setResponseCode(ResponseCode responseCode) {
		super.setResponseCode(responseCode);
		if (responseCode == ResponseCode.RESULT_OK) {
			BillingManager.skipSave = false;
		}
	}

	@Override
	protected final boolean waitsForResponse() {
		return true;
	}
}
