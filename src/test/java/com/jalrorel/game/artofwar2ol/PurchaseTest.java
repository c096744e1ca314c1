package com.jalrorel.game.artofwar2ol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.jalrorel.game.artofwar2ol.battle2.BattleMap;
import com.jalrorel.game.artofwar2ol.battle2.GameConfig;
import com.jalrorel.game.artofwar2ol.battle2.GameLoop;
import com.jalrorel.game.artofwar2ol.battle2.ResourceLoader;
import com.jalrorel.game.artofwar2ol.battle2.SmsSender;
import com.jalrorel.game.artofwar2ol.standin.MarketStandIn;
import com.jalrorel.game.artofwar2ol.standin.PhoneStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Jobs 10 and 11: the SMS purchase (SmsSender over SmsManager, with the phone stand-in) and in-app
 * billing (BillingManager, BillingService, CommonReceiver, with the market stand-in). The start
 * reaches the billing check (GameLoop's loading) but not the purchase list or the SMS offer (the
 * offers come from a server whose request is hidden, and BattleMap.showChoiceDialog needs the
 * account key of a login), so the tests start where the game calls them, on a thread of their own
 * as the game thread does.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/**
	 * Rows of label, product id and a third column; after row 1 is chosen the stored record holds
	 * the product id in url and the third column in tag, as the cancelled-order test checks.
	 */
	private static final String[][] ROWS = { { "500 gold", "gold500", "42" }, { "900 gold", "gold900", "42" } };

	@Before
	public void startFresh() {
		// The process would end with the Activity (AppCtrl.onDestroy); in one test JVM it goes on.
		if (BillingManager.instance != null) {
			// Guarded because instance is null when no earlier test made a store; stop runs either
			// way.
			BillingManager.instance.dispose();
		}
		BillingManager.stop();
		// The cancelled purchase sets exitNow, and a leftover true would let a later waitUntil on
		// it pass at once.
		GameLoop.exitNow = false;
	}

	@Test
	public void smsGoesToTheOfferNumberWithTheOfferTextAndCountsAsSentWhenEveryPartIs() throws Exception {
		PhoneStandIn.start();
		Robolectric.buildActivity(Application.class).create();
		// Three copies of the line go out as two parts, as the two sent intents below show, and
		// joining the parts must give the text back unchanged.
		String text = offer("5551234", "The code 1234567890 buys 500 gold coins for the player account. ", 3);
		FutureTask<Object> send = asGame(() -> SmsSender.sendSms("5551234", null));
		ShadowSmsManager.TextMultipartParams sms = waitFor(PhoneStandIn::lastSent);
		assertEquals("5551234", sms.getDestinationAddress());
		assertEquals(text, String.join("", sms.getParts()));
		assertEquals(2, sms.getSentIntents().size());
		assertNull("no delivery report is asked for", sms.getDeliveryIntents());
		// One OK report covers every part, and the call then returns true.
		PhoneStandIn.report(Activity.RESULT_OK);
		assertEquals(true, finish(send));
	}

	@Test
	public void oneFailedPartFailsTheWholeSms() throws Exception {
		PhoneStandIn.start();
		Robolectric.buildActivity(Application.class).create();
		offer("5551234", "1234 gold", 1);
		FutureTask<Object> send = asGame(() -> SmsSender.sendSms("5551234", null));
		waitFor(PhoneStandIn::lastSent);
		// A single error reported for the one-part message makes the call return false.
		PhoneStandIn.report(SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals(false, finish(send));
		// Looks for the SmsSender among the application's registered receivers by type; none may
		// be left once the result is in.
		assertTrue("the receiver is unregistered", shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(r -> r.getBroadcastReceiver() instanceof SmsSender));
	}

	@Test
	public void billingIsCheckedAtTheStartAndAPurchaseLeftUnpaidReachesTheGameAsCancelled() throws Exception {
		MarketStandIn market = MarketStandIn.start();
		Robolectric.buildActivity(Application.class).create();
		// The loading step returns the store when the market supports billing, and null otherwise,
		// as the next test shows; it restores transactions on the way.
		BillingManager store = (BillingManager) finish(asGame(ResourceLoader::createDefault));
		assertNotNull("billing supported", store);
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS"), market.requests);

		assertEquals(0, choose(store, 1));
		waitUntil(() -> GameLoop.exitNow);
		StoredRecord order = (StoredRecord) BillingManager.purchases.lastElement();
		assertEquals(PurchaseState.CANCELED.ordinal(), order.recordType);
		assertEquals("gold900", order.url);
		assertEquals("42", order.tag);
		waitUntil(() -> market.notifications.isEmpty());
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED", "RESTORE_TRANSACTIONS", "REQUEST_PURCHASE",
				"GET_PURCHASE_INFORMATION", "CONFIRM_NOTIFICATIONS"), market.requests);
	}

	@Test
	public void withoutBillingOnTheMarketTheGameHasNoStore() throws Exception {
		MarketStandIn market = MarketStandIn.start();
		market.setBillingCode(ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal());
		Robolectric.buildActivity(Application.class).create();
		assertNull(finish(asGame(ResourceLoader::createDefault)));
		assertEquals(Arrays.asList("CHECK_BILLING_SUPPORTED"), market.requests);
	}

	@Test
	public void billingErrorsComeBackAsTheCodesTheGameShows() throws Exception {
		MarketStandIn market = MarketStandIn.start();
		Robolectric.buildActivity(Application.class).create();
		BillingManager store = (BillingManager) finish(asGame(ResourceLoader::createDefault));
		// An empty row list returns 1 straight away on the test thread; a dismissed list also
		// returns 1, and neither sends a purchase request.
		assertEquals("nothing offered", 1, store.verifyPurchase(new String[0][], "t", "m"));
		assertEquals("the list dismissed", 1, choose(store, -1));
		assertFalse(market.requests.contains("REQUEST_PURCHASE"));

		// The market goes away and cannot be bound again.
		BillingManager.billingService.onServiceDisconnected(null);
		// Once disconnected and unbindable, a choice returns the ordinal of
		// RESULT_SERVICE_UNAVAILABLE instead of 0.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		assertEquals(ResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal(), choose(store, 0));

		BillingManager.stop();
		// After stop, verifyPurchase returns 8 even with rows to offer.
		assertEquals("billing stopped", 8, store.verifyPurchase(ROWS, "t", "m"));
	}

	@Test
	public void purchaseDataIsTakenOnlyUnderANonceTheGameSentAndAPaidOrderGoesToTheServersCheck() throws Exception {
		MarketStandIn market = MarketStandIn.start();
		Robolectric.buildActivity(Application.class).create();
		BillingManager store = (BillingManager) finish(asGame(ResourceLoader::createDefault));
		// Purchases restored during loading stay in the list; this count is the baseline the stray
		// broadcast must not grow.
		int kept = BillingManager.purchases.size();

		// Purchase data under a nonce the game never sent (not from its market) is dropped.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("inapp_signed_data", "{\"nonce\":7,\"orders\":[{\"notificationId\":\"n\",\"orderId\":\"o\","
						+ "\"productId\":\"gold500\",\"purchaseTime\":1,\"purchaseState\":0}]}")
				.putExtra("inapp_signature", ""));
		// Half a second of looper work lets the broadcast be received and handled before the count
		// is compared.
		serve(500);
		assertEquals(kept, BillingManager.purchases.size());

		// A test's own call makes the market report the order paid: the game queues the order id
		// for its server to confirm; it is not taken as a cancel.
		market.setPurchaseState(MarketStandIn.PURCHASED);
		// 0 means the request went out; the paid state arrives later through the looper, hence the
		// wait on the list's size.
		assertEquals(0, choose(store, 0));
		waitUntil(() -> BillingManager.purchases.size() > kept);
		StoredRecord order = (StoredRecord) BillingManager.purchases.lastElement();
		assertEquals(PurchaseState.PURCHASED.ordinal(), order.recordType);
		// Unlike a cancelled order, a paid one leaves exitNow false.
		assertFalse(GameLoop.exitNow);
	}

	/** What BattleMap.loadTexts and the SMS menu action leave for SmsSender: number -> key -> text. */
	private static String offer(String number, String line, int times) {
		// new String(new char[times]) gives that many NUL characters, each replaced by the line:
		// times 3 gives the line three times over.
		String text = new String(new char[times]).replace("\0", line);
		// Two lookups: the number maps to a key name, and the key name maps to the message text.
		GameConfig.putString(number, "SMS-KEY");
		BattleMap.setKey(number);
		GameConfig.putString("SMS-KEY", text);
		return text;
	}

	/** Offers ROWS through verifyPurchase on a game thread and picks a row (-1 dismisses the list). */
	private static int choose(final BillingManager store, int row) throws Exception {
		// The dialog shown before the call is kept, so the wait below takes only a newer one.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		FutureTask<Object> task = asGame(() -> store.verifyPurchase(ROWS, "Gold", "Pick one"));
		// Polls until a newer dialog appears, serving the looper in between so the game thread's
		// list can be shown.
		AlertDialog list = waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before ? ShadowAlertDialog.getLatestAlertDialog() : null);
		if (row >= 0) {
			// Clicking an item picks that row; cancel dismisses the list, which is the -1 case.
			shadowOf(list).clickOnItem(row);
		} else {
			list.cancel();
		}
		// The game call's Integer: 0, 1, 8 or a ResponseCode ordinal in these tests.
		return (Integer) finish(task);
	}

	private static FutureTask<Object> asGame(Callable<Object> job) {
		FutureTask<Object> task = new FutureTask<Object>(job);
		// A plain thread, as the game thread is, so the test thread stays free to serve the main
		// looper.
		new Thread(task).start();
		return task;
	}

	private static Object finish(FutureTask<Object> task) throws Exception {
		// Polls instead of blocking in get, since a blocked test thread would stop serving the
		// looper the game call waits on; get then returns at once or rethrows the job's exception.
		waitUntil(task::isDone);
		return task.get();
	}

	private static <T> T waitFor(Callable<T> value) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		T result;
		// Null and Boolean.FALSE both mean not yet; any other value ends the wait and is returned.
		while ((result = value.call()) == null || Boolean.FALSE.equals(result)) {
			// Fails the test once 20 seconds pass without a value.
			assertTrue("timed out", System.currentTimeMillis() < end);
			serve(10);
		}
		return result;
	}

	private static void waitUntil(BooleanSupplier condition) throws Exception {
		// Maps the condition to TRUE or null, the two cases waitFor's loop tells apart.
		waitFor(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
	}

	private static void serve(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			// idle runs every task queued on the main looper, and the sleep gives the other
			// threads time between rounds; do-while runs at least once even when millis is tiny.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		} while (System.currentTimeMillis() < end);
	}
}
