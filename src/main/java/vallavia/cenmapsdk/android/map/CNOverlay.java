/*
 * Base type for map drawings: each subclass paints itself onto the canvas the map view hands it.
 */
package vallavia.cenmapsdk.android.map;

import android.graphics.Canvas;

/**
 * Something drawn over the map, above the tiles and below the child views, on every redraw.
 */
public abstract class CNOverlay {
	public abstract void draw(Canvas canvas, CNMapView mapView, boolean shadow);
}
