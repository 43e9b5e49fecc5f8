/*
 * Wires the library together once. It records whether the app is debuggable and registers a
 * factory that always returns the AndroidRemoteLogger singleton. It then makes a PersistentPrint
 * Ln's output, puts a crash-storing handler in place of the default uncaught-exception handler,
 * and finally activates the logger with the limits below. The replaced handler is kept so
 * getDefaultExceptionHandler can return it later.
 */
package norrolio.common;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.norrolio.logger.PlatformRemoteLogger;
import com.norrolio.logger.RemoteLogger;

import norrolio.common.logger.AndroidRemoteLogger;
import norrolio.common.logger.PersistentPrint;
import norrolio.common.logger.SSLAcceptAllLogSyncUploader;
import norrolio.common.logger.faults.LoggedExceptionHandlerImpl;
import norrolio.common.utils.Ln;

/**
 * The library's start: call init from the app's Application.onCreate.
 */
public class Initializer {

	/**
	 * 64 KiB, that is 65536 bytes, in the active log asks for a deferred dump.
	 */
	public static final int DUMP_SIZE_THRESHOLD_BYTES = 64 * 1024;
	/**
	 * One hour, 3600000 ms. TestApp finds the repeating dump alarm by this interval.
	 */
	public static final int DUMP_TIME_THRESHOLD_MS = 60 * 60 * 1000;
	/**
	 * The active log stops accepting entries at 1 MiB.
	 */
	public static final int FILE_SIZE_LIMIT_BYTES = 1024 * 1024;
	/**
	 * Each message is cut to 4096 characters before storing.
	 */
	public static final int LOG_ENTRY_SIZE_LIMIT_BYTES = 4 * 1024;

	private static Thread.UncaughtExceptionHandler sDefaultExceptionHandler;
	private static boolean sDebug;

	/**
	 * Stores Ln's output and crashes in the remote log, which uploads to uploadUrl (https only).
	 */
	public static void init(Application app, String campaignId, String pubkitVersion, String packageKey, String uploadUrl) {
		// True only for a build with the debuggable flag set in its ApplicationInfo.
		sDebug = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

		// LoggedExceptionHandlerImpl takes its remote logger from the factory.
		RemoteLogger.setFactory(new RemoteLogger.Factory() {
			@Override
			public PlatformRemoteLogger getRemoteLogger() {
				return AndroidRemoteLogger.getInstance();
			}
		});
		PersistentPrint print = new PersistentPrint();
		// The same PersistentPrint goes to Ln and to the crash handler below, so both write
		// through one Print.
		Ln.setPrint(print);

		// Read before it is replaced, so it holds whatever handler was default before init.
		sDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new LoggedExceptionHandlerImpl(app, print));

		// Activated last, so Google Analytics' crash reporter, when configured, wraps ours.
		AndroidRemoteLogger.getInstance().activate(app, campaignId, pubkitVersion, packageKey,
				DUMP_SIZE_THRESHOLD_BYTES, DUMP_TIME_THRESHOLD_MS, FILE_SIZE_LIMIT_BYTES,
				LOG_ENTRY_SIZE_LIMIT_BYTES, new SSLAcceptAllLogSyncUploader(app, uploadUrl));
	}

	/**
	 * The handler that was the default before init; a crash loop is handed to it.
	 */
	public static Thread.UncaughtExceptionHandler getDefaultExceptionHandler() {
		return sDefaultExceptionHandler;
	}

	public static boolean isDebug() {
		return sDebug;
	}
}
