/*
 * Returns the current wall-clock time in milliseconds since the epoch.
 */
package rocket.trafficeye.android.hmi.util;

import java.util.Date;

public class TimeUtil {

	public static long getTime() {
		Date date = new Date();
		return date.getTime();
	}

}
