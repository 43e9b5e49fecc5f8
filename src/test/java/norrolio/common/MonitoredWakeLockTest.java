/*
 * Holds two named monitored wake locks in turn for at least 30 ms each. It then checks that the
 * shared preferences "MonitoredPartialWakeLock" hold each lock's time under its name and the sum
 * of both under "totalTimeAllHeld".
 */
package norrolio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MonitoredWakeLockTest {

	@Test
	public void aMonitoredLockAddsItsHeldTimeToItsOwnAndTheOverallTotal() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A static switch. It is reset in finally so that other tests in the same process do not
		// record their wake locks.
		MonitoredWakeLock.enableMonitoring = true;
		try {
			for (String name : new String[] { "first", "second" }) {
				MonitoredWakeLock lock = new MonitoredWakeLock(app, name);
				lock.acquire();
				assertTrue(lock.isHeld());
				// Sleeping keeps the lock held for at least 30 ms, which is what the lower bounds
				// below rely on.
				Thread.sleep(30);
				lock.release();
				assertFalse(lock.isHeld());
			}
		} finally {
			MonitoredWakeLock.enableMonitoring = false;
		}
		SharedPreferences stats = app.getSharedPreferences("MonitoredPartialWakeLock", Context.MODE_PRIVATE);
		long first = stats.getLong("first", 0);
		long second = stats.getLong("second", 0);
		assertTrue(first >= 30 && second >= 30);
		// Equality holds only if nothing else added to the overall total during this run.
		assertEquals(first + second, stats.getLong("totalTimeAllHeld", 0));
	}
}
