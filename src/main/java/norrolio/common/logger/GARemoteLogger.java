/*
 * A single tracker is built in the constructor, and every call routes through it or through the
 * shared GoogleAnalytics instance. The constructor sets the dispatch period, sends queued hits,
 * turns on automatic activity reports and advertising-ID collection, and can chain an exception
 * reporter in front of the existing default handler. Each sendEvent overload ends in the
 * four-argument form, which requires a category and an action.
 */
package norrolio.common.logger;

import android.app.Activity;
import android.app.Application;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.norrolio.logger.IOutsideRemoteLogger;
import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.L;

/**
 * Sends events and activity reports to Google Analytics, using the tracking settings from
 * DalrodexConfig.
 */
public class GARemoteLogger implements IOutsideRemoteLogger {

    private static final String CATEGORY = "DalrodexLog";

    private GoogleAnalytics mAnalytics;
    private Tracker mGATracker;

    public GARemoteLogger(Application application) {

        DalrodexConfig config = DalrodexConfig.getInstance();

        mAnalytics = GoogleAnalytics.getInstance(application);
        mAnalytics.enableAutoActivityReports(application);
        mAnalytics.setLocalDispatchPeriod(config.getGADispatchPeriod());
        // Sends hits queued from earlier sessions right away instead of waiting for the dispatch
        // period.
        mAnalytics.dispatchLocalHits();
        mGATracker = mAnalytics.newTracker( config.getGATrackingId() );
        mGATracker.enableAdvertisingIdCollection(true);
        mGATracker.enableAutoActivityTracking(config.getGAAutoActivityTracking());

        if(config.getGAReportUncaughtExceptions()) {
            // The reporter wraps the current default handler, so an uncaught crash is reported to
            // Analytics and then passed on to that handler.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(mGATracker, Thread.getDefaultUncaughtExceptionHandler(), application));
        }
    }

    public void setDebug(boolean isDebug) {
        // In dry-run mode hits are built but not sent, which keeps debug traffic out of the
        // reports.
        mAnalytics.setDryRun(isDebug);
    }

    public void startActivity(Activity activity){
        L.d("GARemoteLogger::%s" , "startActivity");

        mAnalytics.reportActivityStart(activity);
    }

    public void sendEvent(String data){
        // Uses the fixed DalrodexLog category, the data as the action, no label and the value 0.
        sendEvent(CATEGORY, data, null);
    }

    public void stopActivity(Activity activity){
        L.d("GARemoteLogger::%s" , "stopActivity");

        mAnalytics.reportActivityStop(activity);
    }

    public final void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, 0);
    }

    public final void sendEvent(String category, String action, String label, long value){

        L.d("GARemoteLogger::%s %s=%s %s=%s %s=%s" , "sendEvent", "category", category, "action", action, "label", label);

        // The null checks come after the debug log, so the rejected arguments still appear in the
        // log.
        if(category == null) {
            throw new NullPointerException("category == null");
        }

        if(action == null) {
            throw new NullPointerException("action == null");
        }

        final HitBuilders.EventBuilder data = new HitBuilders.EventBuilder();
        data.setCategory( category );
        data.setAction( action );
        // The value is always set, and the shorter overloads pass 0; the label is set only when it
        // is given.
        data.setValue( value );

        if(label != null) {
            data.setLabel( label );
        }

        mGATracker.send( data.build() );
    }
}
