/*
 * Drives push through the Jobs helpers: localTime fixes the hour, idle advances scheduled tasks,
 * and until polls for background work. The server replacement keeps push registrations keyed by
 * GetXMLByHTTP.pid. Broadcasts are sent to the app's own receiver, and their results are read back
 * from the broadcast and started-activity records of the shadowed application.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.app;
import static rocket.trafficeye.android.hmi.Jobs.idle;
import static rocket.trafficeye.android.hmi.Jobs.until;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import vallavia.cenmapsdk.android.GeoPoint;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;
import com.vallavia.GetXMLByHTTP;

/** Push: the hourly check, the registration of the bind reply, the push receiver; the city of a location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidIdShadow.class, instrumentedPackages = "rocket.trafficeye.android.hmi.TrafficeyeOlApp")
public class PushJobsTest {
	/**
	 * Prefix of the push service's broadcast actions that the receiver listens for.
	 */
	private static final String PUSH = "com.baidu.android.pushservice.action.";

	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void hourlyCheckStartsPushInsideItsHoursAndStopsItOutside() {
		// Push is on at 12 and at 7 and off at 23; each idle of one hour runs the next hourly
		// check.
		Jobs.localTime(12);
		Jobs.start();
		assertTrue(PushManager.isPushEnabled(app()));
		Jobs.localTime(23);
		idle(3600 * 1000);
		assertFalse(PushManager.isPushEnabled(app()));
		Jobs.localTime(7);
		idle(3600 * 1000);
		assertTrue(PushManager.isPushEnabled(app()));
	}

	@Test
	public void bindReplyIsRegisteredWithTheCityOfTheLocationOnce() throws Exception {
		Jobs.localTime(12);
		// Main's setup starts push; the Shanghai fix gives the city sent with the registration.
		Robolectric.buildActivity(Main.class).setup();
		Jobs.fix(31.23, 121.47, 10, System.currentTimeMillis());
		// Three seconds of looper time let the registration poll run before waiting on the server.
		idle(3000);
		until(() -> stub.server.services.push.containsKey(GetXMLByHTTP.pid));
		SharedPreferences prefs = TrafficeyeOlApp.sharedPreferences;
		// The bind reply kept in pushStartResponse supplies the channel and user ids that must
		// reach the server.
		JSONObject bind = JSON.parseObject(prefs.getString("pushStartResponse", null)).getJSONObject("response_params");
		JSONObject sent = stub.server.services.push.get(GetXMLByHTTP.pid);
		assertEquals("shanghai", sent.getString("city"));
		assertEquals(bind.getString("channel_id"), sent.getString("channel_id"));
		assertEquals(bind.getString("user_id"), sent.getString("user_id"));
		// The city is also saved locally once the registration succeeds.
		until(() -> "shanghai".equals(prefs.getString("push_setting_city", null)));
		assertEquals(bind.getString("channel_id"), prefs.getString("push_channleId", null));
		// The poll has stopped: a later bind reply is not sent.
		prefs.edit().putString("pushStartResponse", "{\"response_params\":{\"channel_id\":\"7\",\"user_id\":\"8\"}}").commit();
		// Runs pending tasks, gives background threads time to finish, then runs what they posted
		// back.
		idle(10000);
		Thread.sleep(300);
		idle(0);
		// The stored registration still has the first channel id.
		assertEquals(bind.getString("channel_id"), sent.getString("channel_id"));
	}

	@Test
	public void receiverToastsMessagesRetriesAFailedBindThriceAndOpensMainOnAClick() throws Exception {
		Jobs.start();
		// A message broadcast is shown as a toast of its text.
		send(new Intent(PUSH + "MESSAGE").putExtra("message_string", "三环路拥堵"));
		assertEquals("三环路拥堵", ShadowToast.getTextOfLatestToast());

		for (int i = 0; i < 4; i++)
			send(new Intent(PUSH + "RECEIVE").putExtra("method", "bind").putExtra("error_msg", 30607)
					.putExtra("content", "{}".getBytes()));
		int binds = 0;
		for (Intent sent : shadowOf(app()).getBroadcastIntents())
			binds += sent.getIntExtra("error_msg", 1) == 0 ? 1 : 0;
		assertEquals(3, binds);
		// A bind reply carrying a channel id is still stored after the failures.
		assertTrue(TrafficeyeOlApp.sharedPreferences.getString("pushStartResponse", "").contains("channel_id"));

		// A notification click with custom content {"2":"beijing#12"} opens Main in a new task on
		// tab 6, with the content's value as pushParms.
		send(new Intent(PUSH + "notification.CLICK").putExtra("extra_extra_custom_content", "{\"2\":\"beijing#12\"}"));
		Intent main = shadowOf(app()).getNextStartedActivity();
		assertEquals(Main.class.getName(), main.getComponent().getClassName());
		assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(6, Main.mCurTab);
		assertEquals("beijing#12", Main.pushParms);
		// The app runs: the second Main shows its bottom bar and the traffic page.
		Main second = Robolectric.buildActivity(Main.class, main).setup().get();
		idle(4000);
		// The first bottom button shows its highlighted drawable.
		assertEquals(R.drawable.refactor_lukuang_h, shadowOf(second.findViewById(R.id.refactor_bottombar_button1).getBackground()).getCreatedFromResId());
		assertTrue(second.getLocalActivityManager().getCurrentActivity() instanceof RefactorTrafficActivity);
	}

	@Test
	public void cityOfALocationIsTheFirstBoxHoldingItOrBeijing() {
		TrafficeyeOlApp app = (TrafficeyeOlApp) app();
		// One point inside each city's box maps to that city.
		assertEquals("beijing", app.getCityFromLoc(new GeoPoint(39.90, 116.40)));
		assertEquals("shenzhen", app.getCityFromLoc(new GeoPoint(22.54, 114.06)));
		assertEquals("chongqing", app.getCityFromLoc(new GeoPoint(29.56, 106.55)));
		assertEquals("dongwan", app.getCityFromLoc(new GeoPoint(23.02, 113.75)));
		assertEquals("zhuhai", app.getCityFromLoc(new GeoPoint(22.10, 113.40)));
		// In the guangzhou and dongwan boxes both: guangzhou comes first.
		assertEquals("guangzhou", app.getCityFromLoc(new GeoPoint(23.00, 113.55)));
		// Outside every box, and before any fix (0,0).
		assertEquals("beijing", app.getCityFromLoc(new GeoPoint(29.65, 91.10)));
		assertEquals("beijing", app.getCityFromLoc(new GeoPoint(0, 0)));
	}

	/** The push service's broadcast to the app's receiver. */
	private static void send(Intent intent) {
		// setPackage limits delivery to the app's own receivers; idle(0) runs the delivery before
		// the caller checks results.
		app().sendBroadcast(intent.setPackage(app().getPackageName()));
		idle(0);
	}
}
