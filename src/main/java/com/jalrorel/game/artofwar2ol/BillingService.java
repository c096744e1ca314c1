/*
 * Requests are BillingRequest subclasses whose sendRequest builds a bundle with
 * createRequestBundle, calls marketService and returns the REQUEST_ID of the answer. A purchase
 * runs requestPurchase, then an IN_APP_NOTIFY broadcast, then getPurchaseInformation with a fresh
 * nonce, then purchaseStateChanged, which stores the orders through BillingManager and confirms
 * them. The static marketService, pendingRequests and sentRequests are shared between the request
 * side and the broadcast threads.
 */
package com.jalrorel.game.artofwar2ol;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the market billing service. Requests go out through BillingRequest: straight away
 * while the market service is bound, otherwise they wait in pendingRequests until the bind
 * completes. Answers that come later arrive as broadcasts (BillingBroadcastReceiver).
 */
public class BillingService extends Service implements ServiceConnection
{
	static RemoteService marketService = null;

	static final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

	// Sent requests by request id, so a RESPONSE_CODE broadcast finds its request.
	static final HashMap<Long, BillingRequest> sentRequests = new HashMap<Long, BillingRequest>();

	public BillingService() {
		super();
	}

	/**
	 * Without a base context, bindService and unbindService have nothing to call through, so this
	 * must run before bindToMarketBilling.
	 */
	public void setContext(Context context) {
		attachBaseContext(context);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Binds to the market billing service; onServiceConnected then runs the pending requests.
	 */
	public boolean bindToMarketBilling() {
		try {
			Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
			// Recent Android versions refuse to bind an implicit service intent, so the market
			// package is named.
			intent.setPackage("com.android.vending");
			return bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		}
		// Both exceptions count as a failed bind, the same as bindService returning false.
		return false;
	}

	/**
	 * Blocks until the market answers CHECK_BILLING_SUPPORTED, at most about 7.5 s.
	 */
	public boolean checkBillingSupported() {
		CheckBillingRequest request = new CheckBillingRequest(this);
		if (!request.execute(true)) {
			return false;
		}
		request.waitForResponse();
		// No answer in time leaves responseCode null, which also reports false.
		return request.responseCode == ResponseCode.RESULT_OK;
	}

	/**
	 * Sends REQUEST_PURCHASE and starts the market's buy page. Returns the market's response code
	 * (a ResponseCode ordinal); the purchase itself is reported later by PURCHASE_STATE_CHANGED.
	 */
	public int requestPurchase(final String itemId, final String payload) {
		BillingRequest request = new BillingRequest(this, -1) {
			@Override
			protected long sendRequest() throws RemoteException {
				Bundle bundle = createRequestBundle("REQUEST_PURCHASE");
				bundle.putString("ITEM_ID", itemId);
				if (payload != null) {
					bundle.putString("DEVELOPER_PAYLOAD", payload);
				}
				Bundle response = BillingService.marketService.sendBillingRequest(bundle);
				setResponseCode(ResponseCode.fromCode(response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal())));
				PendingIntent purchaseIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
				if (purchaseIntent != null) {
					// The buy page is started here, before the request id is returned; with no
					// PendingIntent, only the code tells the caller why.
					BillingManager.sendIntent(purchaseIntent, new Intent());
				}
				return response.getLong("REQUEST_ID", ClockState.lastTimestamp);
			}

			@Override
			protected boolean waitsForResponse() {
				return true;
			}
		};
		if (!request.execute(true)) {
			return ResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal();
		}
		request.waitForResponse();
		// responseCode stays null when no code was ever set, for example when the send failed;
		// that is reported as RESULT_ERROR rather than thrown.
		if (request.responseCode == null) {
			return ResponseCode.RESULT_ERROR.ordinal();
		}
		return request.responseCode.ordinal();
	}

	/**
	 * Asks the market to send all purchases again (RESTORE_TRANSACTIONS).
	 */
	public void restorePurchases() {
		new RestoreTransactionsRequest(this).execute(false);
	}

