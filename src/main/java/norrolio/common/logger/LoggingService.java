package norrolio.common.logger;

import android.app.IntentService;
import android.content.Intent;

import com.dalrodex.utils.L;

import norrolio.common.MonitoredWakeLock;

/**
 * Logging service intent service class. starting this intent service starts log shipping
 * @see AndroidRemoteLogger
 * 
 */
public class LoggingService extends IntentService {
	
	private static final String WORKER_THREAD_NAME = "LoggingServiceWorkerThread"; 

	public static final String LOG_FILE_NAME_BUNDLED_EXTRA_KEY = "shippable.log.filename"; 

	public static final String WAKELOCK_NAME = "norrolio.common.logger.LoggingService.WakeLock";
	public static final String LOGGER_SERVICE_ACTION = "com.norrolio.gameconsole.logger.START_LOGGER_SERVICE";
	
	private MonitoredWakeLock mWakeLock = null;
	
    @Override
    public void onStart(Intent intent, int startId) {
    	// One lock per service, acquired on each start. It keeps the CPU awake until onHandleIntent
    	// has finished an upload.
    	if (mWakeLock == null)
    		mWakeLock = new MonitoredWakeLock(this, WAKELOCK_NAME);
    	//Not reference counted, so a single release frees the lock however often it was acquired
    	mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();
        // The lock is acquired before super.onStart queues the intent, so it is already held when
        // the worker thread starts.
        super.onStart(intent, startId);
    }
	
	public LoggingService() {
		super(WORKER_THREAD_NAME);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			L.d("LoggingService - Starting.");
			
			//Starts the upload of the shippable log
			AndroidRemoteLogger.getInstance().upload();
			
		} finally {
			// Released in finally, so an exception thrown during upload does not leave the device
			// held awake.
			mWakeLock.release();
		}
	}
}
