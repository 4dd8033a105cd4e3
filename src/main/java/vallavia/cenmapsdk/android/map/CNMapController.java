/*
 * Each call reaches the shared manager through CNManager.getMgr, so every CNMapView's controller
 * moves the same map.
 */
package vallavia.cenmapsdk.android.map;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNManager;

/**
 * Moves and zooms the map shown by CNMapView; the manager must exist before it is called.
 */
public class CNMapController {
	/**
	 * Package-private: only CNMapView creates controllers.
	 */
	CNMapController() {
	}

	public void setCenter(GeoPoint pt) {
		CNManager.getMgr().getMapMgr().setMapCenter(pt);
	}

	/** Levels outside 3..17 are ignored. */
	public void setZoom(int zoomLevel) {
		CNManager.getMgr().getMapMgr().setZoom(zoomLevel);
	}

	/** Slides the map to the point, or jumps there when it is far away. */
	public void animateTo(GeoPoint pt) {
		CNManager.getMgr().getMapMgr().animateTo(pt);
	}
}
