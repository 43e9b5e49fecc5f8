/*
 * Android side of a remote logger: the base PlatformRemoteLogger calls the platform* hooks, and
 * this class answers them with files, alarms, a service and JSON. activate must run once first; it
 * stores the thresholds and device identifiers, opens the active log in append mode and builds the
 * Google Analytics logger. Entries go through a buffered writer into the active log file, which is
 * renamed to a shippable file. platformSendShippableLog starts LoggingService, and
 * platformUploadShippableLog hands the shippable file to the supplied ISyncLogUploader.
 * AlarmManager broadcasts trigger deferred and periodic dumps.
 */
package norrolio.common.logger;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.norrolio.logger.IOutsideRemoteLogger;
import com.norrolio.logger.PlatformRemoteLogger;
import com.dalrodex.analytics.AdvertiserIdGetter;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import norrolio.common.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidRemoteLogger extends PlatformRemoteLogger {

	/**
	 * Created eagerly; its files, context and identifiers stay null until activate runs.
	 */
	private static AndroidRemoteLogger sInstance = new AndroidRemoteLogger();
	public static AndroidRemoteLogger getInstance() {
		return sInstance;
	}	


	private static final int DEFAULT_BUFFER_SIZE = 2048;

    public static final String LOG_FILE_NAME = "log.txt";
	private static final String SHIPPABLE_LOG_FILENAME = "shippableLog.txt";
	
	/**
	 * Public and static, set by activate, so it is null before activation.
	 */
	public static String mLogFileName;
	private static String mShippableLogFileName;
	
	private BufferedWriter mWriter;
	private File mShippableLogFile;
	private File mActiveLogFile;
	private Application mContext;
	private ISyncLogUploader mSyncUploader;
	
	private String mImsi;
	private String mAndroidId;
	private String mCampaignId;
	private String mPubkitVersion;
	private String mAppVersion;
	private String mPackageKey;
	private String mPhoneModel;
	private String mAndroidVersion;
	private String mLanguage;
    private String mLevelSessionId;
    private String mNetSessionId;
    private String mGameSessionId;

    /**
     * The flag below is set once and never cleared, so this executor receives at most one
     * advertising-ID lookup; volatile makes the flag visible across threads.
     */
    private Executor mAdvertiserIdsRetrievalExecutor = Executors.newSingleThreadExecutor();
    private volatile boolean mAdvertiserIdsRetrievalExecutorRunning = false;
    private String mGameAuxVars;
    private String mClientToken;

    private static final String DEFAULT_ADVERTISER_ID = "N/A";

    /**
     * Replaced from the executor thread; entries built before the lookup finishes carry the
     * placeholder.
     */
    private String mAdvertiserId = DEFAULT_ADVERTISER_ID;

    private IOutsideRemoteLogger mGALogger;

    /**
	 * Translate android log level to generic log level
	 * (0 verbose, 1 debug, 2 info, 3 warn, 4 error, 5 assert)
	 */
	public static int fromAndroidLogLevel(int logLevel) {
		// Example: Log.WARN maps to 3; unknown values fall back to 5, the assert level.
		switch (logLevel) {
			case Log.INFO: return 2;
			case Log.DEBUG: return 1;
			case Log.VERBOSE: return 0;
			case Log.WARN: return 3;
			case Log.ERROR: return 4;
			case Log.ASSERT: return 5;
			default: return 5;
		}
	}

	/**
	 * Translate generic remote logger log level to android log level
	 */
	public static int toAndroidLogLevel(int logLevel) {
		// Inverse of fromAndroidLogLevel; any value outside 0 to 5 becomes Log.ASSERT.
		switch (logLevel) {
			case 2: return Log.INFO;
			case 1: return Log.DEBUG;
			case 0: return Log.VERBOSE;
			case 3: return Log.WARN;
			case 4: return Log.ERROR;
			case 5: return Log.ASSERT;
			default: return Log.ASSERT;
		}
	}

	public synchronized void activate(Application context, String campaignId, String pubkitVersion,
			String packageKey, int dumpSizeThresholdBytes, int dumpTimeThresholdMs, int fileSizeLimitBytes,
			int logEntrySizeLimitBytes, ISyncLogUploader uploader) {
		//If already been activated, just return
		if (mState != 0) {
			return;
		}
		
		// Arguments are validated only on the first call, after the state check above.
		if (context == null)
			throw new IllegalArgumentException("context must not be null!");

		if (campaignId == null)
			throw new IllegalArgumentException("campaignId must not be null!");
	
		if (uploader == null)
			throw new IllegalArgumentException("uploader must not be null!");

		mLogFileName = LOG_FILE_NAME;
		mShippableLogFileName = SHIPPABLE_LOG_FILENAME;
		mContext = context;
		mCampaignId = campaignId;
		mPubkitVersion = pubkitVersion;
		mDumpSizeThresholdBytes = dumpSizeThresholdBytes;
		mDumpTimeThresholdMs = dumpTimeThresholdMs;
		mFileSizeLimitBytes = fileSizeLimitBytes;
		mLogEntrySizeLimitBytes = logEntrySizeLimitBytes;
		mSyncUploader = uploader;
		// The state is set before the rest of setup, so if a later step throws, activate will not
		// run again.
		mState = 1;

		// Appends the package name to the base class's TAG, giving each app its own tag.
		TAG += "_" + mContext.getPackageName();
			
		//if dumpTimeEnabled set the repeating alarm
		if (dumpTimeThresholdMs != -1)
			scheduleRepeatingDump();
				
		mImsi = AndroidUtils.getSubscriberId(context); 
		// A null IMSI or Android ID becomes an empty string, because JSONObject drops keys put
		// with null and these fields must stay present.
		if (mImsi == null) {
			L.e("IMSI is null!");
			mImsi = "";
		}
		
		mAndroidId = AndroidUtils.getAndroidId(mContext);
		if (mAndroidId == null) {
		    L.e("ANROID_ID is null!");
		    mAndroidId = "";
		}
				
		mLanguage = AndroidUtils.getLanguageCode();
		// An empty language code is replaced by "Unknown"; a null code would throw here.
		if(mLanguage.equals("")) {
			L.e("LANGUAGE CODE is empty!");
			mLanguage = "Unknown";
		}
		
		L.d("Log is active! campaignId = %s, dumpSizeThreshold: (%d bytes) dumpTimeThrsehold (%d seconds) fileSizeLimit (%d bytes) logEntryLimit (%d bytes)", 
				campaignId, 
				dumpSizeThresholdBytes, 
				dumpTimeThresholdMs / 1000, 
				fileSizeLimitBytes, 
				logEntrySizeLimitBytes
				);
		 
		// Opens the active log and its writer before any entry can be written; the shippable log
		// is only a File handle here and may not exist yet.
		createActiveLogFileIfMissing();
		mShippableLogFile = FileUtils.getFile(mContext, mShippableLogFileName, false);
		
		//Get app's current version
		PackageManager pm = mContext.getPackageManager();
		PackageInfo pi;
		try {
		    pi = pm.getPackageInfo(mContext.getPackageName(), 0);
		    if (pi != null)
		        mAppVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			L.e("Error getting package info!", e.getMessage());
		}
		
		mPackageKey = packageKey;
		mPhoneModel = Build.MODEL;
		mAndroidVersion = Build.VERSION.RELEASE;

            // Built last; getOutsideRemoteLogger throws until it exists.
            mGALogger = new GARemoteLogger(context);
	}

	@Override
	public void platformForceFlush() {
		if (mWriter != null) {
			try {
				mWriter.flush();
			} catch (IOException e) {
				L.e(e,"Unable to flush writer");
			}
		}
	}
	
	@Override
	protected void createActiveLogFileIfMissing() {
		File file = FileUtils.getFile(mContext,mLogFileName,false);
		
        // Closing the old writer flushes its buffered text and frees the handle before a new one
        // is opened; if opening fails, mWriter stays null, which platformActiveLogAvailable
        // reports.
        if (mWriter != null) {
        	try {
				mWriter.close();
			} catch (IOException e) {
				L.e("Unable to close writer. %s",e.getMessage());
			}
			mWriter = null;
        }
        
		try	{
			if (file != null) {
				// If the file doesn't exists, create it
				if (!file.exists()) {
					L.d("Creating new log file %s", mLogFileName);
					file.createNewFile();
				}

				// BufferedWriter for performance, true to set append to file flag
				mWriter =new BufferedWriter(new FileWriter(file, true), DEFAULT_BUFFER_SIZE);
			}
		} catch (IOException e) {
			L.e("Failure to create log file! %s" , e.getMessage());
		}	
		// Set even when opening failed, so a file may be recorded without a writer.
		mActiveLogFile = file;
	}
	
	@Override
	protected void platformDeleteShippableLog() {
		mShippableLogFile.delete();
	}

	@Override
	protected boolean platformChangeActiveLogToShippable() {
		// File.renameTo reports failure by returning false rather than by throwing.
		return mActiveLogFile.renameTo(mShippableLogFile);
	}

	@Override
	protected boolean platformBackupAndDeleteShippableLog() {
		// Example: at 1234567890123 ms the backup is named 1234567890123_shippableLog.txt, so
		// backups do not overwrite one another.
		String newShippableLogFileName = System.currentTimeMillis() + "_" + mShippableLogFileName;
		return mShippableLogFile.renameTo(FileUtils.getFile(mContext, newShippableLogFileName, false));
	}

	@Override
	protected boolean platformLogFileExists(int logType) {
		// 0 = active log, 1 = shippable log
		if (logType == 0) {
			// Only checks that the File handle has been set, not that the file exists on disk.
			return mActiveLogFile != null;
		} else if (logType == 1) {
			return mShippableLogFile != null;
		} else {
			return false;
		}
	}

	@Override
	protected boolean platformLogFileHasData(int logType) {
		if (logType == 0) {
			// File.length returns 0 for a missing file, so a missing log counts as having no data.
			return mActiveLogFile.length() > 0;
		} else if (logType == 1) {
			return mShippableLogFile.length() > 0;
		} else {
			return false;
		}
	}
	
	@Override
	protected boolean platformActiveLogAvailable() {
		return mWriter != null && mActiveLogFile != null;
	}

	@Override
	protected void platformWriteToActiveLog(String dataToWrite) throws IOException {
		// Text stays in the 2048-character buffer until it fills or platformForceFlush runs.
		mWriter.write(dataToWrite);
	}

	@Override
	protected long platformActiveLogGetLength() {
		// The length on disk does not include text still in the writer's buffer.
		return mActiveLogFile.length();
	}
	
	@Override
	protected void platformDumpDeferred() {
		PendingIntent pi = getDeferredDumpPendingIntent();
		AlarmManager mgr =(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// A single wake-up alarm mDeferredDumpDelayMs from now; because the intent uses
		// FLAG_CANCEL_CURRENT, a new request replaces a deferred dump that is still pending.
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + mDeferredDumpDelayMs, pi);
	}
	
	@Override
	protected void platformScheduleRepeatingDump() {
		PendingIntent pi = getRepeatingScheduledDumpPendingIntent();
		AlarmManager mgr =(AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		// The first dump fires 60000 ms (one minute) after scheduling, then every
		// mDumpTimeThresholdMs; elapsed-realtime timing ignores wall-clock changes.
		mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000L, mDumpTimeThresholdMs, pi);
	}

	@Override
	protected boolean platformSendShippableLog() {
		Intent intent = new Intent(LoggingService.LOGGER_SERVICE_ACTION);
		// The explicit package limits the start to this app's own service; startService returns
		// null when no service matched, which is reported as false.
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(LoggingService.LOG_FILE_NAME_BUNDLED_EXTRA_KEY, mShippableLogFileName);
        return mContext.startService(intent) != null;
	}

	@Override
	protected boolean platformUploadShippableLog() {
		// Runs the upload synchronously on the caller's thread and returns the uploader's result.
		return mSyncUploader.upload(mShippableLogFile);
	}

	@Override
	protected boolean platformHasConnection() {
		return AndroidUtils.isConnected(mContext);
	}

	@Override
	protected String platformBuildLogMessageJson(int logLevel, String message) {

		JSONObject messageJson = new JSONObject();

		try {
		    messageJson.put("MS", message);
		    messageJson.put("LL", logLevelToString(logLevel));
		    messageJson.put("TS", System.currentTimeMillis());
		    messageJson.put("IM", mImsi);
		    messageJson.put("CI", mCampaignId);
		    messageJson.put("PM", mPhoneModel);
		    messageJson.put("AV", mAppVersion);
		    messageJson.put("PK", mPackageKey);
		    messageJson.put("OV", mAndroidVersion);
		    messageJson.put("AI", mAndroidId);
		    messageJson.put("CV", mPubkitVersion);
		    messageJson.put("LA", mLanguage);
		    messageJson.put("AD", mAdvertiserId);

            // The first entry built while the ID is still the placeholder queues the lookup; this
            // entry and any built before the lookup finishes keep "N/A".
            if(!mAdvertiserIdsRetrievalExecutorRunning && DEFAULT_ADVERTISER_ID.equals(mAdvertiserId)) {
                mAdvertiserIdsRetrievalExecutorRunning = true;
                mAdvertiserIdsRetrievalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        mAdvertiserId = AdvertiserIdGetter.getAdvertiserId(mContext);
                    }
                });
            }

            // The session fields go into a nested PSAUX object only when at least one is set; a
            // negative mNetworkTime, from the base class, is left out.
            JSONObject psaux = new JSONObject();
            if(mLevelSessionId != null) {
                psaux.put("LVSID",mLevelSessionId);
            }
            if(mNetSessionId != null) {
                psaux.put("NETSID",mNetSessionId);
            }
            if(mGameSessionId != null) {
                psaux.put("GMSID",mGameSessionId);
            }
            if(mNetworkTime >= 0) {
                psaux.put("NETTIME",Integer.toString(mNetworkTime));
            }

            if(psaux.keys().hasNext()) {
                messageJson.put("PSAUX",psaux);
            }

            if(mGameAuxVars != null) {
                messageJson.put("GMAUX", mGameAuxVars);
            }

            if(mClientToken != null) {
                messageJson.put("CT", mClientToken);
            }
		} catch (JSONException e) {
			L.e(e,"buildLogMessageJson() Json exception!");
		}
		
		return messageJson.toString().replace("\\/", "/");//JSONObject escapes forward slashes, unescape them
	}

	@Override
	protected void platformSystemLogDebug(String message) {
		L.d(message);
	}

	@Override
	protected void platformSystemLogError(String message) {
		L.e(message);
	}
	@Override
	protected void platformSystemLog(int logLevel, String tag, String message) {
		Log.println(toAndroidLogLevel(logLevel), tag, message);
	}

	/**
	 * Returns a one-shot PendingIntent that fires a deferred dump
	 */
	private PendingIntent getDeferredDumpPendingIntent() {
		Intent i = new Intent(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP);
		i.setPackage(mContext.getPackageName());
		// With request code 0 and FLAG_CANCEL_CURRENT, each call cancels the earlier deferred
		// intent, so only the newest deferred alarm can fire.
		return PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
	}
	
	/**
	 * Returns a PendingIntent that fires a scheduled-dump
	 */
	private PendingIntent getRepeatingScheduledDumpPendingIntent() {
		Intent i = new Intent(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_REPEATING_DUMP);
		i.setPackage(mContext.getPackageName());
		// Its different action keeps it apart from the deferred intent despite the shared request
		// code 0; FLAG_UPDATE_CURRENT reuses an existing one.
		return PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Log level enumeration to string
	 */
	private String logLevelToString(int logLevel) {
		// Uses the same 0 to 5 scale as toAndroidLogLevel; unknown levels print as ASSERT.
		switch (logLevel) {
			case 5: return "ASSERT";
			case 1: return "DEBUG";
			case 4: return "ERROR";
			case 2: return "INFO";
			case 0: return "VERBOSE";
			case 3: return "WARN";
			default: return "ASSERT";
		}
	}

	@Override
	public void setGameAuxVars(String varsJson)
	{
		mGameAuxVars = varsJson;
	}

	@Override
	protected void platformReleaseStringIfNotInConstPool(String message) {
		//not needed
	}

	@Override
	public void setGameSessionId(String sessionId) {
		mGameSessionId = sessionId;
	}

    @Override
    public void setNetSessionId(String sessionId) {
        mNetSessionId = sessionId;
    }

    @Override
	public void internalSetLevelSessionId(String sessionId)
	{
		mLevelSessionId = sessionId;
	}

    @Override
    protected IOutsideRemoteLogger getOutsideRemoteLogger() {
        // Throws until activate has built the Google Analytics logger.
        if(mGALogger == null) {
            throw new NullPointerException("First of all you should activate!");
        }
        return mGALogger;
    }



}
