// Stand-in for Baidu push's PushSettings: the stand-in push has no debug output to switch on.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
	public static void enableDebugMode(Context context, boolean debug) {
	}
}
