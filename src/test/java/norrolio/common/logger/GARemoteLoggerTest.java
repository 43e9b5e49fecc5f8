/*
 * Checks that GARemoteLogger turns events and activity start and stop reports into Analytics hits,
 * and that dry run and a null category or action send nothing. The Analytics stub writes each hit
 * to LogCat under the tag GAv4 as "hit " plus the printed field map. The hits helper reads these
 * lines back from Robolectric's ShadowLog, so the assertions compare printed maps in the order
 * they were sent.
 */
package norrolio.common.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.TestApp;

@RunWith(RobolectricTestRunner.class)
public class GARemoteLoggerTest {

	/**
	 * Keeps only the lines that start with "hit ", in logging order, so the stub's other GAv4
	 * notices never count as hits.
	 */
	private static List<String> hits() {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
			if (item.msg.startsWith("hit ")) {
				hits.add(item.msg);
			}
		}
		return hits;
	}

	@Test
	public void eventsAndActivityReportsBecomeHitsExceptInDryRun() throws Exception {
		Application app = TestApp.start();
		// This is sent before the test builds its own GARemoteLogger, yet hit 0 must show it with
		// value 0 and the logger's own category.
		AndroidRemoteLogger.getInstance().sendOutsideEvent("outside");
		GARemoteLogger ga = new GARemoteLogger(app);
		ga.sendEvent("category", "action", "label", 5);
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		ga.startActivity(activity);
		ga.stopActivity(activity);
		// Dry run is on only for the next event, so that event is the one missing from the four
		// expected hits.
		ga.setDebug(true);
		ga.sendEvent("category", "dry", null);
		ga.setDebug(false);

		List<String> hits = hits();
		assertEquals(4, hits.size());
		assertTrue(hits.get(0), hits.get(0).contains("&ec=DalrodexLog, &ea=outside, &ev=0"));
		assertTrue(hits.get(1), hits.get(1).contains("&ec=category, &ea=action, &ev=5, &el=label"));
		assertTrue(hits.get(2), hits.get(2).contains("&a=start"));
		assertTrue(hits.get(3), hits.get(3).contains("&a=stop"));
	}

	@Test
	public void aNullCategoryOrActionIsRefused() throws Exception {
		GARemoteLogger ga = new GARemoteLogger(TestApp.start());
		// Each row leaves exactly one of category or action null. The label stays set, so only
		// that field can cause the refusal.
		String[][] refused = { { null, "action" }, { "category", null } };
		for (String[] event : refused) {
			try {
				ga.sendEvent(event[0], event[1], "label");
				fail("sent " + event[0] + "/" + event[1]);
			} catch (NullPointerException expected) {
			}
		}
		// Neither refused call may leave a hit behind.
		assertTrue(hits().isEmpty());
	}
}
