/*
 * start runs Initializer.init at most once per process and hands every caller the same
 * Application, and the other helpers rely on that through the static fields. The remaining helpers
 * inspect what the library left behind: alarms in the shadow AlarmManager, the next started
 * service, the latest wake lock, and the active log file read back as JSON lines.
 */
package norrolio.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.os.PowerManager;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import norrolio.common.logger.AndroidRemoteLogger;
import norrolio.common.logger.LoggingService;
import norrolio.common.utils.FileUtils;
import norrolio.stubs.LogServer;

/**
 * The one start that the tests share, as AndroidRemoteLogger activates once per process: the
 * first test's application, the log server stand-in, and a handler in place before the start
 * that records what reaches it.
 */
public class TestApp {

	/**
	 * Filled by the handler installed in start. It is shared and never cleared, so it gathers
	 * every throwable passed on during this process.
	 */
	public static final List<Throwable> sPreviousHandlerGot = new ArrayList<Throwable>();

	private static Application sApp;
	private static LogServer sServer;

	/**
	 * Synchronized so that concurrent first calls still run init only once.
	 */
	public static synchronized Application start() throws Exception {
		if (sApp == null) {
			sServer = new LogServer();
			// Installed before init, so Initializer records it as the previous default handler and
			// passes crashes on to it.
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {
					sPreviousHandlerGot.add(throwable);
				}
			});
			sApp = RuntimeEnvironment.getApplication();
			// The tests assert these values in stored entries, for example CI "campaign-7", CV
			// "2.1" and PK "package-key".
			Initializer.init(sApp, "campaign-7", "2.1", "package-key", sServer.getUrl());
		}
		return sApp;
	}

	/**
	 * The deferred dump alarm of app's AlarmManager, or null without one.
	 */
	public static ShadowAlarmManager.ScheduledAlarm deferredAlarm(Application app) {
		// The deferred alarm is told apart from the repeating one by an interval of 0.
		return alarm(app, 0);
	}

	/**
	 * The repeating dump alarm of app's AlarmManager, or null without one.
	 */
	public static ShadowAlarmManager.ScheduledAlarm repeatingAlarm(Application app) {
		// The repeating alarm is found by its interval of Initializer.DUMP_TIME_THRESHOLD_MS.
		return alarm(app, Initializer.DUMP_TIME_THRESHOLD_MS);
	}

	private static ShadowAlarmManager.ScheduledAlarm alarm(Application app, long intervalMs) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			// The first alarm with a matching interval wins.
			if (alarm.getIntervalMs() == intervalMs) {
				return alarm;
			}
		}
		return null;
	}

	/**
	 * What Android does with the service that the library started: runs it, here until its
	 * worker thread lets its wake lock go.
	 */
	public static void runStartedService(Application app) throws InterruptedException {
		// getNextStartedService takes the oldest recorded service start. startCommand(0, 1)
		// delivers it with no flags and start ID 1, as Android would.
		Robolectric.buildService(LoggingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		awaitLatestWakeLockRelease();
	}

	/**
	 * Waits up to 10 s for the wake lock made last to be let go.
	 */
	public static void awaitLatestWakeLockRelease() throws InterruptedException {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// 500 waits of 20 ms give the 10 s limit. On timeout it returns without failing, so
		// callers must assert the lock state themselves.
		for (int i = 0; i < 500 && lock.isHeld(); i++) {
			Thread.sleep(20);
		}
	}

	public static LogServer server() {
		return sServer;
	}

	public static File logFile(String name) {
		// Relies on sApp, so start must have run first.
		return FileUtils.getFile(sApp, name, false);
	}

	/**
	 * The active log's entries, after a flush.
	 */
	public static List<JSONObject> activeLog() throws Exception {
		// Flushed first so that buffered entries are on disk before the file is read.
		AndroidRemoteLogger.getInstance().platformForceFlush();
		List<JSONObject> entries = new ArrayList<JSONObject>();
		File file = logFile(AndroidRemoteLogger.LOG_FILE_NAME);
		// A missing active log reads as an empty list.
		if (file.exists()) {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			for (String line; (line = reader.readLine()) != null;) {
				// Each line is one JSON object, matching how log writes entries.
				entries.add(new JSONObject(line));
			}
			reader.close();
		}
		return entries;
	}

	public static JSONObject lastEntry() throws Exception {
		List<JSONObject> entries = activeLog();
		// With no entries this index is -1 and get throws, so call it only after something was
		// logged.
		return entries.get(entries.size() - 1);
	}
}
