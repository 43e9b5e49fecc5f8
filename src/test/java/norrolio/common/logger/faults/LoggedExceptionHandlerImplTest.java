/*
 * Drives the default uncaught exception handler in place after TestApp.start through both crash
 * paths. A first crash is logged at ASSERT level, sets the deferred dump alarm one minute ahead
 * and kills the process, without calling the handler that was there before. A second crash within
 * 3 s is logged as a crashloop and passed to that previous handler, which TestApp records in
 * sPreviousHandlerGot, and the process is not killed.
 */
package norrolio.common.logger.faults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Process;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import norrolio.common.TestApp;

@RunWith(RobolectricTestRunner.class)
public class LoggedExceptionHandlerImplTest {

	@Test
	public void aCrashIsStoredAndDumpedAndKillsTheProcessButASecondWithin3sGoesToThePreviousHandler() throws Exception {
		Application app = TestApp.start();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Moves the clock ten minutes on, well past any 3 s window, so the first crash is not
		// taken as a repeat.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		// Clears earlier kills, so wasKilled reflects only this crash.
		ShadowProcess.clearKilledProcesses();

		RuntimeException first = new RuntimeException("first crash");
		handler.uncaughtException(Thread.currentThread(), first);
		JSONObject entry = TestApp.lastEntry();
		assertEquals("ASSERT", entry.getString("LL"));
		assertTrue(entry.getString("MS"), entry.getString("MS").contains("CRASH - UNCAUGHT EXCEPTION message = first crash"));
		assertEquals(SystemClock.elapsedRealtime() + 60000, TestApp.deferredAlarm(app).getTriggerAtMs());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(TestApp.sPreviousHandlerGot.isEmpty());

		// The second crash follows at once on an unadvanced clock, well inside 3 s of the first.
		ShadowProcess.clearKilledProcesses();
		RuntimeException second = new RuntimeException("second crash");
		handler.uncaughtException(Thread.currentThread(), second);
		assertTrue(TestApp.lastEntry().getString("MS").contains("CRASHLOOP - UNCAUGHT EXCEPTION message = second crash"));
		assertEquals(Collections.singletonList(second), TestApp.sPreviousHandlerGot);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}
}
