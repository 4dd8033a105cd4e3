/*
 * Tests the route sketch page through its JavaScript bridge, and the favourites flow from
 * TransformFavoritesNewActivity through TransfromCityActivity to TransformListActivity. bridge()
 * calls a named bridge object's method on a WebView, and next() returns the Intent of the next
 * started activity, which is built into the following screen. Favourites live in the static
 * TransformFavoritesNewActivity.routeList, which the rule empties before each test. The city
 * catalogue InitialCityAndRoute.cityList is parsed only when it is null. Uploaded favourites are
 * read back from stub.server.services.settings for user 1 under the key "transform".
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.tap;
import static rocket.trafficeye.android.hmi.TrafficPageTest.bridge;
import static rocket.trafficeye.android.hmi.TrafficPageTest.logIn;
import static rocket.trafficeye.android.hmi.TrafficPageTest.next;
import static rocket.trafficeye.android.hmi.TrafficPageTest.settle;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.Road;
import com.vallavia.prase.InitialCityAndRoute;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Accounts;

/** Route sketches (transfromIndex.html) and the favourite routes behind them. */
@RunWith(RobolectricTestRunner.class)
public class RouteSketchTest {
	/**
	 * A fresh server and reset statics for each test, including the favourites list and the
	 * needReload flag.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * setup() runs the activity through create, start and resume, so its WebView and bridge
	 * objects exist when this returns.
	 */
	static TransfromIndexNewActivity sketch() {
		return Robolectric.buildActivity(TransfromIndexNewActivity.class).setup().get();
	}

	/**
	 * initmethod returns a JSON string, and only its "area" array of routes is kept.
	 */
	static JSONArray area(TransfromIndexNewActivity s) throws Exception {
		return JSONObject.parseObject((String) bridge((WebView) s.findViewById(R.id.index_webview_test), "initTransfrom",
				"initmethod")).getJSONArray("area");
	}

