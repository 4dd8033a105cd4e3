/*
 * Tests the map SDK under Robolectric with native graphics, with StubServerRule active around each
 * test. Tests that build a CNMapView first create and initialise a CNManager, then destroy it in
 * finally even when an assertion fails. The drawing test redraws a 400 by 300 view into a bitmap
 * until tile colours appear, then until traffic changes them. The other tests call the engine's
 * coordinate and tile maths, the zoom limits and the distance formula directly.
 */
package vallavia.cenmapsdk.android.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.View.MeasureSpec;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import rocket.trafficeye.android.hmi.StubServerRule;
import stubserver.TileHandler;
import vallavia.cenmapsdk.android.CNCommon;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.map.CNMapView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CNMapTest {
	@Rule
	public StubServerRule stub = new StubServerRule();
	/**
	 * A one-element array lets the anonymous listener write it; -1 means onGetPermissionState has
	 * not run yet.
	 */
	private final int[] permissionState = {-1};

	private CNManager initMgr(Context context) {
		CNManager mgr = CNManager.createMgr(context);
		mgr.init("YOUR_CENMAP_KEY", new ICNGeneralListener() {
			public void onGetNetworkState(int iError) {
			}

			public void onGetPermissionState(int iError) {
				permissionState[0] = iError;
			}
		});
		return mgr;
	}

	/**
	 * Redraws the view until its pixel at (x, y) is (or, with is false, is no longer) color,
	 * idling the main looper for the workers' results.
	 */
	private static int waitForPixel(CNMapView view, Bitmap bmp, int x, int y, int color, boolean is) throws Exception {
		// Runs at most 200 rounds of 50 ms, about 10 s. It never fails by itself, so the caller
		// asserts on the returned pixel. If the pixel already matches, no round runs.
		for (int i = 0; i < 200 && (bmp.getPixel(x, y) == color) != is; i++) {
			Thread.sleep(50);
			// Runs what the workers posted to the main looper, so the next draw sees their
			// results.
			shadowOf(Looper.getMainLooper()).idle();
			view.draw(new Canvas(bmp));
		}
		return bmp.getPixel(x, y);
	}

	@Test
	public void startedMapDrawsTilesFromTheServer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		CNManager mgr = initMgr(app);
		try {
			mgr.start();
			CNMapView view = new CNMapView(app);
			view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
			view.layout(0, 0, 400, 300);
			Bitmap bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);

			// The centre and two opposite corners, so the whole view must be covered, not only the
			// middle tile.
			for (int[] xy : new int[][] {{200, 150}, {0, 0}, {399, 299}})
				assertEquals(TileHandler.MAP_DAY, waitForPixel(view, bmp, xy[0], xy[1], TileHandler.MAP_DAY, true));
			assertEquals(0, permissionState[0]);

			view.setTraffic(true);
			// Waits until the centre leaves MAP_DAY, then asks only that the new colour be greener
			// than it is red.
			int traffic = waitForPixel(view, bmp, 200, 150, TileHandler.MAP_DAY, false);
			assertTrue(Color.green(traffic) > Color.red(traffic));
		} finally {
			mgr.destroy();
		}
	}

	@Test
	public void screenToMapToScreenIsTheSamePixel() {
		CNMapCoreEngine engine = new CNMapCoreEngine();
		// Sets a 480 by 800 screen whose centre pixel, as the next lines show, is (240, 400).
		engine.setMapSageInfo(480, 800, 240, 400);
		assertEquals(0, engine.requestLocMap(116397428, 39909230, 15));
		GeoPoint center = engine.convertScr2Map(240, 400);
		assertEquals(116397428, center.lon, 1);
		assertEquals(39909230, center.lat, 1);
		for (int[] xy : new int[][] {{0, 0}, {479, 799}, {100, 600}}) {
			GeoPoint pt = engine.convertScr2Map(xy[0], xy[1]);
			// Exact equality: the rounding in the two conversions must bring every pixel back to
			// itself.
			assertEquals(new Point(xy[0], xy[1]), engine.convertMap2Scr(pt.lon, pt.lat));
		}
		GeoPoint northEast = engine.convertScr2Map(479, 0);
		// Screen x grows east and y grows south, so the top-right pixel is north-east of the
		// centre.
		assertTrue(northEast.lon > center.lon && northEast.lat > center.lat);
	}

	@Test
	public void tileListCoversTheView() {
		// Beijing at level 12 is tile x 3372, y 1552 of the z/x/y grid the tile servers share.
		CNMapCoreEngine.LL beijing = CNMapCoreEngine.convertE62LonLat(new GeoPoint(39904200, 116407400));
		// Worked example: x = (116.4074 + 180) / 360 × 4096 ≈ 3372.5 and the Mercator y ≈ 1552.3,
		// both floored. A 1 by 1 view at pixel (0, 0) shows only that tile.
		assertEquals(Arrays.asList(new Point(3372, 1552)), CNMapCoreEngine.getTileList(beijing, 12, 1, 1, 0, 0));
		// At level 3, lon 0 lat 0 is a tile corner: a 256 px view centred there shows four tiles.
		CNMapCoreEngine.LL origin = CNMapCoreEngine.convertE62LonLat(new GeoPoint(0, 0));
		// Level 3 is 8 tiles across, so lon 0 and lat 0 both fall on tile edge 4. The list runs
		// row by row, with x first.
		assertEquals(Arrays.asList(new Point(3, 3), new Point(4, 3), new Point(3, 4), new Point(4, 4)),
				CNMapCoreEngine.getTileList(origin, 3, 256, 256, 128, 128));
		// The origin sits at view pixel (128, 128) and is the bottom-right corner of tile (3, 3),
		// so that 256 px tile starts at 128 − 256 = −128.
		assertEquals(new Point(-128, -128), CNMapCoreEngine.getTileDrawPosInScreen(origin, new Point(3, 3), 3, 128, 128));
	}

	@Test
	public void zoomStaysWithinLevels3To17() {
		CNManager mgr = initMgr(RuntimeEnvironment.getApplication());
		try {
			CNMapView view = new CNMapView(RuntimeEnvironment.getApplication());
			assertEquals(10, view.getZoomLevel());
			// Levels outside 3 to 17 are ignored, not clamped: after 18 and 2 the level is still
			// the default 10.
			view.getController().setZoom(18);
			view.getController().setZoom(2);
			assertEquals(10, view.getZoomLevel());
			view.getController().setZoom(17);
			assertEquals(17, view.getZoomLevel());
			view.getController().setZoom(3);
			assertEquals(3, view.getZoomLevel());
		} finally {
			mgr.destroy();
		}
	}

	@Test
	public void fastDistanceIsInMetres() {
		// One degree along a meridian on a sphere of radius 6371 km is 6371000 × π / 180 ≈ 111195
		// m; the test allows 50 m either way.
		assertEquals(111195, CNCommon.calcFastDistance(new GeoPoint(39000000, 116000000), new GeoPoint(40000000, 116000000)), 50);
		// Beijing to Tianjin: 109.67 km on the great circle.
		assertEquals(109670, CNCommon.calcFastDistance(new GeoPoint(39904200, 116407400), new GeoPoint(39133600, 117205400)), 200);
	}
}
