/*
 * Holds one map point as integer microdegrees, with degree and E6 constructors, accessors, and
 * value equality on both coordinates.
 */
package vallavia.cenmapsdk.android;

/**
 * A map point in microdegrees (E6): latitude first, as every caller passes it.
 */
public class GeoPoint {
	public int lat;
	public int lon;

	public GeoPoint(int latE6, int lonE6) {
		lat = latE6;
		lon = lonE6;
	}

	/** Degrees, rounded to the nearest microdegree. */
	public GeoPoint(double lat, double lon) {
		// For example, 39.9 degrees becomes 39900000.
		this((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public int getLatitudeE6() {
		return lat;
	}

	public int getLongitudeE6() {
		return lon;
	}

	public void setLatitudeE6(int latE6) {
		lat = latE6;
	}

	public void setLongitudeE6(int lonE6) {
		lon = lonE6;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoPoint && ((GeoPoint) o).lat == lat && ((GeoPoint) o).lon == lon;
	}

	@Override
	public int hashCode() {
		// Agrees with equals: points with equal lat and lon give the same hash.
		return lat * 31 + lon;
	}
}
