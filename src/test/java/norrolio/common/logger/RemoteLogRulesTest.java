/*
 * Checks AndroidRemoteLogger's storage and dump rules. Nothing is written before activation, or
 * once the log file reaches its size limit. Crossing the dump size threshold sets the deferred
 * alarm once, until enableDeferredDump re-arms it. dumpNow needs logged data and a connection, and
 * it backs up a shippable log that is still waiting. A failed upload keeps the shippable log. Each
 * test activates its own logger with tiny limits and an uploader that can never connect.
 */
package norrolio.common.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import norrolio.common.TestApp;
import norrolio.common.utils.FileUtils;
import norrolio.common.utils.StreamUtils;

/**
 * The remote logger's rules, each on a logger of its own with small limits.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogRulesTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new test instance for each test method, so every test gets a fresh logger and
	 * no limits or alarm state carry over.
	 */
	private final AndroidRemoteLogger mLogger = new AndroidRemoteLogger();

	/**
	 * Only the dump threshold and the file size limit vary between tests; the other arguments stay
	 * fixed.
	 */
	private void activate(int dumpSizeThresholdBytes, int fileSizeLimitBytes) {
		// Port 1 on localhost has no server.
		mLogger.activate(mApp, "c", "1", "k", dumpSizeThresholdBytes, -1, fileSizeLimitBytes, 1000,
				new SSLAcceptAllLogSyncUploader(mApp, "https://localhost:1/log"));
	}

	private File file(String name) {
		return FileUtils.getFile(mApp, name, false);
	}

	private static String read(File file) throws Exception {
		return StreamUtils.readToEnd(new FileInputStream(file));
	}

	@Test
	public void nothingIsStoredBeforeActivationNorOnceTheLogIsAtItsSizeLimit() throws Exception {
		// This entry is logged before activate, so no log file may appear.
		mLogger.log(2, "T", "early", false);
		assertFalse(file(AndroidRemoteLogger.LOG_FILE_NAME).exists());

		activate(1000000, 100);
		// With a 100-byte limit, one entry plus its flush already reaches the limit (full >= 100).
		// The second entry must therefore leave the length unchanged.
		mLogger.log(2, "T", "first", false);
		// The flush writes buffered entries to the file, so its length can be measured.
		mLogger.platformForceFlush();
		long full = file(AndroidRemoteLogger.LOG_FILE_NAME).length();
		assertTrue(full >= 100);
		mLogger.log(2, "T", "second", false);
		mLogger.platformForceFlush();
		assertEquals(full, file(AndroidRemoteLogger.LOG_FILE_NAME).length());
	}

	@Test
	public void theDumpSizeThresholdSetsTheDeferredAlarmOnceUntilReenabled() throws Exception {
		// The dump threshold is 1 byte, so once the first entry has been flushed, the next log is
		// over it.
		activate(1, 1000000);
		mLogger.log(2, "T", "buffered", false);
		mLogger.platformForceFlush();
		mLogger.log(2, "T", "over the threshold", false);
		// The alarm is expected 60000 ms after the current elapsed realtime.
		long first = TestApp.deferredAlarm(mApp).getTriggerAtMs();
		assertEquals(SystemClock.elapsedRealtime() + 60000, first);

		// Five seconds later, a further log must not move the alarm, because it is set only once.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		mLogger.log(2, "T", "still over", false);
		assertEquals(first, TestApp.deferredAlarm(mApp).getTriggerAtMs());

		// After re-enabling, the next log sets the alarm anew from the advanced clock, at first +
		// 5000 ms.
		mLogger.enableDeferredDump();
		mLogger.log(2, "T", "over again", false);
		assertEquals(first + 5000, TestApp.deferredAlarm(mApp).getTriggerAtMs());
	}

	@Test
	public void dumpNowNeedsDataAndAConnectionAndBacksUpAWaitingShippableLog() throws Exception {
		activate(1000000, 1000000);
		// Nothing has been logged yet, so there is nothing to dump.
		assertFalse(mLogger.dumpNow());

		mLogger.log(2, "T", "first", false);
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// With no active network, dumpNow refuses even with data. The saved network info then
		// restores the connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(mLogger.dumpNow());
		shadowOf(cm).setActiveNetworkInfo(connected);

		// The first dump makes shippableLog.txt from "first". The second dump runs while that file
		// still waits, so it must move "first" to a backup and write "second" as the new shippable
		// log.
		assertTrue(mLogger.dumpNow());
		mLogger.log(2, "T", "second", false);
		assertTrue(mLogger.dumpNow());
		assertTrue(read(file("shippableLog.txt")).contains("T: second"));
		// Any name in the files directory that ends in _shippableLog.txt counts as a backup,
		// whatever comes before the suffix.
		File[] backups = mApp.getFilesDir().listFiles();
		String backedUp = "";
		for (File backup : backups) {
			if (backup.getName().endsWith("_shippableLog.txt")) {
				backedUp += read(backup);
			}
		}
		assertTrue(backedUp, backedUp.contains("T: first") && !backedUp.contains("T: second"));
	}

	@Test
	public void aFailedUploadKeepsTheShippableLog() throws Exception {
		activate(1000000, 1000000);
		mLogger.log(2, "T", "kept", false);
		assertTrue(mLogger.dumpNow());
		// The uploader targets port 1, where nothing listens, so the upload fails and the entry
		// must remain for a later try.
		assertFalse(mLogger.upload());
		assertTrue(read(file("shippableLog.txt")).contains("T: kept"));
	}
}
