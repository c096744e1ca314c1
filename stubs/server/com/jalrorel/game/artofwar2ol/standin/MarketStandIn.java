/*
 * STAND-IN: the Android Market's in-app billing service (package com.android.vending, bound through
 * "com.android.vending.billing.MarketBillingService.BIND"), which this machine does not have. It
 * answers the requests BillingService sends from what they carry, keeps its orders and open
 * notifications, and sends the broadcasts (RESPONSE_CODE, IN_APP_NOTIFY, PURCHASE_STATE_CHANGED)
 * that CommonReceiver passes on. Its buy page ends unpaid: the order is left CANCELED unless a
 * test's own call (setPurchaseState) says otherwise. It holds no market key, so its purchase data
 * goes out unsigned.
 */
package com.jalrorel.game.artofwar2ol.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.jalrorel.game.artofwar2ol.RemoteService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MarketStandIn extends RemoteService.Stub {

	static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
	static final String MARKET = "com.android.vending";
	// The buy page the PURCHASE_INTENT opens.
	static final String BUY = MARKET + ".billing.BUY_PAGE";

	// ResponseCode ordinals and PurchaseState ordinals as the market sends them
	static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3,
			RESULT_DEVELOPER_ERROR = 5;
	public static final int PURCHASED = 0, CANCELED = 1, REFUNDED = 2;

	private final Context context;
	private int billingCode = RESULT_OK;
	private int purchaseState = CANCELED;
	private long lastRequestId = 0;
	/** Orders by order id, in the order they were made. */
	final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	/** Notifications sent and not yet confirmed: notification id to order id. */
	public final Map<String, String> notifications = new LinkedHashMap<String, String>();
	/** The BILLING_REQUEST of every request received, in order. */
	public final List<String> requests = new ArrayList<String>();

	private MarketStandIn(Context context) {
		this.context = context;
	}

	/** Starts the market: binding its intent now reaches this service. */
	public static MarketStandIn start() {
		Application app = RuntimeEnvironment.getApplication();
		final MarketStandIn market = new MarketStandIn(app);
		Intent bind = new Intent(BIND).setPackage(MARKET);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(MARKET, MARKET + ".billing.MarketBillingService"), market);
		shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				market.buy(intent);
			}
		}, new IntentFilter(BUY));
		return market;
	}

	/** A test's own call: the answer to CHECK_BILLING_SUPPORTED (a ResponseCode ordinal). */
	public void setBillingCode(int code) {
		billingCode = code;
	}

	/** A test's own call: the state the buy page leaves an order in (CANCELED unless set). */
	public void setPurchaseState(int state) {
		purchaseState = state;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String kind = request.getString("BILLING_REQUEST");
		requests.add(kind);
		Bundle response = new Bundle();
		if (request.getInt("API_VERSION") != 1 || !context.getPackageName().equals(request.getString("PACKAGE_NAME"))) {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
			return response;
		}
		if ("CHECK_BILLING_SUPPORTED".equals(kind)) {
			response.putInt("RESPONSE_CODE", billingCode);
			return response;
		}
		long requestId = ++lastRequestId;
		int code = RESULT_OK;
		String[] notifyIds = request.getStringArray("NOTIFY_IDS");
		if ("REQUEST_PURCHASE".equals(kind)) {
			String item = request.getString("ITEM_ID");
			if (item == null) {
				code = RESULT_DEVELOPER_ERROR;
			} else if (billingCode != RESULT_OK) {
				code = RESULT_BILLING_UNAVAILABLE;
			} else {
				Intent page = new Intent(BUY).putExtra("request_id", requestId).putExtra("item", item)
						.putExtra("payload", request.getString("DEVELOPER_PAYLOAD"));
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(context, (int) requestId, page, PendingIntent.FLAG_IMMUTABLE));
			}
		} else if ("GET_PURCHASE_INFORMATION".equals(kind) && request.containsKey("NONCE") && notifyIds != null) {
			List<JSONObject> found = new ArrayList<JSONObject>();
			for (String id : notifyIds) {
				if (notifications.containsKey(id)) {
					found.add(orders.get(notifications.get(id)));
				}
			}
			respond(requestId, RESULT_OK);
			purchaseStateChanged(request.getLong("NONCE"), found);
			return answer(response, requestId, code);
		} else if ("CONFIRM_NOTIFICATIONS".equals(kind) && notifyIds != null) {
			notifications.keySet().removeAll(Arrays.asList(notifyIds));
		} else if ("RESTORE_TRANSACTIONS".equals(kind) && request.containsKey("NONCE")) {
			// The market restores the orders that were paid for (and refunded), not the cancelled.
			List<JSONObject> kept = new ArrayList<JSONObject>();
			for (JSONObject order : orders.values()) {
				if (order.optInt("purchaseState") != CANCELED) {
					JSONObject copy = copy(order);
					copy.remove("notificationId");
					kept.add(copy);
				}
			}
			respond(requestId, RESULT_OK);
			purchaseStateChanged(request.getLong("NONCE"), kept);
			return answer(response, requestId, code);
		} else {
			code = RESULT_DEVELOPER_ERROR;
		}
		respond(requestId, code);
		return answer(response, requestId, code);
	}

	private static Bundle answer(Bundle response, long requestId, int code) {
		response.putInt("RESPONSE_CODE", code);
		response.putLong("REQUEST_ID", requestId);
		return response;
	}

	// The buy page: the user leaves it with the order in purchaseState; the market tells the app.
	private synchronized void buy(Intent page) {
		long requestId = page.getLongExtra("request_id", -1);
		String orderId = "order-" + requestId;
		String notifyId = "notify-" + requestId;
		try {
			JSONObject order = new JSONObject().put("notificationId", notifyId).put("orderId", orderId)
					.put("packageName", context.getPackageName()).put("productId", page.getStringExtra("item"))
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", purchaseState);
			if (page.getStringExtra("payload") != null) {
				order.put("developerPayload", page.getStringExtra("payload"));
			}
			orders.put(orderId, order);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		notifications.put(notifyId, orderId);
		respond(requestId, purchaseState == PURCHASED ? RESULT_OK : RESULT_USER_CANCELED);
		broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notifyId));
	}

	private void respond(long requestId, int code) {
		broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("request_id", requestId)
				.putExtra("response_code", code));
	}

	private void purchaseStateChanged(long nonce, List<JSONObject> found) {
		try {
			JSONObject data = new JSONObject().put("nonce", nonce).put("orders", new JSONArray(found));
			broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", data.toString()).putExtra("inapp_signature", ""));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject copy(JSONObject order) {
		try {
			return new JSONObject(order.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void broadcast(Intent intent) {
		context.sendBroadcast(intent.setPackage(context.getPackageName()));
	}
}
