/*
 * Shows one place from the launching intent on its own map screen. It starts the shared map
 * manager, fills the name and address labels, centres the map on the place and pins it. Go returns
 * the launching intent to the caller as its result, while back just finishes. Location fixes move
 * a marker for the user's place without moving the map.
 */
package rocket.trafficeye.android.hmi;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNManager;
import vallavia.cenmapsdk.android.map.CNMapView;

import com.baidu.location.BDLocation;

/**
 * Shows the place a page gives (extras lon, lat in degrees, locationName, addr, type) with a pin,
 * its name and address. "Go" hands the same extras back (WebLevel1Activity's RET_POINT_MAP);
 * back returns nothing.
 */
public class RouteMapPointActivity extends LocatingMapActivity {
	/**
	 * Newest live instance; onDestroy clears it only when it still points here.
	 */
	public static RouteMapPointActivity mMyMapActivity = null;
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
		setContentView(R.layout.route_map_point_layout);
		super.initMapActivity();
		mMapView = (CNMapView) findViewById(R.id.mapView_route_point);
		Bundle bundle = getIntent().getExtras();
		((TextView) findViewById(R.id.route_textview_locationName1)).setText(bundle.getString("locationName"));
		((TextView) findViewById(R.id.route_textview_addr)).setText(bundle.getString("addr"));
		// lat and lon are degree strings; GeoPoint takes latitude first, and a missing or
		// non-numeric value makes parseDouble throw.
		GeoPoint point = new GeoPoint(Double.parseDouble(bundle.getString("lat")), Double.parseDouble(bundle.getString("lon")));
		mMapView.getController().setCenter(point);
		ImageView pin = new ImageView(this);
		pin.setImageResource(R.drawable.pin);
		// Anchored bottom-centre so the pin's foot sits on the place.
		mMapView.addView(pin, new CNMapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, point, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		findViewById(R.id.imagebutton_route_point_map_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_route_point_map_go).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The launching intent itself is the result, so the caller gets back exactly the
				// extras it sent.
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
		mMyMapActivity = this;
	}

	/** Marks the user's place; the map stays on the point shown. */
	public void locationChanged(BDLocation location) {
		// Made once, then removed and re-added at the new position on each later fix.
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
		return false;
	}
}
