/*
 * Tests the traffic index screen through its WebView bridge and through the native favourites flow
 * that the bridge opens. indexPage builds the screen for a city extra, and area reads the
 * comma-joined favourite list that the page asks the app for. Favourites added through the city
 * and district pickers, or removed in the list, must reach the "indexFavNew2" preference and then
 * the page. Other tests check the delete button across redraws, sharing and pausing, external
 * links, and each city's area asset.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.tap;
import static rocket.trafficeye.android.hmi.TrafficPageTest.bridge;
import static rocket.trafficeye.android.hmi.TrafficPageTest.next;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Accounts;

/** The traffic index page (index.html) and its favourite areas ("indexFavNew2"). */
@RunWith(RobolectricTestRunner.class)
public class TrafficIndexTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	static final String BEIJING = "北京-110000-市中心-110098-2-市中心";

	/**
	 * setup() takes the activity through create, start and resume before any bridge call is made.
	 */
	static ActivityController<TrafficIndexNewActivity> indexPage(String city) {
		return Robolectric.buildActivity(TrafficIndexNewActivity.class,
				new Intent().putExtra("cityname", city)).setup();
	}

	static String area(TrafficIndexNewActivity a) throws Exception {
		// The page's init call returns JSON whose "area" field is the comma-joined list of
		// favourite entries.
		return JSONObject.parseObject((String) bridge((WebView) a.findViewById(R.id.index_webview_test), "indexInt",
				"indexIntMethod")).getString("area");
	}

	@Test
	public void favouriteAreasAddedAndRemoved() throws Exception {
		ActivityController<TrafficIndexNewActivity> c = indexPage("上海");
		// When the page is opened for a city, the list starts with that city's entry, ahead of the
		// stored one.
		assertEquals("上海-310000-市中心-310098-2," + BEIJING, area(c.get()));
		bridge((WebView) c.get().findViewById(R.id.index_webview_test), "indexSet", "indexSetMethod");
		// Each screen is built from the intent that the previous one started, fetched with next().
		ActivityController<TrafficIndexFavoritesActivity> favs = Robolectric.buildActivity(TrafficIndexFavoritesActivity.class, next()).setup();
		TrafficIndexFavoritesActivity fav = favs.get();
		tap(fav.findViewById(R.id.index_favorites_add));
		IndexCityActivity city = Robolectric.buildActivity(IndexCityActivity.class, next()).setup().get();
		city.findViewById(R.id.button4).performClick(); // 深圳
		IndexRoutesActivity routes = Robolectric.buildActivity(IndexRoutesActivity.class, next()).setup().get();
		shadowOf((ListView) routes.findViewById(R.id.area_list)).performItemClick(1); // 福田区
		tap(routes.findViewById(R.id.button_ok));
		assertTrue(routes.isFinishing());

		// Pausing and resuming makes the favourites screen reread the list, which now includes the
		// new district.
		favs.pause().resume();
		ListView list = (ListView) fav.findViewById(R.id.MyListView);
		shadowOf(Looper.getMainLooper()).idle();
		// The three rows are the opened city, BEIJING and the added district; deleting row 0 below
		// leaves the saved value.
		assertEquals(3, list.getCount());
		// Clicking a row shows its delete button, and the main looper must run before that button
		// is tapped.
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		tap(list.getChildAt(0).findViewById(R.id.btn_del));
		tap(fav.findViewById(R.id.index_favorites_ok));
		String saved = BEIJING + ",深圳-440300-福田区-440304-3";
		assertEquals(saved, TrafficeyeOlApp.sharedPreferences.getString("indexFavNew2", null));

		// After resuming, the index page reads the saved list, with no opened city in front.
		c.pause().resume();
		assertEquals(saved, area(c.get()));
	}

	/** The delete button follows the taps on a row, not how often the list draws it. */
	@Test
	public void deleteButtonStaysOverRedraws() {
		// commit() writes at once, so the favourites screen reads both entries when it is created.
		TrafficeyeOlApp.sharedPreferences.edit().putString("indexFavNew2", BEIJING + ",深圳-440300-福田区-440304-3").commit();
		TrafficIndexFavoritesActivity fav = Robolectric.buildActivity(TrafficIndexFavoritesActivity.class).setup().get();
		ListView list = (ListView) fav.findViewById(R.id.MyListView);
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Redraws the list, and the button must keep the state that the first click gave it.
		fav.dapt.notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.btn_del).getVisibility());
		// A second click on the same row hides the button again.
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.btn_del).getVisibility());
	}

	@Test
	public void indexPageSharesAndStops() throws Exception {
		Accounts.User u = RouteSketchTest.readyToShare(stub);
		ActivityController<TrafficIndexNewActivity> c = indexPage("");
		WebView web = (WebView) c.get().findViewById(R.id.index_webview_test);
		assertEquals(GetXMLByHTTP.endpoints, JSONObject.parseObject((String) bridge(web, "indexInt", "indexIntMethod")).getString("url"));
		bridge(web, "share", "shareMethod", "北京");
		// Gives the share's posted work one second of main-thread clock to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(RouteSketchTest.picture().length() > 0);
		assertTrue(u.sharedTo.contains(0));
		assertEquals(MeRewardsPopActivity.class.getName(), next().getComponent().getClassName());
		c.pause();
		// Pausing the activity makes the page stop its timer by loading this script.
		assertEquals("javascript:timerStop();", shadowOf(web).getLastLoadedUrl());
		bridge(web, "indexSet", "gotoPrePage");
		assertTrue(c.get().isFinishing());
	}

	/** A link to another site opens in a browser, the stock one or, without it, another. */
	@Test
	public void externalLinkOpensInABrowser() {
		String url = "http://www.trafficeye.com.cn/";
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = browser.activityInfo.name = "org.example.browser";
		// Makes the ACTION_VIEW intent resolve; with checkActivities(true), starting an activity
		// that nothing resolves would throw.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebView web = (WebView) indexPage("").get().findViewById(R.id.index_webview_test);
		// True means the app handles the link itself instead of loading it in the WebView.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		assertEquals(url, next().getDataString());
	}

	/** Opening the index from a city adds the entry that the city's area list (index/<code>.txt) holds. */
	@Test
	public void eachOfferedCityHasItsIndexEntry() throws Exception {
		IndexCityActivity city = Robolectric.buildActivity(IndexCityActivity.class).setup().get();
		for (int i = 1; i <= 25; i++) {
			// The buttons are found by their names, button1 to button25.
			city.findViewById(city.getResources().getIdentifier("button" + i, "id", city.getPackageName())).performClick();
			Intent routes = next();
			String name = routes.getStringExtra("cityname"), code = routes.getStringExtra("citycode");
			List<String> entries = new ArrayList<String>();
			// Each city's asset lists one area per line, and an entry is built as name-code-line
			// with the line trimmed.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					RuntimeEnvironment.getApplication().getAssets().open("index/" + code + ".txt"), "UTF-8"));
			for (String line = in.readLine(); line != null; line = in.readLine())
				entries.add(name + "-" + code + "-" + line.trim());
			// A fresh activity that was never set up is enough to compute the entry, and the
			// assertion message names the failing city.
			assertTrue(name, entries.contains(new TrafficIndexNewActivity().indexStringByCityName(name)));
		}
	}
}
