/*
 * Converts a pixel size to density-independent units using the display density from the given
 * context's resources.
 */
package com.vallavia;

import android.content.Context;

public class DensityUtil {

	/**
	 * Converts pixels to dp, rounded to the nearest whole dp; e.g. 1920 px at density 3 gives 640.
	 */
	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}
}
