// Stand-in for Umeng analytics' MobclickAgent: sends nothing. The online parameters come from a
// run-time setting, read on each call: Java system property umeng.online.<key>, else environment
// variable UMENG_ONLINE_<KEY>; absent gives "", as Umeng does when nothing is cached (see README).
package com.umeng.analytics;

import android.content.Context;

import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;

import java.util.Locale;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/** The setting is read on each getConfigParams: there is nothing to fetch. */
	public static void updateOnlineConfig(Context context) {
	}

	/** No fresh parameters ever arrive, so the listener is never called. */
	public static void setOnlineConfigureListener(UmengOnlineConfigureListener listener) {
	}

	public static String getConfigParams(Context context, String key) {
		String value = System.getProperty("umeng.online." + key);
		if (value == null) {
			value = System.getenv("UMENG_ONLINE_" + key.toUpperCase(Locale.US));
		}
		return value == null ? "" : value;
	}
}
