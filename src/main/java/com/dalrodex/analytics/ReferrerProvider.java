/*
 * Keeps a market referrer string both in memory and in private shared preferences, so it outlives
 * the process; setReferrer writes both copies, and getReferrer reads the stored copy only while
 * the in-memory one is null.
 */
package com.dalrodex.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrodex.utils.L;

public class ReferrerProvider {

    private static final String MARKET_REFERRER_PREF_KEY = "market.referrer";

    private static final String PREF_NAME = "Dalrodex.MarketReferrerReceiver";

    private final Context mContext;
    private String mReferrer;

    public ReferrerProvider(Context context) {
        this.mContext = context;
    }

    void setReferrer(String referrer){
        this.mReferrer = referrer;

        if(L.isEnabled()) {
            L.d("Saving google anayltics referrer: %s", referrer);
        }

        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is on disk before setReferrer returns.
        prefs.edit()
                .putString(MARKET_REFERRER_PREF_KEY, referrer)
                .commit();
    }

    public String getReferrer(){
        // A stored null or a missing key leaves mReferrer null, so every later call reads the
        // preferences again.
        if(mReferrer == null) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            this.mReferrer = prefs.getString(MARKET_REFERRER_PREF_KEY, null);
        }

        return mReferrer;
    }
}
