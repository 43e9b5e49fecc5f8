/*
 * Checks under Robolectric that the advertiser ID lookup reports "N/A" when Play Services are
 * absent. It also checks that an install-referrer broadcast is stored so that a fresh
 * ReferrerProvider reads it back.
 */
package com.dalrodex.analytics;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsIdsTest {

	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void theAdvertiserIdIsNotAvailableWithoutPlayServices() throws Exception {
		// A one-element array, because the anonymous thread can only capture an effectively final
		// local.
		final String[] id = new String[1];
		Thread lookup = new Thread() {
			@Override
			public void run() {
				id[0] = AdvertiserIdGetter.getAdvertiserId(mApp);
			}
		};
		lookup.start();
		// join makes the thread's write to id[0] visible here before the assertion reads it.
		lookup.join();
		assertEquals("N/A", id[0]);
	}

	@Test
	public void theInstallReferrerBroadcastIsReadBackByANewProvider() {
		mApp.sendBroadcast(new Intent(MarketReferrerReceiver.ACTION_INSTALL_REFERRER)
				.setPackage(mApp.getPackageName()).putExtra("referrer", "utm_source=test"));
		// Delivers the queued broadcast on the main looper, so the receiver has run before the
		// value is read.
		ShadowLooper.idleMainLooper();
		assertEquals("utm_source=test", new ReferrerProvider(mApp).getReferrer());
	}
}
