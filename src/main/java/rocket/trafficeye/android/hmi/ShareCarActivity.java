/*
 * Lets the user pick a place by panning the map under a fixed centre mark. The first location fix
 * centres the map on the user. Save reads the map centre, formats it, and returns it to the caller
 * with the type it was started with. Back finishes with no result.
 */
package rocket.trafficeye.android.hmi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNManager;
import vallavia.cenmapsdk.android.map.CNMapView;

import com.baidu.location.BDLocation;

/**
 * Picks a place for car sharing: the user moves the map under the mark in its centre and
 * confirms. The result (for WebLevel1Activity's RET_SHARE_CAR) has lon, lat and poiName of the
 * place, in degrees, and the type the page asked with.
 */
public class ShareCarActivity extends LocatingMapActivity {
	public static ShareCarActivity mMyMapActivity = null;
	public CNMapView mMapView = null;
	private boolean mLocated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrafficeyeOlApp app = (TrafficeyeOlApp) this.getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = CNManager.createMgr(getApplication());
			app.mBMapMan.init(app.mStrKey, new TrafficeyeOlApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		setContentView(R.layout.share_car_map_layout);
		super.initMapActivity();
		mMapView = (CNMapView) findViewById(R.id.map_share_car);
		findViewById(R.id.button_share_car_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_share_car_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The map centre is the point under the mark.
				GeoPoint pt = mMapView.getMapCenter();
				// E6 integers divided by 1E6 give degree text; for example, 39900000 becomes
				// "39.9".
				String lon = "" + pt.getLongitudeE6() / 1E6;
				String lat = "" + pt.getLatitudeE6() / 1E6;
				Intent data = new Intent();
				data.putExtra("lon", lon);
				data.putExtra("lat", lat);
				// A display name built from the share_car_poi_name format with lon and lat filled
				// in.
				data.putExtra("poiName", getString(R.string.share_car_poi_name, lon, lat));
				// Echoed from the launching intent; null if the caller sent no type.
				data.putExtra("type", getIntent().getStringExtra("type"));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		mMyMapActivity = this;
	}

	/** The first fix puts the user's place under the mark. */
	public void locationChanged(BDLocation location) {
		// Only the first fix moves the map, so later fixes do not pull it away from where the user
		// has panned.
		if (!mLocated) {
			mLocated = true;
			mMapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
		}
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
