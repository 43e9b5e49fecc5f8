/*
 * Stand-in for the Google Analytics SDK's Tracker, which no registry here serves: it stamps each
 * hit with its tracking id and hands it to GoogleAnalytics.
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {

	private final GoogleAnalytics mAnalytics;
	private final String mTrackingId;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		mAnalytics = analytics;
		mTrackingId = trackingId;
	}

	/**
	 * Nothing is collected here, so this changes nothing.
	 */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	/**
	 * Activities are reported only through GoogleAnalytics.reportActivityStart and Stop here.
	 */
	public void enableAutoActivityTracking(boolean enabled) {
	}

	/**
	 * This stub adds only the tracking id; the SDK also adds a client id.
	 */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<String, String>(params);
		hit.put("&tid", mTrackingId);
		mAnalytics.dispatch(hit);
	}
}
