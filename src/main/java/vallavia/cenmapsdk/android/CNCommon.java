/*
 * Static helpers: rewriting SDK server URLs to a configured host, locating external storage,
 * loading asset images, a quick distance between two GeoPoints, and packing ints to and from four
 * big-endian bytes.
 */
package vallavia.cenmapsdk.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.InputStream;

/**
 * Helpers shared by the map SDK and the app.
 */
public class CNCommon {
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * The system property cenmap.server (for example "http://127.0.0.1:8000/tiles") replaces the
	 * scheme and host of every SDK server URL; without it the URL is used as written.
	 */
	public static String server(String url) {
		String server = System.getProperty("cenmap.server");
		if (server == null || url == null)
			return url;
		int path = url.indexOf('/', url.indexOf("://") + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}

	/** The mounted external storage root, or null when there is none. */
	public static String getSDPath() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/** Decodes an image from assets/, or returns null when it is missing or unreadable. */
	public static Bitmap loadBmpFromAsset(Context context, String fileName) {
		try {
			InputStream is = context.getAssets().open(fileName);
			Bitmap bmp = BitmapFactory.decodeStream(is);
			is.close();
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Distance in metres on a flat projection around the mean latitude: fast and close enough for
	 * the short hops between track points.
	 */
	public static int calcFastDistance(GeoPoint pt1, GeoPoint pt2) {
		// E6 values are scaled to degrees, then radians; 0.001 degrees of latitude comes to about
		// 111 m.
		double dLat = Math.toRadians((pt2.lat - pt1.lat) / 1E6);
		// Longitude degrees shrink toward the poles, so they are scaled by the cosine of the mean
		// latitude.
		double dLon = Math.toRadians((pt2.lon - pt1.lon) / 1E6)
				* Math.cos(Math.toRadians((pt1.lat + pt2.lat) / 2E6));
		return (int) Math.round(EARTH_RADIUS * Math.sqrt(dLat * dLat + dLon * dLon));
	}

	/** Big-endian: b0 is the most significant byte. */
	public static int byteToint(byte b0, byte b1, byte b2, byte b3) {
		// Masking with 0xff stops a negative byte from sign-extending over the higher bytes.
		return ((b0 & 0xff) << 24) | ((b1 & 0xff) << 16) | ((b2 & 0xff) << 8) | (b3 & 0xff);
	}

	/** Writes value big-endian at buf[off..off+3], the order byteToint reads. */
	public static void intTobyte(int value, byte[] buf, int off) {
		// The unsigned shift and the byte cast keep just the wanted eight bits.
		buf[off] = (byte) (value >>> 24);
		buf[off + 1] = (byte) (value >>> 16);
		buf[off + 2] = (byte) (value >>> 8);
		buf[off + 3] = (byte) value;
	}
}
