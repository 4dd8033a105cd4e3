/*
 * Shadows LocationManager as ShadowLocationManager does, changing only the two GpsStatus listener
 * calls.
 */
package rocket.trafficeye.android.hmi;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Android refuses the GpsStatus listener calls only to apps that target API 31 or later; this app
 * targets 8, so they work on any device. Robolectric refuses them above API 30 whatever the app
 * targets: this shadow lets them through (no satellite status is ever reported).
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {
	/**
	 * Reports every listener as added without storing it, so none is ever called back.
	 */
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		return true;
	}

	/**
	 * Nothing was stored, so there is nothing to remove.
	 */
	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
	}
}
