/*
 * Exercises the settings menu and the screens its rows open against the server replacement. Row
 * taps must start the matching activities, and only group 1 users get a car-order row. Push and
 * first-page choices are posted and also kept locally, the terms pages load their assets, and the
 * car-order page records and uploads a GPS track through its JavaScript bridge. Much of the state
 * these screens share is static (MeController, TabName, entryHTML, GetXMLByHTTP.endpoints), so
 * each test sets what it relies on before building screens.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.fix;
import static rocket.trafficeye.android.hmi.Jobs.invoke;
import static rocket.trafficeye.android.hmi.Jobs.tap;
import static rocket.trafficeye.android.hmi.Jobs.until;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.FileIOUtils;
import com.sun.net.httpserver.HttpServer;
import com.vallavia.GetXMLByHTTP;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;
import stubserver.Accounts;
import stubserver.Reports;

/** The settings menu and the screens its rows open, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** A user of the group, logged in on the server and in MeController as MeController.login leaves it. */
	private Accounts.User logIn(int group) {
		// Always uid 1: calling logIn again replaces the same server user and the static login
		// state with the new group.
		Accounts.User u = new Accounts.User();
		u.uid = 1;
		u.email = "staff@example.com";
		// Username and password are both "staff" through the chained assignment.
		u.passwd = u.username = "staff";
		u.userGroup = group;
		stub.server.accounts.users.put(u.uid, u);
		// A real login request against the server replacement, keeping only the reply's userInfo
		// object, which carries the group the screens read.
		MeController.userInfoDictionary = JSON.parseObject(new GetXMLByHTTP().loginByEmail(u.email, u.passwd)).getJSONObject("userInfo");
		MeController.isLogin = 1;
		MeController.getInstance().mLogined = true;
		return u;
	}

	private static String opened(Activity from) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start;
		// with nothing started it returns null and this throws NullPointerException.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void rowsOpenTheirScreens() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// Logged out, the car-order row is hidden.
		assertEquals(View.GONE, more.findViewById(R.id.order_car).getVisibility());
		// rows and screens are paired by index, so an added row needs its screen at the same
		// position.
		int[] rows = { R.id.switch_index, R.id.switch_weibo, R.id.switch_info, R.id.push_setting, R.id.sns_auth_setting,
				R.id.about_us, R.id.services_items, R.id.sharecar_services_items, R.id.about_question, R.id.modify_person_info };
		Class<?>[] screens = { TrafficIndexFavoritesActivity.class, MoreSettingIndexAndWBActivity.class,
				InformationCitySettingActivity.class, MorePushSettingActivity.class, MoreSNSAuthActivity.class,
				MoreAboutActivity.class, MoreTermOfServiceActivity.class, MoreShareCarServiceActivity.class,
				MoreQuestionActivity.class, UserWebviewActivity.class };
		for (int i = 0; i < rows.length; i++) {
			// Each click is checked before the next so the started intents are read one at a time
			// in order.
			more.findViewById(rows[i]).performClick();
			assertEquals(screens[i].getName(), opened(more));
		}
		// Read after the loop: the rows clicked after switch_weibo leave
		// MoreSettingIndexAndWBActivity.TabName as that row set it.
		assertEquals("WEIBO", MoreSettingIndexAndWBActivity.TabName);
		// The feedback service's stand-in opens nothing; the tap is counted.
		more.findViewById(R.id.feedback).performClick();
		assertNull(shadowOf(more).getNextStartedActivity());
		// The tap is logged in StatisticsTool.uploadStr under this event code.
		assertTrue(StatisticsTool.uploadStr.toString().contains("A304902104"));
	}

	@Test
	public void carOrderRowOnlyForGroupOne() {
		logIn(0);
		// A fresh MoreActivity is built after each logIn so the row reflects the group now logged
		// in.
		assertEquals(View.GONE, Robolectric.buildActivity(MoreActivity.class).setup().get().findViewById(R.id.order_car).getVisibility());
		logIn(1);
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals(View.VISIBLE, more.findViewById(R.id.order_car).getVisibility());
		more.findViewById(R.id.order_car).performClick();
		assertEquals(OrderCarActivity.class.getName(), opened(more));
		// Logged in, the profile row opens WebLevel1Activity on pre_info.html, where the
		// logged-out loop above got UserWebviewActivity.
		more.findViewById(R.id.modify_person_info).performClick();
		assertEquals(WebLevel1Activity.class.getName(), opened(more));
		assertEquals("pre_info.html", WebLevel1Activity.entryHTML);
	}

	@Test
	public void pushSettingIsSentAndKept() throws Exception {
		MorePushSettingActivity push = Robolectric.buildActivity(MorePushSettingActivity.class).setup().get();
		// Beijing's marker is shown by default.
		assertEquals(View.VISIBLE, push.findViewById(R.id.push_butn_bj).getVisibility());
		// Shanghai is picked before push is switched off; switching off hides the city picker but
		// the picked city is still sent.
		push.findViewById(R.id.push_city_sh).performClick();
		push.findViewById(R.id.togglebutton_push).performClick();
		assertEquals(View.GONE, push.findViewById(R.id.push_city).getVisibility());
		// The send runs in the background, so the test waits for the screen to finish before
		// reading the server.
		tap(push.findViewById(R.id.more_setting_push_set));
		until(push::isFinishing);
		// Only one push record is on the server, so the first value is the one just sent.
		JSONObject kept = stub.server.services.push.values().iterator().next();
		assertEquals(1, kept.getIntValue("isPushd"));
		assertEquals("shanghai", kept.getString("city"));
		// Locally the switch is kept as isPush false, while the server record above holds isPushd
		// 1.
		assertFalse(TrafficeyeOlApp.sharedPreferences.getBoolean("isPush", true));
		assertEquals("shanghai", TrafficeyeOlApp.sharedPreferences.getString("push_setting_city", ""));
	}

	@Test
	public void termsShowTheirAssetPages() throws Exception {
		terms(MoreTermOfServiceActivity.class, R.id.webview, R.id.more_term_of_service_ok, "term_of_service.html");
		terms(MoreShareCarServiceActivity.class, R.id.webview_share_car_service, R.id.imagebutton_share_car_service,
				"term_of_service_pinche.html");
	}

	private static void terms(Class<? extends Activity> cls, int page, int ok, String asset) throws IOException {
		Activity screen = Robolectric.buildActivity(cls).setup().get();
		assertEquals("file:///android_asset/" + asset, shadowOf((WebView) screen.findViewById(page)).getLastLoadedUrl());
		// Opening the asset throws IOException if no such file is packaged, so the loaded URL must
		// point at a real page.
		screen.getAssets().open(asset).close();
		tap(screen.findViewById(ok));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void carOrderRecordsAndUploadsTrack() throws Exception {
		// Car ordering needs a group 1 user; the vehicle owned by uid 1 is where the uploaded
		// distance is credited.
		Accounts.User u = logIn(1);
		Reports.Vehicle car = new Reports.Vehicle();
		car.id = 1;
		car.owner = u.uid;
		stub.server.reports.vehicles.add(car);
		// The upload plays a sound file the device lacks: as on a device, that fails with IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource(Main.SDCARD_PATH + "/trafficeye_ol/data/connect_effect.mp3"),
				new IOException("no file"));
		OrderCarActivity screen = Robolectric.buildActivity(OrderCarActivity.class).setup().get();
		WebView page = (WebView) screen.findViewById(R.id.webview_ordercar);
		// The page address carries the logged-in uid.
		assertEquals(stub.server.url() + "/vehicleManage/v1/loadPage?uid=1", shadowOf(page).getLastLoadedUrl());

		// The page's Java bridge is registered under JSAndroidBridge, and invoke calls its methods
		// by name.
		Object bridge = shadowOf(page).getJavascriptInterface("JSAndroidBridge");
		// Granted before recording starts so the location request can be made.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		// isUploadData with 0 begins the track for car "1"; the call with 1 below ends it and the
		// track is sent.
		invoke(bridge, "isUploadData", 0, "1");
		fix(39.9080, 116.4590, 0, System.currentTimeMillis());
		// The app times fixes by the real clock; the next one is taken 9 to 11 s after the last.
		Thread.sleep(9500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9500));
		// Same latitude, 0.0110° further east: 0.011 × 111320 m × cos 39.908° ≈ 0.011 × 111320 ×
		// 0.767 ≈ 939 m, inside the 900 to 1000 range checked below.
		fix(39.9080, 116.4700, 0, System.currentTimeMillis());
		invoke(bridge, "isUploadData", 1, "1");
		// The upload is asynchronous; this polls until the server has credited the car.
		until(() -> car.metres > 0);
		assertTrue(car.metres > 900 && car.metres < 1000);
		// The same distance is added to the user's miles.
		assertEquals(car.metres, u.miles);

		invoke(bridge, "goBack");
		assertTrue(screen.isFinishing());
	}

	@Test
	public void firstPageIsSavedAndPosted() throws Exception {
		Accounts.User u = logIn(0);
		// The first-page choice is posted for the logged-in user and also written to the SD
		// setting file.
		MoreEntranceSetting screen = Robolectric.buildActivity(MoreEntranceSetting.class).setup().get();
		tap(screen.findViewById(R.id.entrance_map));
		// Picking the map entrance shows its check mark.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.button_map).getVisibility());
		tap(screen.findViewById(R.id.more_entrance_setting_set));
		until(screen::isFinishing);
		// The map entrance is stored as "0" both on the server and in the local file.
		assertEquals("0", stub.server.services.settings.get(u.uid).get("firstPage"));
		assertEquals("0", FileIOUtils.readFromSDSetting("setting"));
	}

	@Test
	public void carOrderLeftWhileUploadingStopsGps() throws Exception {
		logIn(1);
		ActivityController<OrderCarActivity> screen = Robolectric.buildActivity(OrderCarActivity.class).setup();
		Object bridge = shadowOf((WebView) screen.get().findViewById(R.id.webview_ordercar)).getJavascriptInterface("JSAndroidBridge");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		invoke(bridge, "isUploadData", 0, "1");
		LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Starting the upload registers exactly one GPS listener.
		assertEquals(1, shadowOf(gps).getRequestLocationUpdateListeners().size());
		invoke(bridge, "goBack");
		// The listener count is checked only after the lifecycle has run through destroy, as a
		// device would after the screen finishes.
		screen.pause().stop().destroy();
		assertTrue(shadowOf(gps).getRequestLocationUpdateListeners().isEmpty());
	}

	@Test
	public void firstPageReplyThatIsNoJsonFails() throws Exception {
		logIn(0);
		// Jobs.answering starts an HTTP server that replies with this HTML; pointing
		// GetXMLByHTTP.endpoints at it makes the settings post get a reply that is not JSON.
		HttpServer errorPage = Jobs.answering("<html>busy</html>");
		GetXMLByHTTP.endpoints = "http://127.0.0.1:" + errorPage.getAddress().getPort();
		MoreEntranceSetting screen = Robolectric.buildActivity(MoreEntranceSetting.class).setup().get();
		tap(screen.findViewById(R.id.entrance_transform));
		tap(screen.findViewById(R.id.more_entrance_setting_set));
		// A reply that is not JSON shows the failure toast and leaves the screen open so the user
		// can retry.
		until(() -> "设置失败，请稍候再试！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(screen.isFinishing());
		// stop(0) closes the extra server at once; it is reached only if the checks above pass.
		errorPage.stop(0);
	}

	@Test
	public void aboutSignInQucodeAndHighwayShowTheirPages() throws Exception {
		MoreAboutActivity about = Robolectric.buildActivity(MoreAboutActivity.class).setup().get();
		// The about page is loaded as data, not by URL, and shows the app's version.
		assertTrue(shadowOf((WebView) about.findViewById(R.id.about_webview)).getLastLoadDataWithBaseURL().data.contains("3.0.4"));

		MoreSNSAuthActivity sns = Robolectric.buildActivity(MoreSNSAuthActivity.class).setup().get();
		ListView platforms = (ListView) sns.findViewById(R.id.more_sns_auth_listview);
		shadowOf(platforms).populateItems();
		shadowOf(platforms).performItemClick(1); // nobody signs in to the sign-in service's stand-in
		shadowOf(Looper.getMainLooper()).idle();
		// Row 1's platform key is "qqweibo": the failed sign-in toasts unbound and stores no auth.
		assertEquals("未绑定", ShadowToast.getTextOfLatestToast());
		assertFalse(SNSHandler.isSNSAuth(sns, "qqweibo"));

		QucodeActivity qucode = Robolectric.buildActivity(QucodeActivity.class).setup().get();
		qucode.findViewById(R.id.qucode_back).performClick();
		assertTrue(qucode.isFinishing());

		HighwayActivity.svgURL = stub.server.url() + "/spring2013/csj.html"; // as Main sets it from the online parameter
		HighwayActivity highway = Robolectric.buildActivity(HighwayActivity.class).setup().get();
		assertEquals(HighwayActivity.svgURL, shadowOf((WebView) highway.findViewById(R.id.webview)).getLastLoadedUrl());
		// Reads the whole body with the \A delimiter and checks the served page carries the
		// highway-traffic heading.
		assertTrue(new Scanner(new URL(HighwayActivity.svgURL).openStream(), "UTF-8").useDelimiter("\\A").next().contains("高速路况"));
	}
}
