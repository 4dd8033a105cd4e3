// Stand-in for Umeng's UmengOnlineConfigureListener: told when fresh online parameters arrive.
package com.umeng.analytics.onlineconfig;

import org.json.JSONObject;

public interface UmengOnlineConfigureListener {
	void onDataReceived(JSONObject data);
}