	/**
	 * Joins each route as city followed by route name, separated by spaces, with the trailing
	 * space trimmed. For example, "北京" plus "全市路况" gives "北京全市路况".
	 */
	static String names(JSONArray area) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < area.size(); i++)
			sb.append(area.getJSONObject(i).getString("city")).append(area.getJSONObject(i).getString("route_name")).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void sketchPageGetsRoutesAndOpensFavourites() throws Exception {
		TransfromIndexNewActivity s = sketch();
		WebView web = (WebView) s.findViewById(R.id.index_webview_test);
		JSONObject init = JSONObject.parseObject((String) bridge(web, "initTransfrom", "initmethod"));
		// With no user logged in, the page gets these four default routes.
		assertEquals("北京全市路况 上海全市路况 广州全市路况 深圳全市路况", names(init.getJSONArray("area")));
		assertEquals("0010_103_001", init.getJSONArray("area").getJSONObject(0).getString("route_id"));
		assertTrue(init.containsKey("width") && init.containsKey("height") && init.containsKey("url") && init.containsKey("density"));
		// goFavorite starts the favourites screen, and gotoPrePage finishes the sketch.
		bridge(web, "initTransfrom", "goFavorite");
		assertEquals(TransformFavoritesNewActivity.class.getName(), next().getComponent().getClassName());
		bridge(web, "initTransfrom", "gotoPrePage");
		assertTrue(s.isFinishing());
	}

	@Test
	public void loggedInUserGetsServerRoutes() throws Exception {
		logIn(stub);
		// Put in place before the sketch opens, so that its request for user 1's settings finds
		// this one-route array.
		stub.server.services.settings.put(1, new HashMap<String, String>(Collections.singletonMap("transform",
				"[{\"city\":\"101280601\",\"road\":\"0755_103_004\",\"city_name\":\"深圳\",\"road_name\":\"深南大道\"}]")));
		TransfromIndexNewActivity s = sketch();
		// Once the server's routes arrive the page is reloaded exactly once, and the area then
		// holds only that route.
		settle();
		assertEquals(1, shadowOf((WebView) s.findViewById(R.id.index_webview_test)).getReloadInvocations());
		assertEquals("深圳深南大道", names(area(s)));
		// The server's routes are also kept in shared preferences under "favroads".
		assertTrue(TrafficeyeOlApp.sharedPreferences.getString("favroads", "").contains("0755_103_004"));
	}

	@Test
	public void shareSavesPictureAndEarnsReward() throws Exception {
		Accounts.User u = readyToShare(stub);
		TransfromIndexNewActivity s = sketch();
		// The share writes the picture, records platform 0 in sharedTo, adds points and opens the
		// reward popup.
		bridge((WebView) s.findViewById(R.id.index_webview_test), "share", "shareMethod", "北京全市路况");
		assertTrue(picture().length() > 0);
		assertTrue(u.sharedTo.contains(0));
		assertTrue(u.points > 0);
		assertEquals(MeRewardsPopActivity.class.getName(), next().getComponent().getClassName());
	}

	/** Logged in and signed in to Sina weibo, no picture yet. */
	static Accounts.User readyToShare(StubServerRule stub) {
		// Authorizes Sina weibo, so sharing does not stop at a sign-in.
		ShareSDK.authorizeForTest(SinaWeibo.NAME, "9", "小路", "m", "token");
		// Deleting the file first means the length check later proves that this share wrote it.
		picture().delete();
		return logIn(stub);
	}

	static File picture() {
		return new File(Main.getIconPath() + "icon_search_black.png");
	}

	@Test
	public void favouritesEditedOnTheCityListAreUploaded() throws Exception {
		logIn(stub);
		if (InitialCityAndRoute.cityList == null) // as the sketch, which opens the favourites, loads it
			new InitialCityAndRoute().praseCityList(RuntimeEnvironment.getApplication());
		// The two starting favourites. The second one's city code gives the 福州 name checked after
		// the upload.
		TransformFavoritesNewActivity.AddRouteItem("0010_103_001", "全市路况", "101010100");
		TransformFavoritesNewActivity.AddRouteItem("0591_103_001", "全市路况", "101230101");
		ActivityController<TransformFavoritesNewActivity> favs = Robolectric.buildActivity(TransformFavoritesNewActivity.class).setup();
		TransformFavoritesNewActivity fav = favs.get();
		// Add opens the city picker, and the picker's Intent from next() builds it.
		tap(fav.findViewById(R.id.transform_favorites_add));
		TransfromCityActivity city = Robolectric.buildActivity(TransfromCityActivity.class, next()).setup().get();
		ListView grid = (ListView) city.findViewById(R.id.transfrom_city_list);
		// Picking a city finishes the picker and starts the route list for that city.
		grid.getChildAt(0).findViewById(R.id.city_1).performClick(); // 北京
		assertTrue(city.isFinishing());
		TransformListActivity list = Robolectric.buildActivity(TransformListActivity.class, next()).setup().get();
		ListView routes = (ListView) list.findViewById(R.id.list_all_routes);
		// Row 5 of Beijing's list "#,CBD,B,北京西站,C,长安街,..." counts from 0 as #, CBD, B, 北京西站, C,
		// 长安街.
		shadowOf(routes).performItemClick(5); // 长安街
		tap(list.findViewById(R.id.transform_list_ok));
		assertTrue(list.isFinishing());

		// Pausing and resuming makes the screen redraw from routeList: the 2 starting routes plus
		// 长安街 make 3.
		favs.pause().resume();
		assertEquals(3, ((ListView) fav.findViewById(R.id.MyListView)).getAdapter().getCount());
		// OK marks the sketch for reloading and uploads the favourites in the background.
		tap(fav.findViewById(R.id.transform_favorites_ok));
		assertTrue(TransfromIndexNewActivity.needReload);
		Map<String, String> saved = null;
		// Polls up to 400 times at 5 ms, about two seconds, until user 1's settings hold
		// "transform". If the upload never arrives, the reads below fail.
		for (int i = 0; i < 400 && (saved == null || !saved.containsKey("transform")); i++, Thread.sleep(5))
			saved = stub.server.services.settings.get(1);
		// 0010_103_004 is the route id that 长安街 was added under.
		assertTrue(saved.get("transform").contains("0010_103_004"));
		// Each route's city name from the catalogue, 福州 among them.
		for (Road r : JSONArray.parseArray(saved.get("transform"), Road.class))
			assertEquals(InitialCityAndRoute.getCityByCode(r.getCity()).getCityName(), r.getCity_name());
		assertTrue(saved.get("transform").contains("福州"));
		// Reading the uploaded list back from the server must also give 长安街.
		assertTrue(new GetXMLByHTTP().getRoads("transform").contains("长安街"));
	}

	/** The list of a city: all routes under their first letters, or one type; a tap toggles, eight at most. */
	@Test
	public void routeListsByTypeAndLetterHoldEightAtMost() {
		if (InitialCityAndRoute.cityList == null)
			new InitialCityAndRoute().praseCityList(RuntimeEnvironment.getApplication());
		// The list screen takes the catalogue's city ID for code 101010100, not the code itself.
		Intent intent = new Intent().putExtra("cityCode", InitialCityAndRoute.getCityByCode("101010100").getCityID());
		TransformListActivity list = Robolectric.buildActivity(TransformListActivity.class, intent).setup().get();
		// Title rows contribute their first letter and route rows their name, with CBD under "#".
		assertEquals("#,CBD,B,北京西站,C,长安街,Q,全市路况,Z,中关村", rows(list));
		// The fourth type button is hidden, so its visibility reads as View.GONE.
		assertEquals("区域 街道 火车站 " + View.GONE, ((Button) list.findViewById(R.id.type_btn1)).getText() + " "
				+ ((Button) list.findViewById(R.id.type_btn2)).getText() + " " + ((Button) list.findViewById(R.id.type_btn3)).getText()
				+ " " + list.findViewById(R.id.type_btn4).getVisibility());
		// Each type button narrows the list to routes of that type, still under their letters.
		tap(list.findViewById(R.id.type_btn1));
		assertEquals("#,CBD,Q,全市路况,Z,中关村", rows(list));
		tap(list.findViewById(R.id.type_btn3));
		assertEquals("B,北京西站", rows(list));

		// Eight favourites of another city fill the list to its cap of eight.
		for (int i = 1; i <= 8; i++)
			TransformFavoritesNewActivity.AddRouteItem("0021_103_00" + i, "r" + i, "101020100");
		ListView routes = (ListView) list.findViewById(R.id.list_all_routes);
		Jobs.idle(0); // the list lays its rows out
		// Row 1 is CBD. With eight favourites already, the tap adds nothing and its mark stays
		// hidden.
		shadowOf(routes).performItemClick(1);
		assertEquals(8, TransformFavoritesNewActivity.routeList.size());
		assertEquals(View.GONE, routes.getChildAt(1).findViewById(R.id.iv_current_rounte).getVisibility());
		// With seven left, the same tap adds CBD as the eighth favourite, at index 7, under id
		// 0010_103_005, and its mark shows.
		TransformFavoritesNewActivity.routeList.remove(7);
		shadowOf(routes).performItemClick(1);
		assertEquals("0010_103_005", TransformFavoritesNewActivity.routeList.get(7).route_id);
		assertEquals(View.VISIBLE, routes.getChildAt(1).findViewById(R.id.iv_current_rounte).getVisibility());
		// A second tap removes it again, leaving 7.
		shadowOf(routes).performItemClick(1);
		assertEquals(7, TransformFavoritesNewActivity.routeList.size());
	}

	/** A row's delete button follows the taps on it, not how often the list draws it. */
	@Test
	public void favouriteDeleteButtonStaysOverRedraws() {
		if (InitialCityAndRoute.cityList == null)
			new InitialCityAndRoute().praseCityList(RuntimeEnvironment.getApplication());
		TransformFavoritesNewActivity.AddRouteItem("0010_103_001", "全市路况", "101010100");
		TransformFavoritesNewActivity.AddRouteItem("0591_103_001", "全市路况", "101230101");
		TransformFavoritesNewActivity fav = Robolectric.buildActivity(TransformFavoritesNewActivity.class).setup().get();
		ListView list = (ListView) fav.findViewById(R.id.MyListView);
		Jobs.idle(0); // the list lays its rows out
		// The first tap shows row 1's delete button.
		shadowOf(list).performItemClick(1);
		View row = list.getAdapter().getView(1, null, list);
		// Drawing the row again with the same view must keep the button visible.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id.btn_del).getVisibility()); // drawn again
		shadowOf(list).performItemClick(1);
		// A second tap hides it again.
		assertEquals(View.INVISIBLE, list.getAdapter().getView(1, row, list).findViewById(R.id.btn_del).getVisibility());
	}

	/** A recycled row shows its own route's mark and its own cities only. */
	@Test
	public void recycledRowsShowTheirOwnState() {
		if (InitialCityAndRoute.cityList == null)
			new InitialCityAndRoute().praseCityList(RuntimeEnvironment.getApplication());
		TransformFavoritesNewActivity.AddRouteItem("0010_103_001", "全市路况", "101010100");
		Intent intent = new Intent().putExtra("cityCode", InitialCityAndRoute.getCityByCode("101010100").getCityID());
		TransformListActivity list = Robolectric.buildActivity(TransformListActivity.class, intent).setup().get();
		ListView routes = (ListView) list.findViewById(R.id.list_all_routes);
		Jobs.idle(0);
		// Adding and then removing CBD leaves only the 全市路况 favourite.
		shadowOf(routes).performItemClick(1); // CBD added
		shadowOf(routes).performItemClick(1); // and removed
		// Position 7 in "#,CBD,B,北京西站,C,长安街,Q,全市路况" is 全市路况, which is a favourite, so its mark
		// shows.
		View favourite = routes.getAdapter().getView(7, null, routes); // 全市路况
		assertEquals(View.VISIBLE, favourite.findViewById(R.id.iv_current_rounte).getVisibility());
		// Reusing that view for CBD must hide the mark that the earlier route left on it.
		View cbd = routes.getAdapter().getView(1, favourite, routes);
		assertEquals(View.GONE, cbd.findViewById(R.id.iv_current_rounte).getVisibility());

		TransfromCityActivity city = Robolectric.buildActivity(TransfromCityActivity.class).setup().get();
		ListView grid = (ListView) city.findViewById(R.id.transfrom_city_list);
		// With four cities to a row, 26 cities fill rows 0 to 5 (24 cities), leaving 2 in row 6.
		// Reusing row 0's full view there must hide cells 3 and 4.
		View last = grid.getAdapter().getView(6, grid.getAdapter().getView(0, null, grid), grid); // 26 cities: 2 in the last row
		assertEquals(View.VISIBLE, last.findViewById(R.id.layout_2).getVisibility());
		assertEquals(View.INVISIBLE, last.findViewById(R.id.layout_3).getVisibility());
		assertEquals(View.INVISIBLE, last.findViewById(R.id.layout_4).getVisibility());
	}

	/**
	 * Gives the same text form as the assertions: comma-separated, with title rows shown by
	 * first_py.
	 */
	static String rows(TransformListActivity list) {
		StringBuilder sb = new StringBuilder();
		for (TransformListActivity.RouteItemEx r : list.allRouteList)
			sb.append(sb.length() == 0 ? "" : ",").append(r.is_title ? r.first_py : r.route_name);
		return sb.toString();
	}
}
