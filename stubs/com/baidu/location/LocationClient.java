// Stand-in for Baidu location's LocationClient: hands on to Android's LocationManager. start() asks
// for fixes on the main looper (GPS provider when the option opens GPS, every scan span), stop()
// removes the request; each fix the device reports reaches every registered BDLocationListener.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();

	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			BDLocation fix = new BDLocation(location.getLatitude(), location.getLongitude());
			for (BDLocationListener listener : listeners) {
				listener.onReceiveLocation(fix);
			}
		}
	};

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		String provider = option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		// scanSpan becomes the minimum time between fixes, so 0 asks for every fix; Baidu's client
		// locates only once for spans under 1000 ms.
		locationManager.requestLocationUpdates(provider, option.scanSpan, 0, fixListener,
				Looper.getMainLooper());
	}

	public void stop() {
		locationManager.removeUpdates(fixListener);
	}
}
