/*
 * Subclasses supply storage, scheduling, transport and system logging through the abstract
 * platform methods, and this class decides when each one runs. An entry goes from log into the
 * active log. Reaching the dump size asks once for a deferred dump, and the subclass schedules it.
 * dumpNow renames the active log to the shippable log and hands it to platformSendShippableLog.
 * upload later transfers that file and deletes it only after success. The deferred-dump flag and
 * delay are state shared between these calls and the platform's alarm handling.
 */
package com.norrolio.logger;

import java.io.IOException;

/**
 * The remote logger's rules, apart from any platform: log entries go to an active log, which a
 * dump turns into the shippable log that is then uploaded. The platform* hooks do the platform's
 * part. log, dumpNow and upload share one lock, since a dump renames the active log.
 */
public abstract class PlatformRemoteLogger {

	/**
	 * One minute is the starting deferred-dump delay. Each penalty doubles it, up to the one-hour
	 * cap on the next line.
	 */
	private static final long DEFAULT_DEFERRED_DUMP_DELAY_MS = 60 * 1000L;
	private static final long MAX_DEFERRED_DUMP_DELAY_MS = 60 * 60 * 1000L;

	/**
	 * Log-type codes passed to platformLogFileExists and platformLogFileHasData to pick the file
	 * being asked about.
	 */
	private static final int ACTIVE_LOG = 0;
	private static final int SHIPPABLE_LOG = 1;

	/**
	 * Used as the tag whenever log receives a null tag.
	 */
	protected static String TAG = "RemoteLogger";

	/**
	 * 0 not activated, 1 activated.
	 */
	protected int mState = 0;
	/**
	 * Once log has written an entry and the active log has reached this many bytes, it asks for a
	 * deferred dump.
	 */
	protected int mDumpSizeThresholdBytes;
	protected int mDumpTimeThresholdMs;
	/**
	 * When the active log has reached this length, new entries are dropped until a dump empties
	 * it.
	 */
	protected int mFileSizeLimitBytes;
	/**
	 * Messages longer than this many characters are cut before the tag is added.
	 */
	protected int mLogEntrySizeLimitBytes;
	/**
	 * The tests show the deferred alarm firing this many ms after dumpDeferred. The penalize and
	 * reset methods below change it.
	 */
	protected long mDeferredDumpDelayMs = DEFAULT_DEFERRED_DUMP_DELAY_MS;
	/**
	 * Stays -1 until setNetworkTime stores a value.
	 */
	protected int mNetworkTime = -1;

	/**
	 * True while a deferred dump may still be scheduled. dumpDeferred clears it, so at most one
	 * request reaches the platform until enableDeferredDump sets it again.
	 */
	private boolean mDeferredDumpEnabled = true;

	public synchronized void log(int level, String tag, String message, boolean systemLog) {
		if (tag == null) {
			tag = TAG;
		}
		// The system log runs before the activation check, so it still prints when nothing is
		// stored.
		if (systemLog) {
			platformSystemLog(level, tag, message);
		}
		// Before activation nothing is stored, and the finally block below does not run for this
		// return.
		if (mState == 0) {
			return;
		}
		try {
			// Counts characters, not encoded bytes. With a limit of 4096, a 4106-character message
			// keeps its first 4096. The tag and ": " are added afterwards, so the stored text can
			// exceed the limit by their length.
			if (message.length() > mLogEntrySizeLimitBytes) {
				message = message.substring(0, mLogEntrySizeLimitBytes);
			}
			if (!platformActiveLogAvailable()) {
				// Makes one attempt to recreate a missing active log. The check below decides
				// whether that attempt worked.
				createActiveLogFileIfMissing();
			}
			if (!platformActiveLogAvailable()) {
				platformSystemLogError("log() - no active log, entry dropped");
				// The entry is dropped rather than thrown, so logging never fails its caller for
				// lack of a file.
				return;
			}
			// Checked before writing, so a file just under the limit still takes one more entry.
			// Once the limit is reached, entries are dropped until a dump empties the file.
			if (platformActiveLogGetLength() >= mFileSizeLimitBytes) {
				platformSystemLogError("log() - active log is at its size limit, entry dropped");
				return;
			}
			// One JSON object per line, so the file can be read back line by line.
			platformWriteToActiveLog(platformBuildLogMessageJson(level, tag + ": " + message) + "\n");

			if (platformActiveLogGetLength() >= mDumpSizeThresholdBytes) {
				// This nested synchronized call re-enters the lock this thread already holds.
				// Further calls do nothing until the deferred dump has been re-enabled.
				dumpDeferred();
			}
		} catch (IOException e) {
			// A failed write loses this entry only. The exception is reported to the system log
			// and not rethrown.
			platformSystemLogError("log() - write failed: " + e.getMessage());
		} finally {
			// Runs for every entry that got past the activation check, including dropped ones, and
			// receives the truncated text when the message was cut.
			platformReleaseStringIfNotInConstPool(message);
		}
	}

