/*
 * Writes the library's debug and error messages to LogCat under one fixed tag. Each message is
 * formatted with the US locale only when arguments are given. isEnabled reports whether that tag
 * is loggable at DEBUG.
 */
package com.dalrodex.utils;

import android.util.Log;

/**
 * The library's own LogCat output. A message without arguments is printed as it is.
 */
public class L {

	private static final String TAG = "Dalrodex";

	public static boolean isEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void d(String fmt, Object... args) {
		Log.d(TAG, format(fmt, args));
	}

	public static void e(String fmt, Object... args) {
		Log.e(TAG, format(fmt, args));
	}

	public static void e(Throwable t, String fmt, Object... args) {
		Log.e(TAG, format(fmt, args), t);
	}

	/**
	 * Error with the current stack.
	 */
	public static void es(String fmt, Object... args) {
		// The new Throwable is never thrown. It only carries the stack at this call into the log
		// entry.
		Log.e(TAG, format(fmt, args), new Throwable());
	}

	private static String format(String fmt, Object... args) {
		// With no arguments the text skips String.format, so a literal percent sign stays as
		// written instead of being read as a format specifier.
		return args.length == 0 ? fmt : AndroidUtils.usFormat(fmt, args);
	}
}
