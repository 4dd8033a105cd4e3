/*
 * Draws a route line on its own map screen. It starts the shared map manager and reads the two
 * ends from the launching intent; for bus routes it replaces the line with the points of
 * routeJSON. The line is a blue polyline overlay, the map is centred on the start, and start and
 * end pins are added as map child views. Location fixes move a marker for the user's own place
 * without moving the map.
 */
package rocket.trafficeye.android.hmi;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNManager;
import vallavia.cenmapsdk.android.map.CNMapView;
import vallavia.cenmapsdk.android.map.CNOverlayPolyline;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.baidu.location.BDLocation;

/**
 * Draws a route a page gives, with its start and end marked (extras startLon, startLat, endLon,
 * endLat in degrees, int pageType). pageType 3 is a bus route: extra routeJSON holds its line as
 * an array of [lon, lat] pairs in degrees, e.g. [[116.39,39.90],[116.40,39.91]]. The walk and
 * drive pages (other pageTypes) give only the two ends, which the line joins.
 */
public class RouteMapLineActivity extends LocatingMapActivity {
	/**
	 * Newest live instance, cleared in onDestroy only if it still points here.
	 */
	public static RouteMapLineActivity mMyMapActivity = null;
	public CNMapView mMapView = null;
	private ImageView mMyLoc = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrafficeyeOlApp app = (TrafficeyeOlApp) this.getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = CNManager.createMgr(getApplication());
			app.mBMapMan.init(app.mStrKey, new TrafficeyeOlApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		setContentView(R.layout.route_map_line_layout);
		super.initMapActivity();
		mMapView = (CNMapView) findViewById(R.id.mapView_route_line);
		findViewById(R.id.imagebutton_route_line_map_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		Bundle bundle = getIntent().getExtras();
		// The extras are degree strings; a missing or non-numeric one makes Double.parseDouble
		// throw, and the screen fails to open.
		GeoPoint start = new GeoPoint(Double.parseDouble(bundle.getString("startLat")), Double.parseDouble(bundle.getString("startLon")));
		GeoPoint end = new GeoPoint(Double.parseDouble(bundle.getString("endLat")), Double.parseDouble(bundle.getString("endLon")));
		// Walk and drive pages get a straight line from start to end.
		GeoPoint[] points = { start, end };
		// getInt gives 0 when pageType is absent, so such a launch draws the straight line.
		if (bundle.getInt("pageType") == 3) {
			JSONArray route = JSON.parseArray(bundle.getString("routeJSON"));
			points = new GeoPoint[route.size()];
			// Each pair is [lon, lat], so index 1 is the latitude: [116.39,39.90] becomes
			// GeoPoint(39.90, 116.39), stored as lat 39900000, lon 116390000.
			for (int i = 0; i < points.length; i++)
				points[i] = new GeoPoint(route.getJSONArray(i).getDoubleValue(1), route.getJSONArray(i).getDoubleValue(0));
		}
		CNOverlayPolyline polyline = new CNOverlayPolyline();
		polyline.setData(points);
		Paint paint = new Paint();
		paint.setStrokeWidth(10);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);
		polyline.setPaint(paint);
		mMapView.getOverlays().add(polyline);
		// The map is centred on the start only; it does not zoom to fit the whole line.
		mMapView.getController().setCenter(start);
		addMarker(R.drawable.bus_start, start);
		addMarker(R.drawable.bus_end, end);
		mMyMapActivity = this;
	}

	/**
	 * Bottom-centre gravity puts the foot of the image on the point, so a pin's tip marks the
	 * place.
	 */
	private void addMarker(int drawable, GeoPoint point) {
		ImageView marker = new ImageView(this);
		marker.setImageResource(drawable);
		mMapView.addView(marker, new CNMapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, point, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}

	/** Marks the user's place; the map stays on the route. */
	public void locationChanged(BDLocation location) {
		// The marker is made once; on later fixes it is removed and added back with new layout
		// params, which is how it moves.
		if (mMyLoc == null) {
			mMyLoc = new ImageView(this);
			mMyLoc.setImageResource(R.drawable.map_gps);
		} else
			mMapView.removeView(mMyLoc);
		mMapView.addView(mMyLoc, new CNMapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				new GeoPoint(location.getLatitude(), location.getLongitude()), Gravity.CENTER));
	}

	@Override
	protected void onDestroy() {
		if (mMyMapActivity == this)
			mMyMapActivity = null;
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return true;
	}
}
