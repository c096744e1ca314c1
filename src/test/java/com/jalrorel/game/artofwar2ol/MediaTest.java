/*
 * Checks sound, analytics and contact picking against Robolectric's shadows. Some tests run the
 * full game through GameHost and wait in real time for a MediaPlayer to play; others build only
 * the Activity and exercise SoundPlayer, the tracker or EditableField directly. The waiting loops
 * poll with fixed timeouts while idling the main looper, so a failure shows up as an assertion
 * after the timeout rather than a hang. The Phones provider answers the contact picker with a
 * single entry.
 */
package com.jalrorel.game.artofwar2ol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.Contacts;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.jalrorel.game.artofwar2ol.battle2.SoundPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Job 12 (sound), 13 (analytics, install referrer) and 14 (contact pick): music from the assets
 * through SoundPlayer and LoopingMediaPlayer, the first-start event, the referrer broadcast, and a
 * phone-number field's contact button.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	/** The game server stand-in answers the first contact of the starts below. */
	@Before
	public void registerSounds() throws IOException {
		// Runs before every test, so whichever test launches the game gets a server answer, and
		// the players the game creates can prepare.
		com.jalrorel.game.artofwar2ol.standin.GameServerStandIn.start();
		GameHost.registerSounds();
	}

	/**
	 * The whole game runs; the test says yes to sound itself, as the options' sound entry
	 * (BattleScreen.runMenuAction) and the sound question do (start/media.txt goes through Options).
	 */
	@Test
	public void musicPlaysLoopsStopsOnPauseAndGoesOnAfterResume() {
		GameHost host = GameHost.start(null);
		// Lifecycle calls reach the game once AppCtrl has started it.
		for (long end = System.currentTimeMillis() + 30000; !AppCtrl.bStateReady && System.currentTimeMillis() < end;) {
			host.run(100);
		}
		// Set directly, so the music does not wait for a menu choice.
		SoundPlayer.enabled = true;
		// The pause and resume that follow are what the next wait relies on to start the music.
		host.pause();
		host.resume();
		MediaPlayer music = awaitPlaying(host, 0);
		// Three times the 500 ms clip: each completion seeks back to the start and plays again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		// 1600 ms covers three 500 ms completions and part of a fourth, so the clip must be in the
		// middle of playing.
		assertTrue("the music loops", music.isPlaying());
		host.pause();
		assertFalse("the music stops on pause", music.isPlaying());
		host.resume();
		// Only players made after the stopped one count, so the stopped player itself cannot
		// satisfy the wait.
		awaitPlaying(host, host.players.indexOf(music) + 1);
	}

	@Test
	public void firstStartSendsItsEventOnceAndLaterStartsOnlyDispatch() {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		// Counts are taken before the launches because the tracker is shared and earlier tests may
		// already have added to it.
		int events = tracker.getDispatchedEvents().size();
		int dispatches = tracker.getDispatchCount();
		launch().run();
		assertEquals(events + 1, tracker.getDispatchedEvents().size());
		assertEquals("AppFirstStart/com.jalrorel.game.artofwar2ol/null/0", tracker.getDispatchedEvents().get(events));
		// The second launch adds no event, yet both launches dispatch, which gives two more
		// dispatches.
		launch().run();
		assertEquals(events + 1, tracker.getDispatchedEvents().size());
		assertEquals(dispatches + 2, tracker.getDispatchCount());
	}

	@Test
	public void installReferrerReachesTheAnalyticsReceiver() {
		Robolectric.buildActivity(Application.class).create();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=media-test"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("utm_source=media-test", AnalyticsReceiver.getReferrer());
	}

	@Test
	public void aPickedContactsNumberFillsThePhoneField() throws Exception {
		// Contact 7 is the only row Phones returns, so its number replaces the field's 555.
		assertEquals("+15550107", pickContact(Activity.RESULT_OK, 7));
	}

	@Test
	public void aCancelledPickLeavesThePhoneFieldAsItWas() throws Exception {
		assertEquals("555", pickContact(Activity.RESULT_CANCELED, 7));
	}

	@Test
	public void aPickedEntryThatIsGoneLeavesThePhoneFieldAsItWas() throws Exception {
		// Entry 8 has no row, and the empty cursor leaves the text unchanged.
		assertEquals("555", pickContact(Activity.RESULT_OK, 8));
	}

	@Test
	public void aMissingOrUnreadableSoundFilePlaysNothing() throws Exception {
		Robolectric.buildActivity(Application.class).create();
		AssetFileDescriptor s1m = AppCtrl.getResourceAsAssetFileDescriptor("/s1m");
		// The exception is tied to the data source of the s1m descriptor, so preparing the clip
		// for "/s1" fails; both clips end up null and play returns -1 for each.
		ShadowMediaPlayer.addException(DataSource.toDataSource(s1m.getFileDescriptor(), s1m.getStartOffset(), s1m.getLength()), new IOException("unreadable"));
		SoundPlayer.enabled = true;
		SoundPlayer sound = new SoundPlayer(new String[] { "/s9", "/s1" }, 0);
		assertNull(sound.clips[0]);
		assertNull(sound.clips[1]);
		assertEquals(-1, sound.play(0, -1));
		assertEquals(-1, sound.play(1, -1));
	}

	/** The game starts its music right after the player is built, before the player's posted callbacks run. */
	@Test
	public void aLoopStartedRightAfterItsPlayerIsBuiltPlays() {
		Robolectric.buildActivity(Application.class).create();
		SoundPlayer.enabled = true;
		SoundPlayer sound = new SoundPlayer(new String[] { "/s0" }, 0);
		MediaPlayer clip = sound.clips[0];
		sound.play(0, -1);
		// 50 ms lets the player's posted callbacks run after play was already requested.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		assertTrue(clip.isPlaying());
	}

	@Test
	public void withTheSoundOptionOffNothingPlaysEvenAfterAResume() {
		Robolectric.buildActivity(Application.class).create();
		SoundPlayer.enabled = false;
		SoundPlayer sound = new SoundPlayer(new String[] { "/s0" }, 0);
		MediaPlayer clip = sound.clips[0];
		assertNotNull(clip);
		// With sound off, play returns -1 even though the clip was built.
		assertEquals(-1, sound.play(0, -1));
		// What AppCtrl calls on the Activity's pause and start.
		sound.onPause();
		sound.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(clip.isPlaying());
		sound.release3();
	}

	/** A new launch of the Activity, whose launcher thread body runs on this thread. */
	private static AppCtrl launch() {
		// The Activity is only created, not started; the caller runs the launcher body itself,
		// with a ready surface and a midlet whose callbacks do nothing.
		Robolectric.buildActivity(Application.class).create();
		AppCtrl.midletview.surfaceReady = true;
		AppCtrl.midlet = new AppBase() {
			@Override
			protected void startApp() {
			}

			@Override
			protected void pauseApp() {
			}

			@Override
			protected void resumeApp() {
			}
		};
		return AppCtrl.appcontrol;
	}

	private static MediaPlayer awaitPlaying(GameHost host, int from) {
		// Scans the players from index from onward for up to 60 s, giving the game 200 ms between
		// scans.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			for (int i = from; i < host.players.size(); i++) {
				if (host.players.get(i).isPlaying()) {
					return host.players.get(i);
				}
			}
			host.run(200);
		}
		throw new AssertionError("no music playing; players made: " + host.players.size());
	}

	/**
	 * Clicks the contact button of a phone-number field holding "555", answers the picker with the
	 * given result (with the given contact when OK) and returns the field's text once the pick is
	 * over.
	 */
	private static String pickContact(int resultCode, long contact) throws Exception {
		// Registers Phones under the "contacts" authority, the one that Contacts.Phones URIs name.
		Robolectric.setupContentProvider(Phones.class, "contacts");
		Activity activity = Robolectric.buildActivity(Application.class).create().get();
		EditableField field = new EditableField("Phone", "555", 20, 3);
		field.pickerButton.performClick();
		ShadowActivity.IntentForResult started = null;
		// Polls every 20 ms for up to 10 s for the picker intent that the button started.
		for (long end = System.currentTimeMillis() + 10000; started == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
			started = shadowOf(activity).getNextStartedActivityForResult();
		}
		assertNotNull("the contact picker was started", started);
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		Intent picked = new Intent().setData(ContentUris.withAppendedId(Contacts.Phones.CONTENT_URI, contact));
		shadowOf(activity).receiveResult(started.intent, resultCode, resultCode == Activity.RESULT_OK ? picked : null);
		// Serves the looper for the full 2 s, because nothing signals when the field has been
		// updated.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return field.getText2();
	}

	/** The phone's contacts: one entry, 7, with its number. */
	public static final class Phones extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "number" });
			// Only id 7 yields a row; any other id gets an empty cursor with the same two columns.
			if (ContentUris.parseId(uri) == 7) {
				cursor.addRow(new Object[] { 7, "+15550107" });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
