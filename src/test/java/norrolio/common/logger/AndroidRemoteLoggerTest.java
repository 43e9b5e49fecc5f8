/*
 * Drives the shared AndroidRemoteLogger singleton through TestApp's single start. It checks the
 * JSON fields of stored entries, which Ln levels are kept, that nested prints are dropped, that
 * dumpNow renames the log and starts LoggingService, that the service ships and deletes the
 * shippable log, that both alarms lead to a dump, and how the deferred-dump delay is penalized.
 * The singleton and its files outlive each test, so tests count relative to the entries already
 * present and restore any network or delay they change.
 */
package norrolio.common.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import norrolio.common.Initializer;
import norrolio.common.TestApp;
import norrolio.common.utils.Ln;

/**
 * Log, dump, ship and the alarms, through the shared start.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidRemoteLoggerTest {

	/**
	 * The same instance in every test, which is why each test measures changes instead of absolute
	 * state.
	 */
	private final AndroidRemoteLogger mLogger = AndroidRemoteLogger.getInstance();

	@Test
	public void logAppendsOneJsonLinePerMessageAndLnStoresDebugAndAbove() throws Exception {
		TestApp.start();
		mLogger.setGameSessionId("game-1");
		mLogger.setNetSessionId("net-1");
		mLogger.internalSetLevelSessionId("level-1");
		mLogger.setNetworkTime(42);
		// Stored as given, as a JSON string, under GMAUX.
		mLogger.setGameAuxVars("{\"hp\":3}");

		// Logger level 3 appears as "WARN" in the LL field of the entry.
		mLogger.log(3, "Tag", "a/b", false);
		JSONObject entry = TestApp.lastEntry();
		// The tag and ": " are put in front of the message text.
		assertEquals("Tag: a/b", entry.getString("MS"));
		assertEquals("WARN", entry.getString("LL"));
		assertEquals("campaign-7", entry.getString("CI"));
		assertEquals("package-key", entry.getString("PK"));
		assertEquals("2.1", entry.getString("CV"));
		// AV is not among init's arguments, unlike CI, PK and CV, which come from TestApp.start.
		assertEquals("1.0", entry.getString("AV"));
		// "N/A" matches the advertiser ID reported without Play Services in AnalyticsIdsTest.
		assertEquals("N/A", entry.getString("AD"));
		assertEquals("{\"hp\":3}", entry.getString("GMAUX"));
		// The session IDs and network time sit in their own nested object, and the network time is
		// stored as a string.
		JSONObject psaux = entry.getJSONObject("PSAUX");
		assertEquals("game-1", psaux.getString("GMSID"));
		assertEquals("net-1", psaux.getString("NETSID"));
		assertEquals("level-1", psaux.getString("LVSID"));
		assertEquals("42", psaux.getString("NETTIME"));

		int before = TestApp.activeLog().size();
		Ln.v("verbose %d", 1);
		// Verbose output through Ln adds no entry.
		assertEquals(before, TestApp.activeLog().size());
		Ln.e(new IllegalStateException("bad"), "error %d", 2);
		entry = TestApp.lastEntry();
		assertEquals("ERROR", entry.getString("LL"));
		assertTrue(entry.getString("MS"), entry.getString("MS").contains("error 2"));
		// An error through Ln adds exactly one entry, with the formatted text included.
		assertEquals(before + 1, TestApp.activeLog().size());

		// A message of 4096 + 10 'x' characters, built by turning the zero chars of a new array
		// into 'x'.
		mLogger.log(2, "Tag", new String(new char[Initializer.LOG_ENTRY_SIZE_LIMIT_BYTES + 10]).replace('\0', 'x'), false);
		// Truncation comes before the tag is added, so the stored text is 5 + 4096 = 4101
		// characters.
		assertEquals("Tag: ".length() + Initializer.LOG_ENTRY_SIZE_LIMIT_BYTES, TestApp.lastEntry().getString("MS").length());
	}

	@Test
	public void nestedPrintsOnTheSameThreadAreNotStored() throws Exception {
		TestApp.start();
		int before = TestApp.activeLog().size();
		// A separate PersistentPrint, not the one inside Ln, that prints twice from within its own
		// println.
		new PersistentPrint() {
			private boolean mNested;

			@Override
			protected String processMessage(String msg) {
				// mNested lets the inner prints happen only once, so the test itself does not
				// recurse forever.
				if (!mNested) {
					mNested = true;
					println(Log.ERROR, "nested");
					println(Log.ERROR, "nested again");
				}
				return super.processMessage(msg);
			}
		}.println(Log.DEBUG, "outer");
		List<JSONObject> entries = TestApp.activeLog();
		// Only the outer message is stored. Both prints made from inside it on the same thread are
		// dropped.
		assertEquals(before + 1, entries.size());
		// endsWith, because processMessage puts the thread name in front.
		assertTrue(entries.get(before).getString("MS").endsWith("outer"));
	}

	@Test
	public void dumpNowMakesTheActiveLogShippableAndStartsTheLoggingService() throws Exception {
		Application app = TestApp.start();
		mLogger.log(2, "Tag", "to dump", false);

		// Robolectric's default network counts as connected, which dumpNow needs.
		assertTrue(mLogger.dumpNow());
		Intent started = shadowOf(app).getNextStartedService();
		// dumpNow's send step shows up as a started LoggingService carrying the shippable log's
		// name.
		assertEquals(LoggingService.LOGGER_SERVICE_ACTION, started.getAction());
		assertEquals("shippableLog.txt", started.getStringExtra(LoggingService.LOG_FILE_NAME_BUNDLED_EXTRA_KEY));
		// The active log is empty again after the rename, and the shippable log holds the entry.
		assertTrue(TestApp.activeLog().isEmpty());
		assertTrue(TestApp.logFile("shippableLog.txt").length() > 0);
	}

	@Test
	public void loggingServiceShipsTheShippableLogToTheServerAndDeletesIt() throws Exception {
		Application app = TestApp.start();
		mLogger.log(2, "Tag", "to ship", false);
		assertTrue(mLogger.dumpNow());

		TestApp.runStartedService(app);

		// The server's last received line is the entry just shipped.
		String received = TestApp.server().getReceived().get(TestApp.server().getReceived().size() - 1);
		assertEquals("Tag: to ship", new JSONObject(received).getString("MS"));
		assertFalse(TestApp.logFile("shippableLog.txt").exists());
		// The service lets go of its wake lock once the upload is done.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Started again before its first upload is done, it lets go of the one lock it holds.
		LoggingService service = Robolectric.buildService(LoggingService.class).create().get();
		PowerManager.WakeLock first;
		// Holding the logger's monitor keeps every synchronized logger method, upload among them,
		// from running, so the second start arrives while the first is still pending.
		synchronized (mLogger) {
			service.onStart(new Intent(), 1);
			first = ShadowPowerManager.getLatestWakeLock();
			service.onStart(new Intent(), 2);
		}
		// Waits for the latest lock to be released after the monitor is freed.
		TestApp.awaitLatestWakeLockRelease();
		// The lock from the first start must also be released, so a second start leaves no wake
		// lock held.
		assertFalse(first.isHeld());
	}

	@Test
	public void theRepeatingAndTheDeferredAlarmReachTheReceiverWhichDumps() throws Exception {
		Application app = TestApp.start();
		mLogger.log(2, "Tag", "on the repeating alarm", false);
		// Sends the repeating alarm's PendingIntent, and the main looper then delivers it to the
		// receiver.
		TestApp.repeatingAlarm(app).operation.send();
		ShadowLooper.idleMainLooper();
		assertEquals(LoggingService.LOGGER_SERVICE_ACTION, shadowOf(app).getNextStartedService().getAction());
		// The receiver's dump empties the active log.
		assertTrue(TestApp.activeLog().isEmpty());

		mLogger.log(2, "Tag", "on the deferred alarm", false);
		// An earlier dumpDeferred in this process may have cleared the flag, so it is re-enabled
		// before scheduling.
		mLogger.enableDeferredDump();
		mLogger.dumpDeferred();
		// The deferred alarm only exists after the dumpDeferred call above.
		TestApp.deferredAlarm(app).operation.send();
		ShadowLooper.idleMainLooper();
		assertEquals(LoggingService.LOGGER_SERVICE_ACTION, shadowOf(app).getNextStartedService().getAction());
		assertTrue(TestApp.activeLog().isEmpty());
	}

	@Test
	public void onlyAFailedDeferredDumpPenalizesTheDelayAndDeferredAlarmsReenableDeferredDumps() throws Exception {
		Application app = TestApp.start();
		OnLogAlarmReceiver receiver = new OnLogAlarmReceiver();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// Without an active network every dump fails for lack of a connection. The finally block
		// restores the network.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			mLogger.resetDumpDeferredDelay();
			mLogger.enableDeferredDump();
			mLogger.dumpDeferred();
			long scheduled = TestApp.deferredAlarm(app).getTriggerAtMs();
			// After the reset, the first deferred alarm is one minute, 60000 ms, from now.
			assertEquals(SystemClock.elapsedRealtime() + 60000, scheduled);

			// Neither an unrelated action nor the repeating-dump action penalizes the delay or
			// re-enables deferred dumps.
			receiver.onReceive(app, new Intent("other"));
			receiver.onReceive(app, new Intent(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_REPEATING_DUMP));
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			mLogger.dumpDeferred();
			// Had dumpDeferred scheduled again after the 1 s advance, the trigger would be 61000
			// ms past the old time. The unchanged trigger proves the flag was still cleared.
			assertEquals(scheduled, TestApp.deferredAlarm(app).getTriggerAtMs());

			// A failed deferred dump doubles the delay and re-enables deferred dumps.
			receiver.onReceive(app, new Intent(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP));
			mLogger.dumpDeferred();
			// The new alarm uses the doubled delay, 120000 ms from now.
			assertEquals(SystemClock.elapsedRealtime() + 120000, TestApp.deferredAlarm(app).getTriggerAtMs());
		} finally {
			shadowOf(cm).setActiveNetworkInfo(connected);
			// The delay is reset because the shared logger would otherwise carry the penalty into
			// later tests.
			mLogger.resetDumpDeferredDelay();
		}
	}
}
