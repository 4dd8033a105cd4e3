/*
 * Tracks connectivity changes in the static `netWork` flag and uses them to trigger an automatic
 * login.
 */
package rocket.trafficeye.android.hmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import rocket.trafficeye.android.hmi.controller.MeController;

public class NetworkStateReceiver extends BroadcastReceiver {
	
	public static boolean netWork = false;
	
	/**
	 * False only until the first broadcast. That first one only records the state and shows a
	 * toast if the network is down; later ones may log in.
	 */
	public static boolean isNetCheck = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (isNetCheck) {
			if (networkInfo != null && networkInfo.isConnected()) {
				Log.v("time", "网络正常");
				// A login is attempted only when not yet logged in and the stored login file does
				// not read "false". Only then is `netWork` set true in this branch.
				if (!MeController.getInstance().mLogined) {// 判断现在是否已经登录
					if (!"false".equals(MeController.getInstance().getLogin_file(context))) {// 判断之前是否已经登录
						Log.v("time", "这里登陆一次");
						MeController.getInstance().initCheck(context);
						netWork = true;
					}
				}
			} else {
				netWork = false;
				Log.v("time", "网络异常");
				Toast.makeText(context, "检查不到网络", Toast.LENGTH_LONG).show();
			}
		} else {
			if (networkInfo != null && networkInfo.isConnected()) {
				netWork = true;
			} else {
				netWork = false;
				Log.v("time", "无法连接网络，将在网络情况好的时候自动登陆");
				Toast.makeText(context, "无法连接网络，将在网络情况好的时候自动登陆",
						Toast.LENGTH_LONG).show();
			}
		}
		isNetCheck = true;
	}
}