	/**
	 * Turns the active log into the shippable log and sends it on.
	 * 
	 * @return false without a connection or without data, else whether sending started
	 */
	public synchronized boolean dumpNow() {
		// Checked first, so without a connection nothing is renamed and the active log keeps
		// growing.
		if (!platformHasConnection()) {
			platformSystemLogDebug("dumpNow() - no connection");
			return false;
		}
		// Flushing before the data check makes buffered entries count as data and go into the
		// shippable log.
		platformForceFlush();
		if (!platformLogFileExists(ACTIVE_LOG) || !platformLogFileHasData(ACTIVE_LOG)) {
			platformSystemLogDebug("dumpNow() - no data to dump");
			return false;
		}
		// A shippable log that was not uploaded yet is kept aside rather than overwritten.
		if (platformLogFileExists(SHIPPABLE_LOG) && platformLogFileHasData(SHIPPABLE_LOG)) {
			if (!platformBackupAndDeleteShippableLog()) {
				// When the backup fails, the old shippable log is deleted instead, so the rename
				// below does not collide with an existing file.
				platformDeleteShippableLog();
			}
		}
		if (!platformChangeActiveLogToShippable()) {
			platformSystemLogError("dumpNow() - unable to make the active log shippable");
			// The active log stays in place, so its entries wait for the next dump.
			return false;
		}
		// Makes a fresh active log right away so the next log call has a file to write to.
		createActiveLogFileIfMissing();
		return platformSendShippableLog();
	}

	/**
	 * Uploads the shippable log and deletes it once the upload succeeded.
	 */
	public synchronized boolean upload() {
		if (!platformLogFileExists(SHIPPABLE_LOG) || !platformLogFileHasData(SHIPPABLE_LOG)) {
			platformSystemLogDebug("upload() - no shippable log");
			return false;
		}
		// On failure the shippable log is kept, so a later upload can try again.
		if (!platformUploadShippableLog()) {
			platformSystemLogError("upload() - upload failed, shippable log kept");
			return false;
		}
		// Deleted only after a successful upload, so no data is lost on a failed attempt.
		platformDeleteShippableLog();
		return true;
	}

	/**
	 * Schedules one deferred dump; later calls do nothing until enableDeferredDump.
	 */
	public synchronized void dumpDeferred() {
		if (mDeferredDumpEnabled) {
			mDeferredDumpEnabled = false;
			platformDumpDeferred();
		}
	}

	public synchronized void enableDeferredDump() {
		mDeferredDumpEnabled = true;
	}

	public synchronized void penalizeDumpDeferredDelay(String reason) {
		// Starting from 60000 ms the delay goes 120000, 240000, 480000, 960000, 1920000, and then
		// 3840000 is capped to 3600000 at the sixth penalty.
		mDeferredDumpDelayMs = Math.min(mDeferredDumpDelayMs * 2, MAX_DEFERRED_DUMP_DELAY_MS);
		platformSystemLogDebug(reason + " - deferred dump delay is now " + mDeferredDumpDelayMs + " ms");
	}

	public synchronized void resetDumpDeferredDelay() {
		// Returns to one minute however many penalties came before.
		mDeferredDumpDelayMs = DEFAULT_DEFERRED_DUMP_DELAY_MS;
	}

	protected void scheduleRepeatingDump() {
		platformScheduleRepeatingDump();
	}

	public void setNetworkTime(int networkTime) {
		// AndroidRemoteLoggerTest shows this value stored as the string "42" under NETTIME in each
		// entry's PSAUX object.
		mNetworkTime = networkTime;
	}

	public void sendOutsideEvent(String data) {
		// Passes the data through unchanged to whatever logger the subclass returns.
		getOutsideRemoteLogger().sendEvent(data);
	}

	/**
	 * Public because readers of the active log, such as the tests, flush before reading the file.
	 */
	public abstract void platformForceFlush();

	protected abstract void createActiveLogFileIfMissing();

	protected abstract void platformDeleteShippableLog();

	protected abstract boolean platformChangeActiveLogToShippable();

	protected abstract boolean platformBackupAndDeleteShippableLog();

	/**
	 * logType is ACTIVE_LOG or SHIPPABLE_LOG.
	 */
	protected abstract boolean platformLogFileExists(int logType);

	protected abstract boolean platformLogFileHasData(int logType);

	protected abstract boolean platformActiveLogAvailable();

	/**
	 * Throws IOException, which log catches and reports.
	 */
	protected abstract void platformWriteToActiveLog(String dataToWrite) throws IOException;

	protected abstract long platformActiveLogGetLength();

	/**
	 * Called at most once for each enableDeferredDump, because dumpDeferred clears its flag first.
	 */
	protected abstract void platformDumpDeferred();

	protected abstract void platformScheduleRepeatingDump();

	/**
	 * Its result is what dumpNow returns. In the tests this starts LoggingService rather than
	 * transferring the file itself.
	 */
	protected abstract boolean platformSendShippableLog();

	/**
	 * Must return true only when the transfer succeeded, since upload deletes the file on true.
	 */
	protected abstract boolean platformUploadShippableLog();

	protected abstract boolean platformHasConnection();

	protected abstract String platformBuildLogMessageJson(int logLevel, String message);

	protected abstract void platformSystemLogDebug(String message);

	protected abstract void platformSystemLogError(String message);

	protected abstract void platformSystemLog(int logLevel, String tag, String message);

	public abstract void setGameAuxVars(String varsJson);

	protected abstract void platformReleaseStringIfNotInConstPool(String message);

	public abstract void setGameSessionId(String sessionId);

	public abstract void setNetSessionId(String sessionId);

	public abstract void internalSetLevelSessionId(String sessionId);

	protected abstract IOutsideRemoteLogger getOutsideRemoteLogger();
}
