/*
 * Checks the shared start through TestApp. It verifies that Ln output reaches the active log, that
 * the default crash handler ends up as Google Analytics' ExceptionReporter, and that the repeating
 * dump alarm exists. It also checks that activate rejects null arguments yet ignores a call once
 * the logger is active.
 */
package norrolio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.google.android.gms.analytics.ExceptionReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norrolio.common.logger.AndroidRemoteLogger;
import norrolio.common.logger.SSLAcceptAllLogSyncUploader;
import norrolio.common.utils.Ln;

@RunWith(RobolectricTestRunner.class)
public class InitializerTest {

	@Test
	public void initActivatesLoggerPrintAndCrashHandlerAndSchedulesTheRepeatingDump() throws Exception {
		Application app = TestApp.start();

		Ln.e(new RuntimeException("boom"), "started %d", 1);
		String stored = TestApp.lastEntry().getString("MS");
		// The stored text is the assertion message, so a failure shows what was actually written.
		assertTrue(stored, stored.contains("started 1") && stored.contains("boom"));

		// Activation comes last in init, so the reporter wraps the library's handler and is what
		// the thread default now holds.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);

		assertNotNull(TestApp.repeatingAlarm(app));
	}

	@Test
	public void activateRefusesNullsBeforeActivationAndIgnoresASecondCall() throws Exception {
		Application app = TestApp.start();
		SSLAcceptAllLogSyncUploader uploader = new SSLAcceptAllLogSyncUploader(app, "https://localhost/log");
		// Each null argument on its own must be refused.
		assertRefused(null, "c", uploader);
		assertRefused(app, null, uploader);
		assertRefused(app, "c", null);

		int before = TestApp.activeLog().size();
		// On the already active singleton, even an all-null call must neither throw nor change
		// anything.
		AndroidRemoteLogger.getInstance().activate(null, null, null, null, 0, 0, 0, 0, null);
		AndroidRemoteLogger.getInstance().log(2, "T", "still active", false);
		// Exactly one more entry shows the logger is still active with its first settings.
		assertEquals(before + 1, TestApp.activeLog().size());
	}

	private static void assertRefused(Application app, String campaignId, SSLAcceptAllLogSyncUploader uploader) {
		try {
			// A fresh instance, not the shared singleton, so neither a refusal nor an unexpected
			// success touches the logger other tests use. fail's AssertionError is not caught by
			// the catch below.
			new AndroidRemoteLogger().activate(app, campaignId, "1", "k", 1, 1, 1, 1, uploader);
			fail("activate took a null");
		} catch (IllegalArgumentException expected) {
		}
	}
}
