/*
 * Runs the map screens as users reach them: from Main's bottom bar, from a page's JSAndroidBridge
 * calls, and from the bus query. Activities opened through open keep their controllers, so close
 * can take them down after each test. NATIVE graphics mode makes Canvas drawing produce real
 * pixels, so line and Jobs.pixel can read colours off bitmaps. Waits for map workers use await and
 * pixel, which also move the looper clock, and the StubServer answers the route and bus requests.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.await;
import static rocket.trafficeye.android.hmi.Jobs.call;
import static rocket.trafficeye.android.hmi.Jobs.cancelled;
import static rocket.trafficeye.android.hmi.Jobs.center;
import static rocket.trafficeye.android.hmi.Jobs.fix;
import static rocket.trafficeye.android.hmi.Jobs.pixel;
import static rocket.trafficeye.android.hmi.Jobs.until;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;
import com.vallavia.GetXMLByHTTP;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.map.CNMapView;

/** The map jobs, each from where a user starts it (bottom bar, page bridge, bus query), against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapJobsTest {
	@Rule
	public StubServerRule stub = new StubServerRule();
	/**
	 * The controllers of every activity a test opened, in opening order.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();

	/**
	 * Walks the list backwards, so an activity opened over another ends before the one beneath it.
	 */
	@After
	public void close() {
		// Paused first, as a user leaving them: the bus map's 60 s refresh timer stops in onPause.
		for (int i = opened.size() - 1; i >= 0; i--)
			opened.get(i).pause().stop().destroy();
	}

	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Intent intent) throws Exception {
		// The class comes from the intent's component, so the intent must name one; an intent read
		// back from a shadow can be passed straight in.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		return c.get();
	}

	private <T extends Activity> T open(Class<T> cls) throws Exception {
		return open(new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	/**
	 * entryHTML is a static, set before open so it is in place when the activity is built.
	 */
	private WebLevel1Activity page(String entry) throws Exception {
		WebLevel1Activity.entryHTML = entry;
		return open(WebLevel1Activity.class);
	}

	private static WebView view(WebLevel1Activity page) {
		return (WebView) page.findViewById(R.id.webview_web);
	}

	/**
	 * The resource id the drawable was loaded from.
	 */
	private static int drawn(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	/** The colour the map shows at a point, the map drawn with its overlays only. */
	private static int line(CNMapView map, double lat, double lon) {
		// A fresh transparent bitmap, so only what the overlays draw shows; each overlay draws in
		// list order with shadow false, and the map's own layers are left out.
		Bitmap bmp = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < map.getOverlays().size(); i++)
			map.getOverlays().get(i).draw(new Canvas(bmp), map, false);
		// Projects the point with the map's current centre and zoom; a point outside the view
		// makes getPixel throw.
		Point pt = map.getProjection().toPixels(new GeoPoint(lat, lon), null);
		return bmp.getPixel(pt.x, pt.y);
	}

	@Test
	public void mapTabFromTheBottomBar() throws Exception {
		// Opened through open so close takes Main down; 4 s of looper time pass the splash and the
		// delay before the bottom bar.
		Main main = open(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		main.findViewById(R.id.refactor_bottombar_button2).performClick();
		MyMapActivity map = (MyMapActivity) main.getLocalActivityManager().getCurrentActivity();
		assertSame(map.getWindow().getDecorView(), ((ViewGroup) main.findViewById(R.id.container)).getChildAt(0));
		// await fails on nothing, so the assertion after it checks that the traffic layer really
		// came on.
		await(() -> map.mMapView.isTraffic());
		assertTrue(map.mMapView.isTraffic());
		// This fix goes through the app's location client, and the map recentres on it.
		fix(39.9042, 116.4074);
		assertEquals(new GeoPoint(39.9042, 116.4074), map.mMapView.getMapCenter());
	}

	/** The taxi map over Main, which pauses: the GPS fixes reach it. */
	@Test
	public void taxiFromTheTrafficPage() throws Exception {
		ActivityController<Main> main = Jobs.start();
		opened.add(main);
		WebView page = (WebView) main.get().getLocalActivityManager().getCurrentActivity().findViewById(R.id.refactor_webview);
		// The traffic page asks the bridge for the taxi page; Main starts the taxi map, and
		// started reads the intent back.
		call(page, "JSAndroidBridge", "gotoPage", "taxi");
		Intent taxiMap = Jobs.started(main.get());
		// Main is paused by hand, as when an activity opens over it, before the taxi map is built.
		main.pause();
		TaxiMyMapActivity taxi = open(taxiMap);
		assertEquals(12, taxi.mMapView.getZoomLevel());
		// The fix must still reach the taxi map while Main stays paused.
		fix(31.2304, 121.4737, 0, System.currentTimeMillis());
		assertEquals(31.2304, TrafficeyeOlApp.lat02frombaidu, 0);
		assertEquals(new GeoPoint(31.2304, 121.4737), taxi.mMapView.getMapCenter());
	}

	/** 长安街 in data.json: stretches start at points 0 ("10 00 0"), 2 (20), 3 (30), 5 ("00 00 0", joins the 30) and 6 (10). */
	@Test
	public void customRouteColoursEachStretchByItsJam() throws Exception {
		WebLevel1Activity web = page("bus_index.html");
		// The arguments are start lon, start lat, end lon and end lat, all as strings.
		call(view(web), "JSAndroidBridge", "customRouteGotoMap", "116.31", "39.907", "116.495", "39.908");
		CustomMapActivity route = open(shadowOf(web).getNextStartedActivity());
		CNMapView map = route.mMapView;
		// Child 0 carries the start marker and child 1 the end marker.
		assertEquals(R.drawable.bus_start, drawn(map.getChildAt(0).getBackground()));
		assertEquals(R.drawable.bus_end, drawn(map.getChildAt(1).getBackground()));
		// The overlays are added later than setup, so they are awaited before anything is drawn.
		await(() -> map.getOverlays().size() == 4);
		// A full map draw must first put a non-transparent pixel at the centre before the
		// overlay-only colours are read.
		pixel(map, center(map), c -> c != 0);
		// Tracing the doc comment's stretches in order: the 10 shows green, the 20 yellow, the 30
		// red, the 00 red like the 30 it joins, and the last 10 green again.
		assertEquals(Color.GREEN, line(map, 39.907, 116.347));
		assertEquals(Color.YELLOW, line(map, 39.907, 116.3655));
		assertEquals(Color.RED, line(map, 39.90725, 116.3875));
		assertEquals(Color.RED, line(map, 39.908, 116.4265));
		assertEquals(Color.GREEN, line(map, 39.90825, 116.447));
	}

	@Test
	public void routeRefusedByTheServerIsShown() throws Exception {
		// The route's ends go in as string extras named startLon, startLat, endLon and endLat.
		CustomMapActivity route = open(new Intent(RuntimeEnvironment.getApplication(), CustomMapActivity.class)
				.putExtra("startLon", "2.35").putExtra("startLat", "48.85").putExtra("endLon", "116.495").putExtra("endLat", "39.908"));
		// The spinner going away marks the reply as handled; by then the failure toast is shown
		// and no overlay has been added.
		await(() -> route.progressbar.getVisibility() == View.GONE);
		assertEquals("路线查询失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertTrue(route.mMapView.getOverlays().isEmpty());
	}

	@Test
	public void busLineFromTypingToQuery() throws Exception {
		BusQueryActivity query = open(BusQueryActivity.class);
		EditText line = (EditText) query.findViewById(R.id.textfield_line);
		// The field is focused before typing, as a user does it; while focused it runs the timer
		// that the test on leaving the query checks.
		line.requestFocus();
		line.setText("1");
		ListView tips = (ListView) query.findViewById(R.id.tableview_line), directions = (ListView) query
				.findViewById(R.id.tableview_direction), stations = (ListView) query.findViewById(R.id.tableview_station);
		// await lets the suggestion request and the field's timer run until the tips list fills.
		await(() -> tips.getCount() > 0);
		assertEquals("[1路, 10路]", query.linenoList.toString());
		tips.performItemClick(null, 0, 0);
		await(() -> directions.getCount() > 0);
		// The first tip gives the line's two directions, one each way between the same two ends.
		assertEquals("[1路(四惠枢纽站-公主坟), 1路(公主坟-四惠枢纽站)]", query.directionList.toString());
		directions.performItemClick(null, 0, 0);
		// Picking the first direction lists its 11 stations at once, with no wait.
		assertEquals(11, stations.getCount());
		// Row 9, the tenth station, is the one sent as stationName; BusMapActivity marks child 9
		// as the user's station.
		stations.performItemClick(null, 9, 0);
		query.findViewById(R.id.button_bus_query).performClick();
		// The query starts BusStationActivity with the chosen line and station as extras.
		Intent next = shadowOf(query).getNextStartedActivity();
		assertEquals(BusStationActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1路(四惠枢纽站-公主坟)", next.getStringExtra("linename"));
		assertEquals("木樨地", next.getStringExtra("stationName"));
	}

	/** The line server answering with an error reply, which has no result: no direction is listed. */
	@Test
	public void busLineErrorReplyListsNoDirection() throws Exception {
		BusQueryActivity query = open(BusQueryActivity.class);
		EditText line = (EditText) query.findViewById(R.id.textfield_line);
		line.requestFocus();
		line.setText("1");
		ListView tips = (ListView) query.findViewById(R.id.tableview_line);
		await(() -> tips.getCount() > 0);
		// The error server is swapped in only after the suggestions have arrived, so only the
		// direction request gets the error reply.
		HttpServer error = Jobs.answering("{\"response\":{\"statusCode\":500,\"statusMsg\":\"error\"}}");
		try {
			// bus_url now points at the port the error server was given.
			GetXMLByHTTP.bus_url = "http://127.0.0.1:" + error.getAddress().getPort();
			tips.performItemClick(null, 0, 0);
			await(() -> query.indicator_direction.getVisibility() == View.GONE);
		} finally {
			// stop(0) closes the server without waiting for open exchanges.
			error.stop(0);
		}
		assertEquals(View.GONE, query.indicator_direction.getVisibility());
		assertTrue(query.directionList.isEmpty());
	}

	/** Leaving the bus query while the line field has the focus ends the field's timer. */
	@Test
	public void busQueryLeftWithTheLineFocusedEndsItsTimer() throws Exception {
		// Built by hand, not through open, since it is destroyed here and close must not destroy
		// it again.
		ActivityController<BusQueryActivity> c = Robolectric.buildActivity(BusQueryActivity.class).setup();
		c.get().findViewById(R.id.textfield_line).requestFocus();
		c.pause().stop().destroy();
		// c.get() still returns the destroyed activity, whose timer must now refuse new tasks.
		assertTrue(cancelled(c.get().timer));
	}

	/** The intent BusStationActivity's map button sends; the line runs on to its last station. */
	@Test
	public void busMapDrawsLineStationsAndBuses() throws Exception {
		BusMapActivity bus = open(new Intent(RuntimeEnvironment.getApplication(), BusMapActivity.class)
				.putExtra("linename", "1路(四惠枢纽站-公主坟)").putExtra("stationName", "木樨地"));
		CNMapView map = bus.mMapView;
		// Markers are child views added after the reply, hence the wait for the first child.
		await(() -> map.getChildCount() > 0);
		assertEquals(View.GONE, bus.progressbar.getVisibility());
		assertEquals(R.drawable.bus_start, drawn(map.getChildAt(0).getBackground()));
		assertEquals(R.drawable.bus_station, drawn(((ImageView) map.getChildAt(1).findViewById(R.id.bus_map_imageview_station)).getDrawable()));
		// Children 0 to 10 follow the line: the start, the stations, the user's station at 9 and
		// the end at 10; every child after that is a bus.
		assertEquals(R.drawable.bus_me, drawn(map.getChildAt(9).getBackground()));
		assertEquals(R.drawable.bus_end, drawn(map.getChildAt(10).getBackground()));
		assertTrue(map.getChildCount() > 11);
		for (int i = 11; i < map.getChildCount(); i++)
			assertEquals(R.drawable.bus_bus, drawn(map.getChildAt(i).getBackground()));
		// The map glides to the user's station, 木樨地.
		until(() -> map.getMapCenter().equals(new GeoPoint(39.907, 116.337)));
		pixel(map, center(map), c -> c != 0);
		// Between 木樨地 and 公主坟, the last station.
		assertEquals(Color.BLUE, line(map, 39.907, 116.3235));
	}

	@Test
	public void busLineTheServerDoesNotKnowIsShownAndStopsTheSpinner() throws Exception {
		// The toast is awaited because the reply comes back asynchronously; afterwards the spinner
		// must be gone and back usable.
		BusMapActivity bus = open(new Intent(RuntimeEnvironment.getApplication(), BusMapActivity.class)
				.putExtra("linename", "9路(甲-乙)").putExtra("stationName", "甲"));
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("没有查询到相关数据", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, bus.progressbar.getVisibility());
		assertTrue(bus.button_back.isEnabled());
	}

	/** The bus detail request failing (nothing answers at the bus host): the spinner goes and back works. */
	@Test
	public void busMapRequestThatFailsStopsTheSpinner() throws Exception {
		// Set before the map opens, so its very first request goes to a port where nothing
		// listens.
		GetXMLByHTTP.bus_url = "http://127.0.0.1:1";
		BusMapActivity bus = open(new Intent(RuntimeEnvironment.getApplication(), BusMapActivity.class)
				.putExtra("linename", "1路(四惠枢纽站-公主坟)").putExtra("stationName", "木樨地"));
		await(() -> bus.progressbar.getVisibility() == View.GONE);
		assertEquals(View.GONE, bus.progressbar.getVisibility());
		assertTrue(bus.button_back.isEnabled());
	}

	@Test
	public void chosenLocationGoesBackToThePage() throws Exception {
		WebLevel1Activity web = page("pcar_index.html");
		call(view(web), "JSAndroidBridge", "chooseLocation", "start");
		// The bridge starts ShareCarActivity for a result; the request is read back so the result
		// can be routed to web.
		IntentForResult asked = shadowOf(web).getNextStartedActivityForResult();
		ShareCarActivity pick = open(asked.intent);
		// Saving sets the pick's result code and result intent.
		pick.findViewById(R.id.button_share_car_save).performClick();
		// receiveResult hands the pick's result to web as onActivityResult would, matched by the
		// request's intent.
		shadowOf(web).receiveResult(asked.intent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
		// The page gets the chosen side, lon, lat and a label built from them, all in one
		// javascript: URL.
		assertEquals("javascript:window.callbackChooseLocation('start','116.46667','39.97777','地图选点(116.46667,39.97777)');",
				shadowOf(view(web)).getLastLoadedUrl());
	}

	@Test
	public void shownPointGoesBackToThePage() throws Exception {
		WebLevel1Activity web = page("bus_index.html");
		// The arguments are lon, lat, two names and the side.
		call(view(web), "JSAndroidBridge", "displayPointInMap", "116.3975", "39.9087", "天安门", "东长安街", "end");
		IntentForResult asked = shadowOf(web).getNextStartedActivityForResult();
		RouteMapPointActivity point = open(asked.intent);
		point.findViewById(R.id.button_route_point_map_go).performClick();
		shadowOf(web).receiveResult(asked.intent, shadowOf(point).getResultCode(), shadowOf(point).getResultIntent());
		// The callback carries lon, lat, the first name and the side, but not the second name.
		assertEquals("javascript:window.callbackDisplayPointInMap ('116.3975','39.9087','天安门','end');",
				shadowOf(view(web)).getLastLoadedUrl());
	}

	@Test
	public void routesFromThePageAreDrawn() throws Exception {
		WebLevel1Activity web = page("bus_index.html");
		String bus = "[[116.30,39.90],[116.30,40.10],[116.40,39.90]]";
		call(view(web), "JSAndroidBridge", "displayRouteInMap", "116.30", "39.90", "116.40", "39.90", bus);
		Intent shown = shadowOf(web).getNextStartedActivity();
		// A bus route goes out as page type 3, with the route JSON passed through unchanged.
		assertEquals(3, shown.getIntExtra("pageType", 0));
		assertEquals(bus, shown.getStringExtra("routeJSON"));
		// Opened so its controller is closed after the test, though nothing here checks its
		// drawing.
		open(shown);
		// A walk or drive route: the page gives its ends, which the line joins.
		call(view(web), "JSAndroidBridge", "displayWalkDriveRouteInMap", "116.30", "39.90", "116.40", "39.90", "1");
		RouteMapLineActivity walk = open(shadowOf(web).getNextStartedActivity());
		// Waits for a full draw before the overlays are sampled.
		pixel(walk.mMapView, center(walk.mMapView), c -> c != 0);
		// 116.35 lies halfway between the ends 116.30 and 116.40 at latitude 39.90, so the blue
		// line must pass there.
		assertEquals(Color.BLUE, line(walk.mMapView, 39.90, 116.35));
	}
}
