/*
 * Wraps a PowerManager wake lock and, while the static enableMonitoring flag is on, records how
 * long it was held. acquire stamps the start time, and release adds the elapsed time to a total
 * for this name and to a total for all locks, both kept in shared preferences named by TAG. Every
 * public method is synchronized on the instance and does nothing, or reports not held, when no
 * PowerManager was available.
 */
package norrolio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.dalrodex.utils.AndroidUtils;

public class MonitoredWakeLock {

	private static final String TAG = "MonitoredPartialWakeLock";
	
	private static final String PREF_TOTAL_TIME_ALL_HELD = "totalTimeAllHeld";
		
	/**
	 * Shared by every instance and read separately at each acquire and each release.
	 */
	public static boolean enableMonitoring = false;

	private Context mContext;
	private PowerManager.WakeLock mWakeLock;
	private String mName;
	/**
	 * Wall-clock start of the current hold, stamped only while monitoring is on.
	 */
	private long mTimeAcquiredMs = 0;
	
	public MonitoredWakeLock(Context context, String name) {
		this(context, name, PowerManager.PARTIAL_WAKE_LOCK);
	}

	public MonitoredWakeLock(Context context, String name, int levelAndFlags) {
		mName = name;
		mContext = context;
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		if (powerManager != null)
			mWakeLock = powerManager.newWakeLock(levelAndFlags, mName);
	}

	public synchronized void acquire() {
		if (mWakeLock != null) {
			// A second acquire is only logged, not blocked; with reference counting on, the lock
			// then needs one more release.
			if (mWakeLock.isHeld())
				Log.e(TAG, AndroidUtils.usFormat("WakeLock %s acquired AGAIN", mName));
			
			mWakeLock.acquire();
			
			if (enableMonitoring)
				outputAcquireStats();
		}
	}
	
	private void outputAcquireStats() {
		mTimeAcquiredMs = System.currentTimeMillis();
		Log.d(TAG, AndroidUtils.usFormat("WakeLock %s acquired", mName));
	}

	public synchronized void release() {
		// Checking isHeld avoids releasing a lock that is not held, which the platform rejects
		// with an exception.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			if (enableMonitoring)
				outputReleaseStats();
			mWakeLock.release();
		}
	}
	
	private void outputReleaseStats() {
		SharedPreferences sharedPrefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		long totalTimeHeldMs = sharedPrefs.getLong(mName, 0);
		long totalTimeAllWakeLocksHeldMs;
		SharedPreferences.Editor editor = sharedPrefs.edit();

		// Example: acquired at 10,000 ms and released at 12,500 ms gives 2,500 ms, which is added
		// to the total stored under mName.
		long deltaHeldMs = System.currentTimeMillis() - mTimeAcquiredMs;
		
		totalTimeHeldMs += deltaHeldMs; 
		editor.putLong(mName, totalTimeHeldMs);
		
		// The class lock serializes updates to the all-locks total across instances, because the
		// synchronized methods only lock their own instance.
		synchronized (MonitoredWakeLock.class) {
			totalTimeAllWakeLocksHeldMs = sharedPrefs.getLong(PREF_TOTAL_TIME_ALL_HELD, 0) + deltaHeldMs;
			editor.putLong(PREF_TOTAL_TIME_ALL_HELD, totalTimeAllWakeLocksHeldMs);
			editor.commit();
		}
		
		Log.d(TAG, AndroidUtils.usFormat("WakeLock %s held for: %d sec (Total time held: %d sec, All time held: %d sec)", 
				mName, deltaHeldMs / 1000, totalTimeHeldMs / 1000, totalTimeAllWakeLocksHeldMs / 1000));
	}

	public synchronized void setReferenceCounted(boolean value) {
		if (mWakeLock != null) {
			mWakeLock.setReferenceCounted(value);
		}
	}

	public synchronized boolean isHeld() {
		if (mWakeLock != null) {
			return mWakeLock.isHeld();
		}
		return false;
	}


}