	/**
	 * Asks for the purchases named by an IN_APP_NOTIFY (GET_PURCHASE_INFORMATION); they come back
	 * in a PURCHASE_STATE_CHANGED broadcast carrying the nonce sent here.
	 */
	void getPurchaseInformation(final String[] notifyIds) {
		new BillingRequest(this, -1) {
			long nonce;

			@Override
			protected long sendRequest() throws RemoteException {
				// The nonce is made inside sendRequest, so a request waiting in the queue
				// registers it only when it really goes out.
				nonce = NonceGenerator.generateNonce();
				Bundle request = createRequestBundle("GET_PURCHASE_INFORMATION");
				request.putLong("NONCE", nonce);
				request.putStringArray("NOTIFY_IDS", notifyIds);
				Bundle response = BillingService.marketService.sendBillingRequest(request);
				checkResponseCode(response);
				return response.getLong("REQUEST_ID", ClockState.lastTimestamp);
			}

			@Override
			protected void onRemoteException(RemoteException e) {
				super.onRemoteException(e);
				// No broadcast will carry the nonce of a failed send, so it is forgotten rather
				// than left in the known set.
				NonceGenerator.removeNonce(nonce);
			}

			@Override
			protected boolean waitsForResponse() {
				return true;
			}
		}.execute(false);
	}

	/**
	 * A RESPONSE_CODE broadcast: hands the code to the request that was sent under requestId.
	 */
	void checkResponseCode(long requestId, ResponseCode responseCode) {
		BillingRequest request;
		synchronized (sentRequests) {
			// remove, not get: a repeated RESPONSE_CODE for the same id finds nothing and is
			// ignored.
			request = sentRequests.remove(requestId);
		}
		if (request != null) {
			request.setResponseCode(responseCode);
		}
	}

	/**
	 * A PURCHASE_STATE_CHANGED broadcast. Only data carrying a nonce of ours is taken; each order
	 * becomes a StoredRecord (state, notification id, product id, order id, purchase time,
	 * developer payload) that BillingManager keeps and reports to its listener. The list is then
	 * saved and the notifications are confirmed to the market. The app holds no market public key,
	 * so the signature is not checked here; the listener's order id report is what the game's
	 * server checks.
	 */
	void purchaseStateChanged(String signedData, String signature) {
		if (signedData == null) {
			return;
		}
		ArrayList<String> notifyIds = new ArrayList<String>();
		try {
			JSONObject data = new JSONObject(signedData);
			long nonce = data.optLong("nonce");
			// optLong gives 0 for a missing nonce, so such data is taken only if 0 is a known
			// nonce; rejected data stores and confirms nothing.
			if (!NonceGenerator.isNonceKnown(nonce)) {
				return;
			}
			// The nonce is dropped before the orders are read, so the same signed data broadcast
			// again is ignored.
			NonceGenerator.removeNonce(nonce);
			JSONArray orders = data.optJSONArray("orders");
			int count = (orders == null) ? 0 : orders.length();
			for (int i = 0; i < count; ++i) {
				JSONObject order = orders.getJSONObject(i);
				String notifyId = order.has("notificationId") ? order.getString("notificationId") : null;
				// productId, purchaseState and purchaseTime are required and throw JSONException
				// when missing; orderId falls back to "" and developerPayload to null.
				StoredRecord storedRecord = new StoredRecord(PurchaseState.fromIndex(order.getInt("purchaseState")).ordinal(), notifyId, order.getString("productId"), order.optString("orderId", ""), order.getLong("purchaseTime"), order.optString("developerPayload", null));
				BillingManager.notifyPurchase(storedRecord);
				if (notifyId != null) {
					notifyIds.add(notifyId);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		BillingManager.saveState();
		if (!notifyIds.isEmpty()) {
			// Orders without a notificationId are stored but never confirmed.
			new ConfirmNotificationsRequest(this, -1, notifyIds.toArray(new String[notifyIds.size()])).execute(false);
		}
	}

	/**
	 * Unbinds from the market service.
	 */
	public void shutdown() {
		try {
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// not bound
		}
		// Cleared after unbinding, so later requests do not use the old binder.
		marketService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		marketService = RemoteService.Stub.asInterface(service);
		// A connection without a binder leaves the requests queued.
		if (marketService != null) {
			runPendingRequests();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		marketService = null;
	}

	// Sends the queued requests in order. One that cannot be sent (the service went away) stays
	// queued with the ones behind it; the next request that finds no service binds again.
	private void runPendingRequests() {
		BillingRequest request;
		while ((request = pendingRequests.peek()) != null) {
			if (!request.tryRequest()) {
				return;
			}
			pendingRequests.remove();
		}
	}
}
