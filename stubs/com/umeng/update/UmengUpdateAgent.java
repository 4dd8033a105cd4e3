// Stand-in for Umeng's UmengUpdateAgent: there is never an update. update() answers on the main
// looper, as a check that went to the network would, and the listener set by then gets status 1,
// "no update" (0 would be "has update").
package com.umeng.update;

import android.content.Context;
import android.os.Handler;

public class UmengUpdateAgent {
	private static final int NO_UPDATE = 1;
	private static UmengUpdateListener updateListener;

	public static void update(Context context) {
		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				if (updateListener != null) {
					updateListener.onUpdateReturned(NO_UPDATE, null);
				}
			}
		});
	}

	/** Nothing pops up: there is no update. */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/** Opens nothing: there is no update to show. */
	public static void showUpdateDialog(Context context, UpdateResponse updateInfo) {
	}
}
