/*
 * Looks up the device's advertising ID through Google Play services and always returns a string:
 * the real ID, or the "N/A" placeholder when any of the four caught lookup errors occurs.
 */
package com.dalrodex.analytics;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dalrodex.utils.L;

import java.io.IOException;

public class AdvertiserIdGetter {
    public static String getAdvertiserId(Context context) {
        // AndroidRemoteLogger compares against this same "N/A" text to decide whether a lookup is
        // still needed.
        String advertiserId = "N/A";

        try {
            // The call blocks, so callers run it off the main thread, as AndroidRemoteLogger does
            // with its single-thread executor.
            advertiserId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (IOException e) {
            L.e(e, "getAdvertiserId error");
        } catch (GooglePlayServicesNotAvailableException e) {
            L.e(e, "getAdvertiserId error");
        } catch (IllegalStateException e) {
            L.e(e, "getAdvertiserId error");
        } catch (GooglePlayServicesRepairableException e) {
            L.e(e, "getAdvertiserId error");
        }

        if(L.isEnabled()) {
            L.d("Got advertiserId = %s", advertiserId);
        }

        return advertiserId;
    }
}
