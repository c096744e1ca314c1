/*
 * STAND-IN: the phone's SMS service ("isms") and the network behind it, which Robolectric lacks.
 * SmsManager asks the service for the subscription to send on (this phone has one, id 1);
 * Robolectric's ShadowSmsManager records what is sent; the network's sent and delivery reports
 * are given by report(), with the result code the test's own call names.
 */
package com.jalrorel.game.artofwar2ol.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.os.Binder;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.lang.reflect.Proxy;
import java.util.List;

public final class PhoneStandIn {

	static final int SUBSCRIPTION = 1;

	private PhoneStandIn() {
	}

	/** Puts the SMS service in place. */
	public static void start() {
		final Binder binder = new Binder();
		ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] { ISms.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getPreferredSmsSubscription":
						return SUBSCRIPTION;
					case "isImsSmsSupportedForSubscriber":
						return false; // a GSM phone: messages go out in 3GPP format
					case "asBinder":
						return binder;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
		ShadowServiceManager.addBinderService("isms", ISms.class, service);
	}

	/** The message last sent, as ShadowSmsManager recorded it (null if none). */
	public static ShadowSmsManager.TextMultipartParams lastSent() {
		return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
	}

	/**
	 * The network reports on every part of the last message: each sent report (and delivery report,
	 * where one was asked for) is sent with resultCode (Activity.RESULT_OK or an SmsManager error).
	 */
	public static void report(int resultCode) throws PendingIntent.CanceledException {
		ShadowSmsManager.TextMultipartParams sent = lastSent();
		send(sent.getSentIntents(), resultCode);
		send(sent.getDeliveryIntents(), resultCode);
	}

	private static void send(List<PendingIntent> reports, int resultCode) throws PendingIntent.CanceledException {
		for (int i = 0; reports != null && i < reports.size(); ++i) {
			reports.get(i).send(RuntimeEnvironment.getApplication(), resultCode, null);
		}
	}
}
