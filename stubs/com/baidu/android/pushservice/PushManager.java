// Stand-in for Baidu push's PushManager: there is no push server. startWork binds at once and
// answers the app's push receiver with the bind reply the push service would broadcast (an
// explicit broadcast to the app's package), its channel and user ids derived from the device, the
// app and the api key. Without an api key the bind fails. stopWork and resumeWork switch push off
// and on.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.UUID;

public class PushManager {
	private static boolean enabled = false;

	/**
	 * loginType is ignored and the third argument is always read as an api key; the real startWork
	 * also takes an access token, chosen by loginType.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		Intent reply = new Intent("com.baidu.android.pushservice.action.RECEIVE");
		reply.setPackage(context.getPackageName());
		reply.putExtra("method", "bind");
		String content;
		if (apiKey == null || apiKey.length() == 0) {
			reply.putExtra("error_msg", 1);
			content = "{\"error_msg\":\"no api key\"}";
		} else {
			String device = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			UUID id = UUID.nameUUIDFromBytes((device + "/" + context.getPackageName() + "/" + apiKey)
					.getBytes());
			reply.putExtra("error_msg", 0);
			content = "{\"response_params\":{\"channel_id\":\"" + (id.getMostSignificantBits() >>> 1)
					+ "\",\"user_id\":\"" + (id.getLeastSignificantBits() >>> 1) + "\"}}";
			enabled = true;
		}
		reply.putExtra("content", content.getBytes());
		context.sendBroadcast(reply);
	}

	public static boolean isPushEnabled(Context context) {
		return enabled;
	}

	public static void resumeWork(Context context) {
		enabled = true;
	}

	public static void stopWork(Context context) {
		enabled = false;
	}
}
