/*
 * Loads the Google Analytics settings once, on the first getInstance call, from a properties
 * resource in this class's package. Typed getters then parse each setting from the loaded
 * Properties, and every caller shares that one instance for the rest of the process.
 */
package com.dalrodex.playscapeapp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The Google Analytics settings, read once from dalrodex.properties beside this class.
 */
public class DalrodexConfig {

	private static final String SETTINGS_FILE = "dalrodex.properties";

	private static DalrodexConfig sInstance;

	private final Properties mSettings = new Properties();

	/**
	 * Synchronized so that two threads racing on first use still build only one instance and read
	 * the file only once.
	 */
	public static synchronized DalrodexConfig getInstance() {
		if (sInstance == null) {
			sInstance = new DalrodexConfig();
		}
		return sInstance;
	}

	private DalrodexConfig() {
		InputStream is = DalrodexConfig.class.getResourceAsStream(SETTINGS_FILE);
		try {
			mSettings.load(is);
			is.close();
		} catch (IOException e) {
			// A read error becomes an unchecked exception, so callers of getInstance get no
			// checked exception to declare or catch.
			throw new IllegalStateException("Unable to read " + SETTINGS_FILE, e);
		}
	}

	public String getGATrackingId() {
		return mSettings.getProperty("ga.trackingId");
	}

	public int getGADispatchPeriod() {
		// A missing key passes null to parseInt, which throws NumberFormatException. A non-numeric
		// value also throws.
		return Integer.parseInt(mSettings.getProperty("ga.dispatchPeriodSeconds"));
	}

	public boolean getGAAutoActivityTracking() {
		// Boolean.parseBoolean returns true only for "true" in any letter case, so a missing key
		// or any other text reads as false.
		return Boolean.parseBoolean(mSettings.getProperty("ga.autoActivityTracking"));
	}

	public boolean getGAReportUncaughtExceptions() {
		return Boolean.parseBoolean(mSettings.getProperty("ga.reportUncaughtExceptions"));
	}
}
