/*
 * Sends Ln output to logcat in debug builds and passes it to the shared AndroidRemoteLogger for
 * storage. A per-thread flag map guards against reentry. When println is called again on a thread
 * that is already inside it, the nested message reaches logcat only and is not stored, so logging
 * done while storing cannot recurse.
 */
package norrolio.common.logger;

import android.util.Log;

import java.util.Hashtable;

import norrolio.common.Initializer;
import norrolio.common.utils.Ln;

public class PersistentPrint extends Ln.Print {

	/**
	 * Keyed by thread id; an entry exists only while that thread's outermost println call is
	 * running.
	 */
	Hashtable<Long, Boolean> mThreadLocks = new Hashtable<Long, Boolean>();
	private final Object mSyncObject = new Object();
	private final AndroidRemoteLogger mRemoteLogger;

	public PersistentPrint() {
		super();
		mRemoteLogger = AndroidRemoteLogger.getInstance();
	}

	@Override
	public int println(int priority, String msg) {
		long id = Thread.currentThread().getId();
		boolean isLogging;
		synchronized (mSyncObject) {
			// put returns the previous value, so a non-null result means this thread is already
			// inside println.
			isLogging = mThreadLocks.put(id, true) != null;
		}
		try {
			String procMsg = processMessage(msg);

			int result = 0;

			if (Initializer.isDebug()) {
				result = Log.println(priority, getScope(5), procMsg);
			}

			if (isLogging) {
				return result;
			}

			// Only DEBUG and above are stored.
			if (priority > Log.VERBOSE) {
				storeLogMessage(priority, getScope(0), procMsg);
			}

			return procMsg.length() * 2;

		} finally {
			synchronized (mSyncObject) {
				// Only the outermost call removes the entry, so the flag stays set for the rest of
				// that outer call.
				if (!isLogging)
					mThreadLocks.remove(id);
			}
		}
	}

	private void storeLogMessage(int priority, String tag, String message) {
		mRemoteLogger.log(AndroidRemoteLogger.fromAndroidLogLevel(priority), tag, message, false);
	}
}
