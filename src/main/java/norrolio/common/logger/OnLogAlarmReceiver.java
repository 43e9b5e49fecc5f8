/*
 * Handles the two log-shipping alarm broadcasts by asking the shared AndroidRemoteLogger to dump
 * stored logs at once. Both actions lead to the same dumpNow() attempt. Only the deferred action
 * does anything more: a failed dump penalizes the deferred delay, and afterwards deferred dumping
 * is enabled again whether or not the dump succeeded. Any other action is ignored.
 */
package norrolio.common.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.L;

public class OnLogAlarmReceiver extends BroadcastReceiver {

	public static final String ACTION_ALARM_START_FROM_REPEATING_DUMP = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_REPEATING";
	public static final String ACTION_ALARM_START_FROM_DEFERRED_DUMP = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED";

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (action.equals(ACTION_ALARM_START_FROM_REPEATING_DUMP) || action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP)) {
			AndroidRemoteLogger remoteLogger = AndroidRemoteLogger.getInstance();

			// The label is used only in the debug log line below.
			String source = action.equals(ACTION_ALARM_START_FROM_REPEATING_DUMP) ? "Repeating Dump" : "Deferred Dump";

			L.d("OnLogAlarmReceiver - Log alarm triggered - shipping logs, source: " + source);

			if (!remoteLogger.dumpNow()) {
				if (action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP)) {
					remoteLogger.penalizeDumpDeferredDelay("OnLogAlarmReceiver (invoked by deferredDump() alarm) - dumpNow()  failed.");
				}
			}

			if (action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP)) {
				remoteLogger.enableDeferredDump();
			}
		}
	}
}
