/*
 * Stand-in for the Google Analytics SDK's ExceptionReporter, which no registry here serves: it
 * sends an exception hit, then hands the crash on to the handler it wraps.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

	private final Tracker mTracker;
	private final Thread.UncaughtExceptionHandler mOriginalHandler;

	/**
	 * The context is ignored in this stub; the SDK's reporter uses it.
	 */
	public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
		mTracker = tracker;
		mOriginalHandler = originalHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("&t", "exception");
		hit.put("&exd", throwable.getClass().getName() + " (@" + thread.getName() + ")");
		hit.put("&exf", "1");
		mTracker.send(hit);
		if (mOriginalHandler != null) {
			mOriginalHandler.uncaughtException(thread, throwable);
		}
	}
}
