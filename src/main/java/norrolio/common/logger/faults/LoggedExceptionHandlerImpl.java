/*
 * Handles uncaught exceptions by writing the crash through the injected Ln.Print, forcing the
 * remote logger to ship logs, and then ending the process. Each crash time is stored in private
 * preferences. A second crash within 3 seconds of the last one is treated as a crash loop and
 * handed to the platform's default handler instead of killing the process here. A reentry flag
 * keeps a crash raised during handling from being logged twice.
 */
package norrolio.common.logger.faults;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.norrolio.logger.PlatformRemoteLogger;
import com.norrolio.logger.RemoteLogger;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import norrolio.common.Initializer;
import norrolio.common.utils.Inject;
import norrolio.common.utils.Ln;

public class LoggedExceptionHandlerImpl implements LoggedExceptionHandler {

	private static final String PREF_NAME = "Dalrodex.LoggedExceptionHandler";
	private static final long DELAY_BETWEEN_CRASHES_MS = 3000;
	private static final String LAST_CRASH_TIME_MS_PREF = "lastCrashTime";

	private final Context mContext;
	private final PlatformRemoteLogger mRemoteLogger;
	private final Ln.Print mPrint;
	/**
	 * Set on the first uncaught exception and never cleared.
	 */
	private boolean mCrashing;
	

	@Inject
	public LoggedExceptionHandlerImpl(Context context, Ln.Print print) {
		this.mContext = context;
		this.mRemoteLogger = RemoteLogger.getFactory().getRemoteLogger();
		this.mPrint = print;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		boolean handledInDefaultHandler = false; // if the default handler got the
													// exception, the process is
													// not killed here
		SharedPreferences pref = null;
		try {
			pref = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		} catch (Exception e) {
			// preferences unavailable, crash loop detection is skipped
		}
		try {
			// An early return still runs the finally block, so loop detection and the process kill
			// also happen for repeat calls.
			if (mCrashing) {
				return;
			}
			mCrashing = true;

			printAssert(throwable, "CRASH");
			flush();
		} catch (Throwable t) {
			try {
				Ln.e(t, "Unexpected error in MyExceptionHandler!");
			} catch (Throwable t2) {
				// this is beyond help...
			}
		} finally {
			try {
				long lastTimeCrashed = 0;
				try {
					if (pref != null) {
						lastTimeCrashed = pref.getLong(LAST_CRASH_TIME_MS_PREF, 0);
					}
					// Example: a stored time 1,000 ms ago gives a difference under 3,000, so this
					// is a loop. With no preferences the stored time is 0, and the difference is
					// far above 3,000.
					if (System.currentTimeMillis() - lastTimeCrashed < DELAY_BETWEEN_CRASHES_MS) {
						// there's a crash loop
						printAssert(throwable, "CRASHLOOP");
						flush();
						Initializer.getDefaultExceptionHandler().uncaughtException(thread, throwable);
						handledInDefaultHandler = true;
					}
				} catch (Exception e) {
					// to prevent break of the crash flow...
					L.e(e, "Unexpected error in uncuaght exception handler");
				}
				if (pref != null) {
					// commit() writes synchronously, so the crash time is stored before the
					// process is killed below.
					pref.edit().putLong(LAST_CRASH_TIME_MS_PREF, System.currentTimeMillis()).commit();
				}
			} finally {
				// When the default handler has already received the exception, it decides how the
				// process ends.
				if (!handledInDefaultHandler) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
	}

	/**
	 * Called for a first crash and again for a crash loop, each time after the crash text has been
	 * printed.
	 */
	private void flush() {
		mRemoteLogger.resetDumpDeferredDelay();
		mRemoteLogger.enableDeferredDump();
		mRemoteLogger.platformForceFlush();
		mRemoteLogger.dumpDeferred();
	}

	private void printAssert(Throwable throwable, String title) {
		Log.e(title, "UNHANDLED EXCEPTION", throwable);
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		String message = AndroidUtils.usFormat("%s - UNCAUGHT EXCEPTION message = %s, stacktrace = %s", title, throwable.getMessage(), stacktrace);
		// Passing Log.ASSERT through the injected printer sends the crash text along the same path
		// as ordinary log lines, alongside the direct Log.e above.
		mPrint.println(Log.ASSERT, message); // Create LogCat assert
	}
}
