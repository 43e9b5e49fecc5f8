/*
 * Formats a message with the US locale and passes it, with an Android priority, to the current
 * Print. By default that Print writes to LogCat, tagged with the calling file and line and
 * prefixed with the thread name. setPrint swaps the static Print for every later call, so output
 * can be redirected without changing any caller.
 */
package norrolio.common.utils;

import android.util.Log;

import com.dalrodex.utils.AndroidUtils;

/**
 * Formatted logging through a replaceable Print; the program's start may put its own Print in
 * place.
 */
public class Ln {

	private static final String SCOPE = "Ln";

	/**
	 * LogCat output until setPrint replaces it.
	 */
	private static Print sPrint = new Print();

	public static void setPrint(Print print) {
		sPrint = print;
	}

	public static void v(String fmt, Object... args) {
		// Always formatted, even without arguments, unlike L, so a literal percent sign must be
		// written as %%.
		println(Log.VERBOSE, AndroidUtils.usFormat(fmt, args));
	}

	public static void e(Throwable t, String fmt, Object... args) {
		// The stack trace follows a newline, so one message carries both the text and the trace.
		println(Log.ERROR, AndroidUtils.usFormat(fmt, args) + '\n' + Log.getStackTraceString(t));
	}

	/**
	 * Every log method calls the Print through here, so the stack depth of the code that called
	 * Ln is the same for all of them (see Print.getScope).
	 */
	private static void println(int priority, String msg) {
		sPrint.println(priority, msg);
	}

	/**
	 * Prints to LogCat.
	 */
	public static class Print {

		public int println(int priority, String msg) {
			// Returns Log.println's result. The tag looks like "Ln/Foo.java:42".
			return Log.println(priority, getScope(5), processMessage(msg));
		}

		/**
		 * Prefixes the current thread's name.
		 */
		protected String processMessage(String msg) {
			return Thread.currentThread().getName() + ": " + msg;
		}

		/**
		 * Depth 0 gives Ln's scope; a larger depth adds the file and line of that frame of
		 * Thread.getStackTrace, so 5 inside println names the code that called Ln.
		 */
		protected static String getScope(int depth) {
			StackTraceElement[] trace = Thread.currentThread().getStackTrace();
			// A depth past the end of the stack also gives the bare scope instead of an index
			// error.
			if (depth == 0 || depth >= trace.length) {
				return SCOPE;
			}
			return SCOPE + "/" + trace[depth].getFileName() + ":" + trace[depth].getLineNumber();
		}
	}
}
