/*
 * Base class for in-app billing requests. Subclasses build a bundle with createRequestBundle and
 * send it in sendRequest. execute sends at once when the market service is bound; otherwise it
 * queues the request and binds first. Sent requests are recorded in BillingService.sentRequests
 * under their id, so a later response can be matched and stored through setResponseCode.
 */
package com.jalrorel.game.artofwar2ol;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;

abstract class BillingRequest {
	protected ResponseCode responseCode;

	protected long requestId;

	final BillingService service;

	private final int requestCode;

	public BillingRequest(BillingService service, int requestCode) {
		this.service = service;
		this.responseCode = null;
		this.requestCode = requestCode;
	}

	protected static void checkResponseCode(Bundle response) {
		ResponseCode.fromCode(response.getInt("RESPONSE_CODE"));
	}

	protected abstract long sendRequest() throws RemoteException;

	protected final Bundle createRequestBundle(String str) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", str);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", service.getPackageName());
		return request;
	}

	protected void onRemoteException(RemoteException e) {
		BillingService.marketService = null;
	}

	protected void setResponseCode(ResponseCode responseCode) {
		this.responseCode = responseCode;
	}

	public final boolean execute(boolean v) {
		// When the service is unbound, the request is queued, and after a successful bind the
		// caller polls up to 50 times at 50 ms (about 2.5 s) for the queue to drain. If binding
		// fails, the last queued entry is removed and false is returned.
		if (tryRequest()) {
			return v ? waitsForResponse() : true;
		} else {
			BillingService.pendingRequests.add(this);
			if (service.bindToMarketBilling()) {
				int n = 0;
				while (BillingService.pendingRequests.size() > 0 && n++ < 50) {
					SystemClock.sleep(50);
				}
				return v ? waitsForResponse() : true;
			} else {
				BillingService.pendingRequests.removeLast();
				return false;
			}
		}
	}

	protected abstract boolean waitsForResponse();

	public final int getRequestCode() {
		return requestCode;
	}

	public final boolean tryRequest() {
		// A negative id is not recorded; a RemoteException clears the shared market service, so
		// the next execute rebinds.
		if (BillingService.marketService != null) {
			try {
				requestId = sendRequest();
				if (requestId >= 0) {
					BillingService.sentRequests.put(requestId, this);
				}
				return true;
			} catch (RemoteException e) {
				onRemoteException(e);
			}
		}
		return false;
	}

	public final void waitForResponse() {
		long time = System.currentTimeMillis();
		// Polls every 200 ms, for at most 5000 ms, until setResponseCode stores a code.
		while (responseCode == null && System.currentTimeMillis() - time < 5000) {
			SystemClock.sleep(200);
		}
	}
}
