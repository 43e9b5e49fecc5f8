/*
 * Receives the market's install-referrer broadcast and hands its "referrer" extra to a new
 * ReferrerProvider, which keeps it so later readers get it. Broadcasts with any other action are
 * ignored.
 */
package com.dalrodex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stores the install referrer that the market broadcasts after an install, for ReferrerProvider.
 */
public class MarketReferrerReceiver extends BroadcastReceiver {

	public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
			new ReferrerProvider(context).setReferrer(intent.getStringExtra("referrer"));
		}
	}
}
