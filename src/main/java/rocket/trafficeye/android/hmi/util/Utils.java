/*
 * Reads one value from the app's manifest meta-data, returning null instead of throwing when
 * anything is absent.
 */
package rocket.trafficeye.android.hmi.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Utils {

	/**
	 * Returns the <application> meta-data value named key from the manifest, or null when it is
	 * missing.
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// An app with no meta-data at all has a null bundle.
			if (metaData == null)
				return null;
			Object value = metaData.get(key);
			// toString turns non-string values into text; for example, an integer 123 gives "123".
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
