/*
 * Static helpers that read device facts through a Context: the subscriber ID, the Android ID, the
 * language, connectivity and this app's permissions, plus US-locale formatting. hasPermission
 * guards the subscriber lookup. Each lookup turns a missing service or a refusal into null or
 * false rather than an exception.
 */
package com.dalrodex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class AndroidUtils {

	/**
	 * Formats with Locale.US, so numbers look the same on every device.
	 */
	public static String usFormat(String format, Object... args) {
		return String.format(Locale.US, format, args);
	}

	/**
	 * @return the IMSI, or null without READ_PHONE_STATE or when the platform refuses it
	 */
	public static String getSubscriberId(Context context) {
		// Checked for this app's own package before TelephonyManager is asked, so a missing
		// permission returns null without calling the service.
		if (!hasPermission(context, context.getPackageName(), Manifest.permission.READ_PHONE_STATE)) {
			return null;
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm == null ? null : tm.getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getLanguageCode() {
		// Only the language part of the default locale, for example "en" for English in the US,
		// without any country.
		return Locale.getDefault().getLanguage();
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No ConnectivityManager and no active network both count as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean hasPermission(Context context, String packageName, String permission) {
		return context.getPackageManager().checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED;
	}
}
