// Stand-in for the Alipay secure-pay helper: the secure-pay client is the stand-in
// MobileSecurePayer, so it is always there. sendRequestToAPI fetches the given URL of the shop's
// server, which answers the order to pay as JSON.
package com.vallavia.alipay;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileSecurePayHelper {
	public MobileSecurePayHelper(Context context) {
	}

	public boolean detectMobile_sp() {
		return true;
	}

	public JSONObject sendRequestToAPI(String url) throws IOException, JSONException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = conn.getInputStream();
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		} finally {
			conn.disconnect();
		}
	}
}
