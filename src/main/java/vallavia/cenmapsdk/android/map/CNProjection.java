/*
 * Maps geographic points to screen pixels by asking the shared map manager, and can write the
 * result into a Point the caller passes in.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Point;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNManager;

/**
 * Converts map points to the map view's pixels.
 */
public class CNProjection {
	CNProjection() {
	}

	/**
	 * The point's pixel in the view, written into out when out is given. Null until the manager
	 * has logged on.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		// Longitude comes first; both values are the E6 integers that GeoPoint stores.
		Point pt = CNManager.getMgr().getMapMgr().convert_map2scr(in.getLongitudeE6(), in.getLatitudeE6());
		if (pt == null || out == null)
			return pt;
		out.set(pt.x, pt.y);
		return out;
	}
}
