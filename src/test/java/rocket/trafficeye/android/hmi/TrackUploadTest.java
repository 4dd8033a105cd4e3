/*
 * Feeds timed GPS fixes into the app's track upload and checks the reports the stub server
 * receives and the lines the app logs. drive spaces the fixes by idling the app clock for each
 * gap, while longitude grows with time, so lon, far, start and step can rebuild the exact expected
 * report text from the same seconds and accuracies. The first test runs the whole path from app
 * start to the reward popup, and the second checks what a report contains.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.app;
import static rocket.trafficeye.android.hmi.Jobs.idle;
import static rocket.trafficeye.android.hmi.Jobs.until;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import vallavia.cenmapsdk.android.CNCommon;
import vallavia.cenmapsdk.android.GeoPoint;

import rocket.trafficeye.android.hmi.controller.MeController;
import stubserver.Accounts;

/**
 * The GPS track upload: fixes kept 9 to 11 s apart, sent as one report after three minutes. The app's
 * clock is Robolectric's, so that the minutes pass at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidIdShadow.class, instrumentedPackages = "rocket.trafficeye.android.hmi.TrafficeyeOlApp")
public class TrackUploadTest {
	/** The first fix's time: 2026-03-01 08:00 UTC. */
	private static final long T = 1772352000000L;
	/**
	 * Latitude in millionths of a degree, as GeoPoint and the expected report text take it; drive
	 * passes the same 39.9 in degrees.
	 */
	private static final int LAT = (int) (39.9 * 1E6);

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void threeMinutesOfFixesReachTheServerAndItsRewardThePopup() throws Exception {
		Accounts.User u = Jobs.user(stub.server, true);
		Jobs.start();
		until(() -> MeController.getInstance().ME_CONTROLLER_CHECK_FINISH);
		idle(0);
		// Empties the started-activity queue, so the popup check below sees nothing left over from
		// start-up.
		shadowOf(app()).clearNextStartedActivities();
		drive(new int[][] { { 0, 10 }, { 10, 10 }, { 20, 10 }, { 30, 10 }, { 40, 10 }, { 50, 10 }, { 60, 10 }, { 70, 10 },
				{ 80, 10 }, { 90, 10 }, { 100, 10 }, { 110, 10 }, { 120, 10 }, { 130, 10 }, { 140, 10 }, { 150, 10 },
				{ 160, 10 }, { 170, 10 }, { 180, 10 } });
		until(() -> stub.server.reports.items.size() == 1);
		// Nineteen fixes from 0 to 180 s give 18 points, because the fix at 180 s only triggers
		// the send, as the second test's first report also shows.
		assertEquals(18, stub.server.reports.items.get(0).fields.getJSONArray("points").size());
		assertTrue(u.trackMiles > 1000);
		until(() -> MeController.userInfoDictionary.getIntValue("totalTrackMilage") == u.trackMiles);
		assertEquals(MeRewardsPopActivity.class.getName(), Jobs.started(app()).getComponent().getClassName());
		assertEquals(u.points, MeController.getInstance().mPoints);
	}

	@Test
	public void reportKeepsFixes9To11sApartGradesAccuracyAndStartsOverAfterGaps() throws Exception {
		((TrafficeyeOlApp) app()).startUploadLocation();
		TrafficeyeOlApp.RepPointQueue.clear();
		// 5 s: too soon; 250 m: ignored; 40: 20 s gap ends the sequence; 180: three minutes, sent.
		drive(new int[][] { { 0, 50 }, { 5, 80 }, { 10, 80 }, { 15, 250 }, { 20, 120 }, { 40, 160 }, { 50, 199 }, { 60, 160 },
				{ 180, 50 } });
		// 270: a 70 s gap drops 190 and 200 and starts the three minutes again.
		drive(new int[][] { { 190, 50 }, { 200, 50 }, { 270, 50 }, { 280, 50 }, { 290, 30 }, { 460, 50 } });
		until(() -> stub.server.reports.items.size() == 2);
		// Waits until no my_handler thread is left, so every upload log line has been written
		// before it is read.
		until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "my_handler".equals(t.getName())));
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("upload"))
			if (item.msg.startsWith("上报轨迹=v1"))
				sent.add(item.msg.substring("上报轨迹=".length()));
		assertEquals(2, sent.size());
		// Traced: 0 s opens a segment with grade 5 (accuracy 50), and 10 and 20 follow with grades
		// 4 (80) and 3 (120). 40 is absent, 50 opens a new segment with grade 1 (199), and 60
		// follows with grade 2 (160). The total distance still spans 20 to 50.
		assertEquals("v1,,-1,3,10," + (far(0, 10) + far(10, 20) + far(20, 50) + far(50, 60)) + ";" + start(0, 5)
				+ step(10, 0, 4) + step(20, 10, 3) + start(50, 1) + step(60, 50, 2), sent.get(0));
		// In the second report 270 is absent after the gap, 280 opens the segment and 290 follows;
		// 460 comes 180 s after 280 and sends it.
		assertEquals("v1,,-1,3,10," + far(280, 290) + ";" + start(280, 5) + step(290, 280, 5), sent.get(1));
	}

	/** Fixes at {seconds, accuracy}, the clock running between them; lon grows 0.0001 a second. */
	private static void drive(int[][] fixes) {
		long at = fixes[0][0];
		for (int[] f : fixes) {
			// Runs the clock forward by the gap, so going from 10 s to 15 s idles 5000 ms; the
			// first fix idles 0 because at starts at that fix's own time.
			idle((f[0] - at) * 1000);
			at = f[0];
			Jobs.fix(39.9, lon(f[0]) / 1E6, f[1], T + f[0] * 1000L);
		}
	}

	private static int lon(int s) {
		// Longitude in millionths of a degree at 0.0001 degree a second, so ten seconds move it by
		// about 1000.
		return (int) ((116.4 + s * 0.0001) * 1E6);
	}

	private static int far(int from, int to) {
		return CNCommon.calcFastDistance(new GeoPoint(LAT, lon(from)), new GeoPoint(LAT, lon(to)));
	}

	private static String start(int s, int acc) {
		return String.format("S; %tY-%<tm-%<td-%<tH-%<tM-%<tS,%d,%d,0,0,0,%d,-1;", T + s * 1000L, lon(s), LAT, acc);
	}

	private static String step(int s, int from, int acc) {
		return "0," + (lon(s) - lon(from)) + ",0,0,0,0," + acc + ",-1;";
	}
}
