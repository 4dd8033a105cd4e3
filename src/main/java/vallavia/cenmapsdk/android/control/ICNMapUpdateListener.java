/*
 * CNMapView implements this by laying out again and redrawing.
 */
package vallavia.cenmapsdk.android.control;

/**
 * Told by CNMapMgr, on the main thread, that the map must be drawn again.
 */
public interface ICNMapUpdateListener {
	void onMapUpdated();
}
