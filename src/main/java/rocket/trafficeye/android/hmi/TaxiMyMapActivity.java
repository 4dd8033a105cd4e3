/*
 * Shows the taxi heat map on its own map screen: it starts the shared map manager, turns the taxi
 * layer on at zoom 12, centres on the first location fix, and turns the layer off again when
 * destroyed.
 */
package rocket.trafficeye.android.hmi;

import android.os.Bundle;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNManager;
import vallavia.cenmapsdk.android.map.CNMapView;

import com.baidu.location.BDLocation;

/**
 * The taxi heat map: the map with the taxi layer on, at a level the heat-map server draws
 * (12-16), centred on the user's first location fix.
 */
public class TaxiMyMapActivity extends LocatingMapActivity {
	/**
	 * Newest live instance; cleared on destroy only if it still points here.
	 */
	public static TaxiMyMapActivity mMyMapActivity = null;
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
		setContentView(R.layout.taxi_map_layout);
		super.initMapActivity();
		mMapView = (CNMapView) findViewById(R.id.taxi_heatMap);
		// 12 is the lowest level in the 12-16 range the heat-map server draws.
		mMapView.getController().setZoom(12);
		mMapView.setTaxi(true);
		mMyMapActivity = this;
	}

	public void locationChanged(BDLocation location) {
		// Later fixes leave the map where the user has moved it.
		if (!mLocated) {
			mLocated = true;
			mMapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
		}
	}

	/** The map manager is shared: the other map screens do not show the taxi layer. */
	@Override
	protected void onDestroy() {
		mMapView.setTaxi(false);
		if (mMyMapActivity == this)
			mMyMapActivity = null;
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
