/*
 * Drives the map screens under Robolectric with native graphics, against the stub tile server, and
 * checks what they draw and how they react to gestures, fixes and taps. Each test builds one
 * activity through open, which keeps its controller in screen so that close can destroy it after
 * the test. Synthetic multi-touch events are built by touch and combined into pinch and double-tap
 * gestures. Several tests reach into the map manager singleton returned by CNManager.getMgr() to
 * read its state, and two of them read private fields reflectively.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.cancelled;
import static rocket.trafficeye.android.hmi.Jobs.center;
import static rocket.trafficeye.android.hmi.Jobs.fix;
import static rocket.trafficeye.android.hmi.Jobs.pixel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.function.IntPredicate;

import stubserver.TileHandler;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNManager;
import vallavia.cenmapsdk.android.control.CNMapMgr;
import vallavia.cenmapsdk.android.map.CNMapView;

/** The map screens, opened as Main and the pages open them, against the stub tile server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreensTest {
	@Rule
	public StubServerRule stub = new StubServerRule();
	/**
	 * Set by open and destroyed by close; a test that opens more than one screen must leave the
	 * one it still needs here.
	 */
	private ActivityController<? extends Activity> screen;

	/**
	 * Destroys the last screen that open built (or whichever one a test put back into screen).
	 */
	@After
	public void close() {
		// The app destroys the map manager when Robolectric terminates it.
		screen.destroy();
	}

	/**
	 * Runs the whole create, start and resume sequence through setup(), with the given extras on
	 * an explicit intent, and returns the typed activity.
	 */
	private <T extends Activity> T open(Class<T> cls, Bundle extras) {
		screen = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls).putExtras(extras)).setup();
		return cls.cast(screen.get());
	}

	@Test
	public void mapTabShowsTrafficAndCentresOnTheFix() throws Exception {
		MyMapActivity map = open(MyMapActivity.class, new Bundle());
		// A green channel above the red channel is taken to mean traffic colouring, not plain map.
		IntPredicate traffic = c -> Color.green(c) > Color.red(c);
		// The predicate goes to pixel and is also tested on the colour that pixel returns.
		assertTrue(traffic.test(pixel(map.mMapView, center(map.mMapView), traffic)));
		fix(39.9042, 116.4074);
		// A position fix re-centres the map on exactly the fixed coordinates.
		assertEquals(new GeoPoint(39.9042, 116.4074), map.mMapView.getMapCenter());
	}

	/** One event of a gesture that began at down, with a finger at each point. */
	private static void touch(View v, long down, long at, int action, Point... fingers) {
		// Each finger gets its array index as its pointer id, so the pointer index in the action
		// and the pointer id always match.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
		for (int i = 0; i < fingers.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = fingers[i].x;
			coords[i].y = fingers[i].y;
			coords[i].pressure = 1;
		}
		// The trailing arguments are meta state 0, button state 0, x and y precision 1, device id
		// 0, edge flags 0, source 0 and flags 0.
		v.dispatchTouchEvent(MotionEvent.obtain(down, at, action, fingers.length, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Two fingers on the map's middle row, each "from" pixels off its centre, moved in ten steps to "to" pixels off it. */
	private static void pinch(View v, int from, int to) {
		// Every event in the gesture shares this down time, and the event times are offsets from
		// it.
		long t = SystemClock.uptimeMillis();
		int y = v.getHeight() / 2, x = v.getWidth() / 2;
		// The first finger goes down alone at its starting offset left of centre.
		touch(v, t, t, MotionEvent.ACTION_DOWN, new Point(x - from, y));
		for (int i = 0; i <= 10; i++) {
			// For example, with from 150 and to 80, half runs 150, 143, 136, … 80, so the gap
			// between the fingers shrinks from 300 to 160 pixels.
			int half = from + (to - from) * i / 10;
			// At step 0 the second finger, pointer index 1, goes down; steps 1 to 10 are moves 20
			// ms apart, ending at 200 ms.
			touch(v, t, t + 20 * i, i == 0 ? MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT
					: MotionEvent.ACTION_MOVE, new Point(x - half, y), new Point(x + half, y));
		}
		// The second finger lifts at 220 ms and the first at 240 ms, in the reverse of the order
		// they went down.
		touch(v, t, t + 220, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				new Point(x - to, y), new Point(x + to, y));
		touch(v, t, t + 240, MotionEvent.ACTION_UP, new Point(x - to, y));
	}

	/**
	 * Two down/up taps on one point, each 50 ms long, with the second down coming 150 ms after the
	 * first.
	 */
	private static void doubleTap(View v, Point pt) {
		long t = SystemClock.uptimeMillis();
		touch(v, t, t, MotionEvent.ACTION_DOWN, pt);
		touch(v, t, t + 50, MotionEvent.ACTION_UP, pt);
		touch(v, t + 150, t + 150, MotionEvent.ACTION_DOWN, pt);
		touch(v, t + 150, t + 200, MotionEvent.ACTION_UP, pt);
	}

	/** Choose location: a double tap zooms in about the tapped place, a pinch out and in; the new level's tiles are drawn. */
	@Test
	public void mapZoomsByDoubleTapAndPinch() throws Exception {
		CNMapView map = open(ShareCarActivity.class, new Bundle()).mMapView;
		// Waits on the centre pixel until it shows the plain day tile colour, so the map has drawn
		// before its zoom level is read.
		pixel(map, center(map), c -> c == TileHandler.MAP_DAY);
		int level = map.getZoomLevel();
		// The screen point is converted to map coordinates before the tap, so the check after it
		// can find where that place moved.
		GeoPoint tapped = CNManager.getMgr().getMapMgr().convert_scr2map(map.getWidth() / 4, map.getHeight() / 4);
		doubleTap(map, new Point(map.getWidth() / 4, map.getHeight() / 4));
		assertEquals(level + 1, map.getZoomLevel());
		// After the zoom, the tapped place sits at the view's centre, so the map has re-centred on
		// it.
		assertEquals(center(map), map.getProjection().toPixels(tapped, null));
		assertEquals(TileHandler.MAP_DAY, pixel(map, center(map), c -> c == TileHandler.MAP_DAY));
		// Fingers closing from 300 to 160 pixels apart undo the double tap's level; spreading them
		// from 160 to 300 redoes it.
		pinch(map, 150, 80);
		assertEquals(level, map.getZoomLevel());
		pinch(map, 80, 150);
		assertEquals(level + 1, map.getZoomLevel());
		// Not beyond the manager's highest level.
		map.getController().setZoom(CNManager.getMgr().getMapMgr().mMaxScale);
		// At the manager's highest level, a double tap leaves the level unchanged.
		doubleTap(map, center(map));
		assertEquals(CNManager.getMgr().getMapMgr().mMaxScale, map.getZoomLevel());
	}

	@Test
	public void taxiHeatMapIsDrawnOverTheMap() throws Exception {
		TaxiMyMapActivity taxi = open(TaxiMyMapActivity.class, new Bundle());
		// The taxi screen opens at level 12.
		assertEquals(12, taxi.mMapView.getZoomLevel());
		// The day map's beige under translucent orange.
		IntPredicate heat = c -> Color.red(c) > 0xE9 && Color.blue(c) < 0x80;
		assertTrue(heat.test(pixel(taxi.mMapView, center(taxi.mMapView), heat)));
	}

	/** The taxi map opened twice over itself, then both closed: the first one's hourly timer ends too. */
	@Test
	public void taxiMapOpenedTwiceLeavesNoTimer() {
		open(TaxiMyMapActivity.class, new Bundle());
		// The first screen's controller is kept so that it can be put back for close to destroy.
		ActivityController<? extends Activity> first = screen;
		// The first screen's timer is read from the shared map manager before the second open can
		// replace it.
		Timer firstTimer = ReflectionHelpers.getField(CNManager.getMgr().getMapMgr(), "taxiTimer");
		open(TaxiMyMapActivity.class, new Bundle());
		// Only the second screen is destroyed here; the first is destroyed later by close, after
		// the assertion.
		screen.destroy();
		screen = first;
		// Opening or destroying the second screen must already have cancelled the timer the first
		// screen started.
		assertTrue(cancelled(firstTimer));
	}

	/** A glide to a point north of the centre: its first step goes part of the way north. */
	@Test
	public void mapGlidesNorthToAPoint() throws Exception {
		CNMapView map = open(ShareCarActivity.class, new Bundle()).mMapView;
		pixel(map, center(map), c -> c == TileHandler.MAP_DAY);
		CNMapMgr mgr = CNManager.getMgr().getMapMgr();
		// The centre is copied, so it cannot change along with the manager's live value.
		GeoPoint from = new GeoPoint(mgr.getMapCenter().getLatitudeE6(), mgr.getMapCenter().getLongitudeE6());
		// 200 screen pixels above the stage centre is north of it, so the target latitude is
		// higher than the start.
		GeoPoint to = mgr.convert_scr2map(mgr.getMapStageCenterX(), mgr.getMapStageCenterY() - 200);
		List<GeoPoint> centres = new ArrayList<GeoPoint>();
		// Every map update records a copy of the centre, which gives the glide's steps in order.
		mgr.setMapUpdateListener(() -> centres.add(new GeoPoint(mgr.getMapCenter().getLatitudeE6(), mgr.getMapCenter().getLongitudeE6())));
		map.getController().animateTo(to);
		// The glide's 30 ms ticks wait on the main looper; the first one runs 100 ms after the start.
		Thread.sleep(100);
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		shadowOf(Looper.getMainLooper()).idle();
		// Updates that still show the starting centre are skipped; the first that differs is the
		// glide's first step.
		GeoPoint step = centres.stream().filter(c -> !c.equals(from)).findFirst().get();
		// The first step has to fall strictly between the start and target latitudes
		// (microdegrees), so the glide moves in steps and does not jump.
		assertTrue(step.getLatitudeE6() > from.getLatitudeE6() && step.getLatitudeE6() < to.getLatitudeE6());
		// Once the looper is idle, the glide has ended exactly on the target.
		assertEquals(to, mgr.getMapCenter());
	}

	/** The app ends with map jobs still queued for the eight workers: the job manager's thread ends too. */
	@Test
	public void mapJobThreadEndsWhenTheAppEndsWithJobsQueued() throws Exception {
		open(ShareCarActivity.class, new Bundle());
		// The job manager and its message thread are private, so they are reached through
		// reflection.
		Object jobs = ReflectionHelpers.callInstanceMethod(CNManager.getMgr(), "getThreadMgr");
		Thread manager = ReflectionHelpers.getField(jobs, "mMsgMgrThread");
		Class<?> type = Class.forName("vallavia.cenmapsdk.android.control.ICNThreadMsg");
		// The proxy answers every call on the job interface by sleeping 200 ms and returning 0,
		// which keeps each job busy.
		Object job = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Thread.sleep(200);
			return 0;
		});
		// 20 jobs of 200 ms each leave work still queued when the app's manager is destroyed just
		// below.
		for (int i = 0; i < 20; i++)
			ReflectionHelpers.callInstanceMethod(jobs, "sendMsg", ClassParameter.from(type, job));
		TrafficeyeOlApp app = (TrafficeyeOlApp) RuntimeEnvironment.getApplication();
		app.mBMapMan.destroy();
		app.mBMapMan = null;
		// Waits at most 5 s, so a thread that never ends makes the test fail and not hang.
		manager.join(5000);
		assertFalse(manager.isAlive());
	}

	@Test
	public void chosenPlaceGoesBackWithThePagesType() {
		Bundle extras = new Bundle();
		// Whatever value is passed in type has to come back unchanged with the result.
		extras.putString("type", "start");
		ShareCarActivity pick = open(ShareCarActivity.class, extras);
		fix(39.9042, 116.4074);
		// Saving returns the current centre as the chosen place.
		pick.findViewById(R.id.button_share_car_save).performClick();
		ShadowActivity result = shadowOf(pick);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		Bundle back = result.getResultIntent().getExtras();
		// The longitude and latitude come back as decimal strings, and the place name embeds them
		// in lon,lat order.
		assertEquals("116.4074", back.getString("lon"));
		assertEquals("39.9042", back.getString("lat"));
		assertEquals("地图选点(116.4074,39.9042)", back.getString("poiName"));
		assertEquals("start", back.getString("type"));
	}

	@Test
	public void pointIsPinnedAndGoHandsItBack() throws Exception {
		Bundle extras = new Bundle();
		// Every pair given here is put into the extras and later expected back unchanged in the
		// result.
		String[][] given = { { "lon", "116.3975" }, { "lat", "39.9087" }, { "locationName", "天安门" },
				{ "addr", "东长安街" }, { "type", "end" } };
		for (String[] kv : given)
			extras.putString(kv[0], kv[1]);
		RouteMapPointActivity point = open(RouteMapPointActivity.class, extras);
		assertEquals("天安门", ((TextView) point.findViewById(R.id.route_textview_locationName1)).getText().toString());
		// A pixel that is not zero means the map has drawn.
		pixel(point.mMapView, center(point.mMapView), c -> c != 0);
		// A fresh layout pass, run by idling the looper, places the pin child view against the
		// now-drawn map.
		point.mMapView.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		View pin = point.mMapView.getChildAt(0);
		// The pin's bottom centre, its tip, has to sit on the view's centre.
		assertEquals(center(point.mMapView), new Point((pin.getLeft() + pin.getRight()) / 2, pin.getBottom()));
		point.findViewById(R.id.button_route_point_map_go).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(point).getResultCode());
		for (String[] kv : given)
			assertEquals(kv[1], shadowOf(point).getResultIntent().getStringExtra(kv[0]));
	}

	@Test
	public void busRouteIsDrawnThroughItsPoints() throws Exception {
		Bundle extras = new Bundle();
		extras.putString("startLon", "116.30");
		extras.putString("startLat", "39.90");
		extras.putString("endLon", "116.40");
		extras.putString("endLat", "39.90");
		// Route points are lon,lat pairs: the route goes from the start north to 40.10, then
		// south-east to the end.
		extras.putString("routeJSON", "[[116.30,39.90],[116.30,40.10],[116.40,39.90]]");
		extras.putInt("pageType", 3);
		RouteMapLineActivity line = open(RouteMapLineActivity.class, extras);
		CNMapView map = line.mMapView;
		pixel(map, center(map), c -> c != 0);
		// Halfway along the route's first leg, north of the start.
		Point leg = map.getProjection().toPixels(new GeoPoint(40.00, 116.30), null);
		// 40.00 lies halfway between 39.90 and 40.10 on the first leg, so that pixel has to be
		// blue.
		assertEquals(Color.BLUE, pixel(map, leg, c -> c == Color.BLUE));
		// A straight line from start to end would pass east of the start.
		Point chord = map.getProjection().toPixels(new GeoPoint(39.90, 116.35), null);
		// The chord's midpoint lies 0.05 degrees east of the start, away from both legs, so it
		// must not be blue.
		assertTrue(pixel(map, chord, c -> true) != Color.BLUE);
	}
}
