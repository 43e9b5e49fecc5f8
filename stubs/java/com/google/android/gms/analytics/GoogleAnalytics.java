/*
 * Stand-in for the Google Analytics SDK, which no registry here serves. Only the members that the
 * library calls: hits are maps, written to LogCat under the tag GAv4 instead of being sent, and
 * dropped in dry run.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class GoogleAnalytics {

	static final String TAG = "GAv4";

	private static GoogleAnalytics sInstance;

	private boolean mDryRun;
	private int mDispatchPeriodSeconds;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/**
	 * This stub only logs, whereas the SDK registers lifecycle callbacks that report activity
	 * starts and stops.
	 */
	public void enableAutoActivityReports(Application application) {
		Log.i(TAG, "auto activity reports for " + application.getPackageName());
	}

	/**
	 * The period is only stored here, unlike the SDK, which dispatches queued hits at this period.
	 */
	public void setLocalDispatchPeriod(int dispatchPeriodSeconds) {
		mDispatchPeriodSeconds = dispatchPeriodSeconds;
	}

	/**
	 * Hits are written as they are sent, so none wait here.
	 */
	public void dispatchLocalHits() {
		Log.i(TAG, "dispatch, period " + mDispatchPeriodSeconds + " s");
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(this, trackingId);
	}

	public void setDryRun(boolean dryRun) {
		mDryRun = dryRun;
	}

	public void reportActivityStart(Activity activity) {
		reportActivity("start", activity);
	}

	public void reportActivityStop(Activity activity) {
		reportActivity("stop", activity);
	}

	private void reportActivity(String what, Activity activity) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("&t", "activity");
		hit.put("&a", what);
		hit.put("&cd", activity.getClass().getName());
		dispatch(hit);
	}

	void dispatch(Map<String, String> hit) {
		if (!mDryRun) {
			Log.i(TAG, "hit " + hit);
		}
	}
}
