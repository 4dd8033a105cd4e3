/*
 * Runs the map tab. It makes sure the application's shared map manager exists and is started,
 * shows the map, and sets the traffic layer to match transformdisplay once the manager allows it.
 * The location client calls locationChanged, which centres the map once. The static fields hold
 * the layer switches and a public handle on the live instance.
 */
package rocket.trafficeye.android.hmi;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNManager;
import vallavia.cenmapsdk.android.map.CNMapActivity;
import vallavia.cenmapsdk.android.map.CNMapView;

import com.baidu.location.BDLocation;

/**
 * The map tab, shown inside Main: the map with the traffic layer, centred on the user's first
 * location fix.
 */
public class MyMapActivity extends CNMapActivity {
	/**
	 * The instance most recently created; onDestroy clears it only if it still points here, so an
	 * older instance going away does not wipe a newer one.
	 */
	public static MyMapActivity mMyMapActivity = null;
	/** Set by MeRewardsPopActivity when its popup opens over the map tab. */
	public static boolean isShowActivity = false;
	/** The map layers shown (1) or hidden (0): traffic, shared tracks, events. Main saves them at exit. */
	public static int transformdisplay = 1;
	public static int trackdisplay = 0;
	public static int eventdisplay = 0;

	public CNMapView mMapView = null;
	private boolean mLocated = false;
	/**
	 * Built with the activity on the main thread, so the traffic retries run there too.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TrafficeyeOlApp app = (TrafficeyeOlApp) this.getApplication();
		// Main creates the map manager but leaves it stopped; the map draws only once it is started.
		if (app.mBMapMan == null) {
			app.mBMapMan = CNManager.createMgr(getApplication());
			app.mBMapMan.init(app.mStrKey, new TrafficeyeOlApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		setContentView(R.layout.map_layout);
		super.initMapActivity();
		mMapView = (CNMapView) findViewById(R.id.bmapsView);
		// Runs once now: if the manager is already allowed, it sets traffic straight away;
		// otherwise it re-posts itself every 100 ms until it is allowed.
		showTraffic.run();
		mMyMapActivity = this;
	}

	/** The manager ignores setTraffic until it has logged on, which a manager created just now has not. */
	private Runnable showTraffic = new Runnable() {
		public void run() {
			if (CNManager.getMgr().isPermissionOk())
				mMapView.setTraffic(transformdisplay == 1);
			else
				mHandler.postDelayed(this, 100);
		}
	};

	/** The first fix centres the map; later ones leave the user's panning alone. */
	public void locationChanged(BDLocation location) {
		Log.v("zc", "map location " + location.getLongitude() + "," + location.getLatitude());
		if (!mLocated) {
			mLocated = true;
			mMapView.getController().setCenter(new GeoPoint(location.getLatitude(), location.getLongitude()));
		}
	}

	@Override
	protected void onDestroy() {
		// Stops a pending traffic retry, which would otherwise run against this destroyed screen's
		// map view.
		mHandler.removeCallbacks(showTraffic);
		if (mMyMapActivity == this)
			mMyMapActivity = null;
		super.onDestroy();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
