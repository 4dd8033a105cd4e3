/*
 * Handles three kinds of push-service broadcast. A message broadcast is shown as a toast. A bind
 * result either stores the returned content in the app's shared preferences or retries starting
 * the push service. A notification click reads the custom JSON payload, sets Main's static tab and
 * parameter fields, and then opens Main.
 */
package com.vallavia.push;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.baidu.android.pushservice.PushManager;

import java.util.Map;

import rocket.trafficeye.android.hmi.Main;
import rocket.trafficeye.android.hmi.TrafficeyeOlApp;
import rocket.trafficeye.android.hmi.util.Utils;

public class PushMessageReceiver extends BroadcastReceiver {
	/** TAG to Log */
	public static final String TAG = PushMessageReceiver.class.getSimpleName();

	/**
	 * This counter is static, so retries are counted across broadcasts for the life of the process
	 * and never reset. At most three restarts happen in total.
	 */
	private static int startcount = 0;

	AlertDialog.Builder builder;

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, ">>> Receive intent: \r\n" + intent);

		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {

			String message = intent.getExtras().getString(
					"message_string");
			if (message != null && "".equals(message)) {
			}

			Toast.makeText(context, message, Toast.LENGTH_LONG).show();

		} else {
			if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {

				String method = intent.getStringExtra("method");
				// The code is read from the "error_msg" extra and defaults to 0, so a broadcast
				// without that extra is handled as a success.
				int errorCode = intent.getIntExtra("error_msg",
						0);
				String content = new String(
						intent.getByteArrayExtra("content"));
				Log.v(TAG, "method : " + method + "\n result: " + errorCode
						+ "\n content = " + content);

				// On success the raw content is saved under "pushStartResponse"; commit writes it
				// synchronously.
				SharedPreferences.Editor editor = TrafficeyeOlApp.sharedPreferences
						.edit();
				if (errorCode == 0) {
					editor.putString("pushStartResponse", content);
					editor.commit();

				} else

				{
					/**
					 * 失败重新注册3次
					 */
					if (startcount < 3) {
						PushManager.startWork(context,
								0,
								Utils.getMetaValue(context, "api_key"));
						startcount++;
					}
				}

			} else if (intent.getAction().equals(
					"com.baidu.android.pushservice.action.notification.CLICK")) {

				String customJson = null;
				Log.d(TAG, "intent=" + intent.toUri(0));

				Intent mainIntent = new Intent();
				// Starting an activity from a receiver's non-Activity context requires
				// FLAG_ACTIVITY_NEW_TASK.
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				customJson = intent
						.getStringExtra("extra_extra_custom_content");
				if (customJson != null && !"".equals(customJson)) {

					Map<String, String> map;

					map = JSONObject
							.parseObject(customJson, Map.class);

					// 根据推送的自定义内容选择要打开的页面
					for (String mapKey : map.keySet().toArray(new String[] {})) {
						if ("1".equals(mapKey)) {
							Main.mCurTab = Main.TAB_INDEX_INDEX;
						} else if ("2".equals(mapKey)) {
							Main.mCurTab = Main.TAB_INDEX_INFO;
							Main.pushParms = map.get(mapKey);
						} 

					}

				}

				Main.IsGetUserSetting = false;
				mainIntent.setClass(context, Main.class);
				// The raw JSON is forwarded even when it was null or empty.
				mainIntent.putExtra("extra_extra_custom_content", customJson);
				context.startActivity(mainIntent);

			}
		}
	}

}
