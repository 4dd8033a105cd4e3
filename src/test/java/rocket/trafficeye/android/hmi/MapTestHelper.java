package rocket.trafficeye.android.hmi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import vallavia.cenmapsdk.android.map.CNMapView;

/** What the map tests share: a location fix, the map's pixels, waiting for the server, a page's bridge call. */
final class MapTestHelper {
	/** A fix from the device, through the app's location client as Main starts it. */
	static void fix(double lat, double lon) {
		TrafficeyeOlApp app = (TrafficeyeOlApp) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		app.mLocationClient.start();
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws the map until its pixel at pt passes the test, idling for the manager and the tiles. */
	static int pixel(CNMapView map, Point pt, IntPredicate until) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 200 && !until.test(bmp.getPixel(pt.x, pt.y)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			map.draw(new Canvas(bmp));
		}
		return bmp.getPixel(pt.x, pt.y);
	}

	static Point center(CNMapView map) {
		return new Point(map.getWidth() / 2, map.getHeight() / 2);
	}

	/** Runs the main thread until done holds, while the app's server calls run on their threads. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Calls a method of the page's bridge object, as the page's script does. */
	static void bridge(WebView page, String object, String method, String... args) throws Exception {
		Object bridge = shadowOf(page).getJavascriptInterface(object);
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(method, types);
		m.setAccessible(true);
		m.invoke(bridge, (Object[]) args);
	}
}
