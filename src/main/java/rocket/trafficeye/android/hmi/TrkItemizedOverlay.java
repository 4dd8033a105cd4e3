/*
 * Map overlay that shows one marker, the drawable passed through boundCenterBottom, at the given
 * point, or no marker when the point is null. populate() runs after the list is filled, so the
 * base overlay reads items through size and createItem.
 */
package rocket.trafficeye.android.hmi;

import android.graphics.drawable.Drawable;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.map.CNItemizedOverlay;
import vallavia.cenmapsdk.android.map.CNOverlayItem;

import java.util.ArrayList;
import java.util.List;

public class TrkItemizedOverlay extends CNItemizedOverlay<CNOverlayItem> {
	private List<CNOverlayItem> mGeoList = new ArrayList<CNOverlayItem>();

    public TrkItemizedOverlay(Drawable drawable, GeoPoint point) {
        super(boundCenterBottom(drawable));
        if (point != null) {
        	mGeoList.add(new CNOverlayItem(point, "", ""));
		}
        populate();
    }
    
    @Override
    protected CNOverlayItem createItem(int index) {
        return mGeoList.get(index);
    }

    @Override
    public int size() {
        return mGeoList.size();
    }

	@Override
	public boolean onTap(int index) {
		// Taps on the marker are consumed with no action.
		return true;
	}
}
