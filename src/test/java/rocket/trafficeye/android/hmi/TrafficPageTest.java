/*
 * Checks the traffic tab's WebView page: the init script it gets after loading, how its button and
 * bridge calls change the screen, and which activity each page name opens. Other tests reuse the
 * static helpers. bridge calls a JavaScript interface and then waits for main-thread work, next
 * takes started activities one by one, logIn sets both server and app login state, and trafficPage
 * builds the tab with a chosen entry page and reports it loaded.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.tap;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rocket.trafficeye.android.hmi.controller.MeController;
import stubserver.Accounts;

/** The traffic tab's page: its start, its buttons and the native pages its bridge opens. */
@RunWith(RobolectricTestRunner.class)
public class TrafficPageTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/** Calls a page's bridge method as the page does, and lets the main thread run what it posts. */
	static Object bridge(WebView page, String name, String method, Object... args) throws Exception {
		// Jobs.call may hand the work to another thread, which is why settle waits before it runs
		// the main looper.
		Object r = Jobs.call(page, name, method, args);
		settle();
		return r;
	}

	/** Waits (up to 2 s) for another thread to post to the main thread, then runs what it posted. */
	static void settle() throws InterruptedException {
		// Sleeps in steps of 5 ms, up to 400 of them, while the main looper has nothing queued. It
		// stops as soon as work arrives; if none does, it waits the full 2 s and idle then runs
		// nothing.
		for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(5);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next() {
		// Returns null once no started activity is left, which the drain loop in
		// gotoPageOpensEachScreen relies on.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Logs a user in on the server for this device (X-PID) and in the app. */
	static Accounts.User logIn(StubServerRule stub) {
		Accounts.User u = Jobs.login(stub.server, null);
		u.username = "小路";
		// Sets the app's login fields directly, so pages see a logged-in user without a login
		// exchange.
		MeController.getInstance().mLogined = true;
		MeController.userInfoDictionary = JSONObject.parseObject("{\"username\":\"小路\",\"avatarUrl\":\"http://a/1.png\"}");
		return u;
	}

	static RefactorTrafficActivity trafficPage(String html) {
		// The tab index and the entry page are static fields read during create, so they must be
		// set before the activity is built.
		Main.selectedIndex = 0;
		RefactorTrafficActivity.entryHTML = html;
		RefactorTrafficActivity page = Robolectric.buildActivity(RefactorTrafficActivity.class).setup().get();
		finishLoad((WebView) page.findViewById(R.id.refactor_webview));
		return page;
	}

	/** The page has loaded: the WebView tells its client. */
	static void finishLoad(WebView web) {
		// Passes the URL the activity last loaded, and the page's init script follows from this
		// call.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
	}

	static String loaded(Activity a, int webView) {
		return Jobs.loaded(a.findViewById(webView));
	}

	@Test
	public void trafficPageStartsRefreshesAndOpensSketch() throws Exception {
		TrafficeyeOlApp.sharedPreferences.edit().putString("myCity", "上海,深圳").commit();
		RefactorTrafficActivity page = trafficPage("traffic_group.html");
		// The third argument joins the saved cities' codes with "_" in their saved order; the
		// second code selects 深圳 below.
		assertEquals("javascript:window.callbackInitTrafficPage('" + TrafficeyeOlApp.lon02frombaidu + "','"
				+ TrafficeyeOlApp.lat02frombaidu + "','101020100_101280601','"
				+ GetXMLByHTTP.clientInfo + "');", loaded(page, R.id.refactor_webview));

		// The button with this id makes the page refresh, as the expected script shows.
		tap(page.findViewById(R.id.refactor_traffic_button_share));
		assertEquals("javascript:window.callbackRefresh();", loaded(page, R.id.refactor_webview));

		WebView web = (WebView) page.findViewById(R.id.refactor_webview);
		bridge(web, "JSAndroidBridge", "setCurrentCity", "101280601");
		assertEquals("深圳", ((TextView) page.findViewById(R.id.refactor_traffic_label_city)).getText().toString());

		// The argument holds the city code, route id and route name, comma-separated, and they
		// come back as the first area of the sketch page's init.
		bridge(web, "JSAndroidBridge", "gotoSigraPage", "101280601,0755_103_004,深南大道");
		Intent sketch = Jobs.started(page);
		assertEquals(TransfromIndexNewActivity.class.getName(), sketch.getComponent().getClassName());
		// The static route list is cleared, so the route passed in the intent becomes the first
		// area entry.
		TransformFavoritesNewActivity.routeList.clear();
		TransfromIndexNewActivity s = Robolectric.buildActivity(TransfromIndexNewActivity.class, sketch).setup().get();
		String init = (String) bridge((WebView) s.findViewById(R.id.index_webview_test), "initTransfrom", "initmethod");
		JSONObject first = JSONObject.parseObject(init).getJSONArray("area").getJSONObject(0);
		assertEquals("深圳 0755_103_004 深南大道", first.getString("city") + " " + first.getString("route_id") + " "
				+ first.getString("route_name"));
	}

	@Test
	public void personalPageGetsUser() {
		assertEquals("javascript:window.callbackInitMePage('','');",
				loaded(trafficPage("traffic_personal.html"), R.id.refactor_webview));
		logIn(stub);
		assertEquals("javascript:window.callbackInitMePage('http://a/1.png','小路');",
				loaded(trafficPage("traffic_personal.html"), R.id.refactor_webview));
	}

	/** Each page name opens the screen the bridge names; three of them depend on being logged in. */
	@Test
	public void gotoPageOpensEachScreen() throws Exception {
		Main main = Jobs.start().get();
		WebView web = (WebView) main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.refactor_webview);
		// Drains the activities that app start launched, so Jobs.started checks only what gotoPage
		// opens.
		while (next() != null)
			;
		// Each row holds a page name, an activity simple name and the expected entry page. The row
		// with a null class logs in and skips ahead, so the rows before it run logged out and
		// those after it run logged in, where community, personal and message open different
		// pages.
		String[][] pages = { { "sigra", "TransfromIndexNewActivity", null }, { "index", "TrafficIndexNewActivity", null },
				{ "taxi", "TaxiMyMapActivity", null }, { "community", "WebLevel1Activity", "pre_login.html" },
				{ "survey", "MainQuestionActivity", null }, { "bus", "BusQueryActivity", null },
				{ "sharecar", "WebLevel1Activity", "pcar_index.html" }, { "weibo", "WeiboActivity", null },
				{ "news", "InformationActivity", null }, { "personal", "WebLevel1Activity", "pre_login.html" },
				{ "message", "UserWebviewActivity", null }, { "setting", "MoreActivity", null },
				{ "weixin", "QucodeActivity", null }, { "trips", "WebLevel1Activity", "trip_collection.html" },
				{ "login", null, null }, { "community", "WebLevel1Activity", "com_index.html" },
				{ "personal", "WebLevel1Activity", "pre_info.html" }, { "message", "WebLevel1Activity", "com_message.html" } };
		for (String[] p : pages) {
			if (p[1] == null) {
				logIn(stub);
				continue;
			}
			bridge(web, "JSAndroidBridge", "gotoPage", p[0]);
			// The page name is the assertion message, so a failure names its row.
			assertEquals(p[0], "rocket.trafficeye.android.hmi." + p[1], Jobs.started(main).getComponent().getClassName());
			if (p[2] != null)
				assertEquals(p[0], p[2], WebLevel1Activity.entryHTML);
		}
		bridge(web, "JSAndroidBridge", "gotoPage", "map");
		// "map" switches Main's tab instead of starting an activity, and sets selectedIndex to 1.
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MyMapActivity);
		assertEquals(1, Main.selectedIndex);
	}
}
