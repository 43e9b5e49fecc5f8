/*
 * Walks one session from start to server and prints each step's result instead of asserting. It
 * covers entries through Ln and through the logger, a dump shipped by the started LoggingService,
 * an upload the server does not confirm, and a second dump driven by the repeating alarm.
 */
package norrolio.common;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import norrolio.common.logger.AndroidRemoteLogger;
import norrolio.common.logger.SSLAcceptAllLogSyncUploader;
import norrolio.common.utils.Ln;
import norrolio.stubs.LogServer;

/**
 * The library in an app, from start to the log server: run with mvn -q test -Dtest=LoggerExample.
 * Robolectric is the Android host here; this class does only the host's part (running the
 * service that the library starts, and firing its alarm as AlarmManager would).
 */
@RunWith(RobolectricTestRunner.class)
public class LoggerExample {

	@Test
	public void run() throws Exception {
		LogServer server = new LogServer();
		Application app = RuntimeEnvironment.getApplication();

		// What the app's Application.onCreate does.
		Initializer.init(app, "example-campaign", "1.0", "example-key", server.getUrl());

		AndroidRemoteLogger logger = AndroidRemoteLogger.getInstance();
		// Session IDs are set before logging, so the entries below carry them.
		logger.setGameSessionId("game-session-1");
		logger.setNetSessionId("net-session-1");
		// Verbose is below the lowest level that is stored, so this entry is dropped.
		Ln.v("verbose messages are not stored");
		Ln.e(new IllegalStateException("example"), "stored through Ln, level %d", 6);
		logger.log(2, "Example", "stored through AndroidRemoteLogger.log", false);

		// false here means no connection or no data in the active log.
		System.out.println("dumpNow: " + logger.dumpNow());
		// Runs the LoggingService that dumpNow started, which uploads shippableLog.txt and deletes
		// it on success.
		TestApp.runStartedService(app);
		File shippable = app.getFileStreamPath("shippableLog.txt");
		System.out.println("server received " + server.getReceived().size() + " lines; shippable log deleted: " + !shippable.exists());

		// A log the server does not confirm ({"d":false}: no line in it) is kept.
		File empty = app.getFileStreamPath("empty.txt");
		// A zero-length file. The result of createNewFile is ignored, since an existing file
		// serves the same purpose.
		empty.createNewFile();
		// upload returns false for the unconfirmed log and leaves the file in place.
		System.out.println("empty log uploaded: " + new SSLAcceptAllLogSyncUploader(app, server.getUrl()).upload(empty) + ", kept: " + empty.exists());

		// The repeating alarm, fired as AlarmManager would, dumps the log again.
		logger.log(3, "Example", "shipped by the repeating alarm", false);
		// Sends the alarm's PendingIntent as AlarmManager would when the hour is up.
		TestApp.repeatingAlarm(app).operation.send();
		// Delivers the broadcast to the receiver, which dumps and starts the service again.
		ShadowLooper.idleMainLooper();
		// Runs that second service start, which ships the entry logged just above.
		TestApp.runStartedService(app);
		System.out.println("server received " + server.getReceived().size() + " lines in all");
		// Stops the local log server.
		server.stop();
	}
}
