/*
 * Two standalone helpers: one writes a bitmap to a PNG file, and one finds the device's IPv4
 * address.
 */
package rocket.trafficeye.android.hmi.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class CommonUtil {

	/**
	 * Writes b to path as a PNG, creating the folder when needed.
	 */
	public static void saveMyBitmap(String path, Bitmap b) throws IOException {
		File f = new File(path);
		// A bare file name has no parent folder, so there is nothing to create.
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		try {
			// PNG is lossless, so the quality argument 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} finally {
			// Closed in finally so the file handle is released even if compress or flush throws.
			out.close();
		}
	}

	/**
	 * Returns the device's current IPv4 address on a network that is up (not loopback), or null
	 * when there is none.
	 */
	public static String getPsdnIp() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp())
					continue;
				Enumeration<InetAddress> addrs = ni.getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					// Four address bytes mean IPv4; the first match in the interfaces' enumeration
					// order is returned, so a device on two networks gets only one of them.
					if (!addr.isLoopbackAddress() && addr.getAddress().length == 4)
						return addr.getHostAddress();
				}
			}
		} catch (SocketException e) {
			Log.v("CommonUtil", "getPsdnIp: " + e);
		}
		return null;
	}
}
