/*
 * Builds every server call from a path constant and name, value pairs. get appends the pairs as a
 * URL-encoded query, and post sends them as a form body. A few calls send raw text or go to
 * bus_url directly. All of them end in request, which adds the X-PID and User-Agent headers from
 * the static pid and clientInfo, so those need setting before the first call. The static hosts are
 * read at each call, so replacing them redirects every later request. Null means failure, and an
 * empty but successful reply comes back as "", not null.
 */
package com.vallavia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.prase.InitialCityAndRoute;

import rocket.trafficeye.android.hmi.TransformFavoritesNewActivity;

/**
 * The app's client of its server. Each call is a blocking HTTP request (callers run it off the UI
 * thread) that sends X-PID and User-Agent like MeController's own requests and returns the reply
 * text, or null when no reply came (no connection, timeout, or a status other than 200).
 */
public class GetXMLByHTTP {
	// Hosts; Main replaces them from the online parameter "url", TrafficeyeOlApp sets pid and clientInfo.
	public static String endpoints = "http://mobile.roadinfo.example:8000";
	public static String imageUrl = "http://mobile.roadinfo.example/";
	public static String taxiUrl = "http://taxi.roadinfo.example/TaxiIndex/";
	public static String orderUrl = "http://mobile.roadinfo.example:8090/OrderManager";
	/**
	 * Host of the three bus queries. They build their URLs themselves, so the endpoints prefix
	 * never applies to them.
	 */
	public static String bus_url = "http://203.0.113.15:13181";
	/**
	 * Sent as the X-PID header of every request; autoLogin relies on it alone to tell the server
	 * who to log in.
	 */
	public static String pid;
	/**
	 * Sent as the User-Agent header of every request.
	 */
	public static String clientInfo;

	// Paths on endpoints, the last three on bus_url.
	private static final String LOGIN = "/user/v3/login";
	private static final String AUTO_LOGIN = "/user/v3/autologin";
	private static final String UNIT_LOGIN = "/user/v3/unitlogin";
	private static final String AVATAR = "/user/v3/avatar";
	private static final String SHARE = "/user/v3/share";
	private static final String POINTS = "/user/v3/points";
	private static final String RESET_PASSWD = "/user/v3/resetpasswd";
	private static final String BINDING = "/sns/v1/binding";
	private static final String INVITE = "/sns/v1/invite";
	private static final String INVITE_LIST = "/sns/v1/invitelist";
	private static final String SNS_USER = "/sns/v1/userinfo";
	private static final String EVENT_REPORT = "/event/v1/report";
	private static final String EVENT_INFO = "/event/v1/info";
	private static final String EVENT_OPTION = "/event/v1/option";
	private static final String SURVEY_DESC = "/survey/v1/desc";
	private static final String SURVEY_CHECK = "/survey/v1/check";
	private static final String TRACK = "/track/v1/report";
	private static final String CAR_TRACK = "/vehicleManage/v1/track";
	private static final String SETTING_GET = "/setting/v1/get";
	private static final String SETTING_POST = "/setting/v1/post";
	private static final String PUSH_UPDATE = "/push/v1/update";
	private static final String PUSH_SETTING = "/push/v1/setting";
	private static final String PRODUCTS = "/shop/v1/products";
	private static final String ORDER = "/shop/v1/order";
	private static final String ORDER_STATE = "/shop/v1/orderstate";
	private static final String ANNOUNCEMENT = "/notice/v1/announcement";
	private static final String NEW_MESSAGE = "/notice/v1/message";
	private static final String STATISTICS = "/statistics/v1/upload";
	private static final String TRAFFIC_ROUTE = "/route/v1/traffic";
	private static final String BUS_LINE = "/bus/v1/line";
	private static final String BUS_DETAIL = "/bus/v1/linedetail";
	private static final String BUS_TIP = "/bus/v1/tip";

	/**
	 * Milliseconds, applied to both connecting and each blocking read, so a silent server holds
	 * the calling thread at least 15 seconds before null comes back.
	 */
	private static final int TIMEOUT = 15000;
	/**
	 * Content type of form posts; the body that form builds is already URL-encoded to match it.
	 */
	private static final String FORM = "application/x-www-form-urlencoded";

	public String loginByEmail(String email, String password) {
		// The password travels URL-encoded in the POST body, not in the URL.
		return post(LOGIN, "email", email, "passwd", password);
	}

	/** Logs in again the user this device (X-PID) last logged in. */
	public String autoLogin() {
		// Sends no parameters, so the server can identify the user only through the X-PID header.
		return get(AUTO_LOGIN);
	}

	public String unitLogin(String unitId, String type, String sex, String username, String headurl) {
		return post(UNIT_LOGIN, "unitId", unitId, "type", type, "sex", sex, "username", username, "headurl", headurl);
	}

	public String updateUserAvatar(byte[] jpeg) {
		// The JPEG goes as single-line Base64 in a form field, and a null array sends an empty
		// field.
		return post(AVATAR, "image", base64(jpeg));
	}

	/** to: 0 Sina weibo, 1 Tencent weibo, 2 Wechat, 3 Wechat moments, 4 QZone. */
	public String snsShare(int to, String content, String imgPath) {
		return post(SHARE, "to", to + "", "content", content);
	}

	/** type: "all", "report_event" or "miles"; one page from offset. */
	public String getUserPointList(int uid, String type, int offset, Context ctx) {
		// Numbers become text by string concatenation, e.g. uid 42 and offset 20 give
		// "uid=42&...&offset=20".
		return get(POINTS, "uid", uid + "", "type", type, "offset", offset + "");
	}

	public String resetPassword(String email) {
		return post(RESET_PASSWD, "email", email);
	}

	public String Binding(String uid, String ip, String type, String unitId, String token) {
		// Only forwards to getBinding, so both names send the identical request.
		return getBinding(uid, ip, type, unitId, token);
	}

	public String getBinding(String uid, String ip, String type, String unitId, String token) {
		return post(BINDING, "uid", uid, "ip", ip, "type", type, "unitId", unitId, "token", token);
	}

	/** content: the ids of the friends invited, comma separated. */
	public String getInvitation(String content, String uid, String ip, String type, String url) {
		return post(INVITE, "content", content, "uid", uid, "ip", ip, "type", type, "url", url);
	}

	public String getInvitationLIst(String uid, int count, String ip, int page, String type, String userType, String token, String openid) {
		// Sent as a GET, so token and openid travel in the URL query rather than a body.
		return get(INVITE_LIST, "uid", uid, "count", count + "", "ip", ip, "page", page + "", "type", type,
				"userType", userType, "token", token, "openid", openid);
	}

	public String getSinaUserInfo(String accessToken, String uid) {
		return get(SNS_USER, "access_token", accessToken, "uid", uid);
	}

	/** The report of the older report screens. */
	public String reportEvent(float speed, float direction, int degree, float lat, float lon, int type, String content,
			int lane, int level, byte[] jpeg, Context ctx) {
		// Floats use Java's default text form, e.g. speed 12.5f becomes "12.5" and lat 39.9f
		// becomes "39.9".
		return post(EVENT_REPORT, "speed", speed + "", "direction", direction + "", "degree", degree + "", "lat", lat + "",
				"lon", lon + "", "type", type + "", "content", content, "lane", lane + "", "level", level + "",
				"image", base64(jpeg));
	}

	public String reportEvent(int speed, int direction, int degree, float lat, float lon, int type, String content,
			int lane, int level, byte[] png, int eventIndex, Context ctx) {
		// The same request as the float overload plus an index field. Here speed and direction go
		// as whole numbers.
		return post(EVENT_REPORT, "speed", speed + "", "direction", direction + "", "degree", degree + "", "lat", lat + "",
				"lon", lon + "", "type", type + "", "content", content, "lane", lane + "", "level", level + "",
				"image", base64(png), "index", eventIndex + "");
	}

	/** objectType: "event" or "track". */
	public String getTrackInfo(int id, String objectType, Context ctx) {
		return get(EVENT_INFO, "id", id + "", "type", objectType);
	}

	/** optionType: 1 agree, 2 disagree. */
	public String optionTrack(int id, int ownerUserId, int optionType, String objectType, Context ctx) {
		return post(EVENT_OPTION, "id", id + "", "owner", ownerUserId + "", "option", optionType + "", "type", objectType);
	}

	public String getQuestionDesc() {
		return get(SURVEY_DESC);
	}

	public String checkUser(String uid) {
		return get(SURVEY_CHECK, "uid", uid);
	}

	/** track: "v1,<version>,<uid>,3,10,<metres>;" then its points. */
	public String reportString(String track) {
		// Sent as a raw UTF-8 text body rather than a form, so the track string reaches the server
		// without URL encoding.
		return request(endpoints + TRACK, "text/plain; charset=utf-8", bytes(track));
	}

	public String reportString4ordercar(String track, String uid, String vehicleId) {
		return post(CAR_TRACK, "track", track, "uid", uid, "vehicleId", vehicleId);
	}

	/** type: "transform", "infoCity", "firstPage" or "all". */
	public String getRoads(String type) {
		return get(SETTING_GET, "type", type);
	}

	/** Stores the favourite routes (TransformFavoritesNewActivity.routeList) as setting type. */
	public String postRoads(Context ctx, String type) {
		JSONArray roads = new JSONArray();
		// Walks the shared static routeList at call time, so an empty list posts the value "[]".
		for (TransformFavoritesNewActivity.RouteItem item : TransformFavoritesNewActivity.routeList) {
			JSONObject road = new JSONObject();
			road.put("city", item.city);
			road.put("road", item.route_id);
			road.put("road_name", item.route_name);
			road.put("city_name", InitialCityAndRoute.getCityByCode(item.city).getCityName());
			roads.add(road);
		}
		// The whole array becomes one JSON text in the value field, which form then URL-encodes.
		return postSetting(type, roads.toJSONString());
	}

	public String postSetting(String type, String value) {
		return post(SETTING_POST, "type", type, "value", value);
	}

	/** query: "isPushed=<0 on|1 off>&city=<city>". */
	public String updatePush(String query) {
		// The caller's query is sent as the body exactly as given, so any special characters in
		// its values must already be URL-encoded.
		return request(endpoints + PUSH_UPDATE, FORM, bytes(query));
	}

	public String settingPush(String city, String channelId, String userId) {
		return post(PUSH_SETTING, "city", city, "channel_id", channelId, "user_id", userId);
	}

	public String getProductList() {
		return get(PRODUCTS);
	}

	/** items: "<product id>-<count>,...". */
	public String submitOreder(String uid, String items) {
		return post(ORDER, "uid", uid, "items", items);
	}

	/** The payment result of an order. */
	public String submitOreder(String orderid, String state, String payType) {
		// Overloaded by arity: two strings create an order, and three report that order's payment
		// state.
		return post(ORDER_STATE, "orderid", orderid, "state", state, "payType", payType);
	}

	/** type: "0" at start, "1" after login. */
	public String getAnnouncement(String uid, String pid, String type) {
		// The pid argument is sent as a query field in addition to the X-PID header that request
		// adds.
		return get(ANNOUNCEMENT, "uid", uid, "pid", pid, "type", type);
	}

	public String getNewMessage(String uid) {
		return get(NEW_MESSAGE, "uid", uid);
	}

	/** Usage records of StatisticsTool. */
	public String uploadData(String records) {
		// Like reportString, this posts raw UTF-8 text, not a form.
		return request(endpoints + STATISTICS, "text/plain; charset=utf-8", bytes(records));
	}

	public String trafficRoute(String startLon, String startLat, String endLon, String endLat) {
		return get(TRAFFIC_ROUTE, "startLon", startLon, "startLat", startLat, "endLon", endLon, "endLat", endLat);
	}

	public String oneLineInfoDetail(String linename, String stationName) {
		// Builds its own query because get would put endpoints in front instead of bus_url.
		return request(bus_url + BUS_DETAIL + "?" + form("linename", linename, "stationName", stationName), null, null);
	}

	public String oneLineInfo(String lineName) {
		return request(bus_url + BUS_LINE + "?" + form("linename", lineName), null, null);
	}

	public String smartTip(String text) {
		return request(bus_url + BUS_TIP + "?" + form("text", text), null, null);
	}

	private static String get(String path, String... params) {
		// With no pairs no "?" is appended, e.g. get(PRODUCTS) requests endpoints plus the bare
		// path.
		return request(endpoints + path + (params.length == 0 ? "" : "?" + form(params)), null, null);
	}

	private static String post(String path, String... params) {
		// Even with no pairs the body is a non-null empty array, so the request is still a POST.
		return request(endpoints + path, FORM, bytes(form(params)));
	}

	/** "k=v&k=v" of name, value pairs, values URL-encoded, null as empty. */
	private static String form(String... params) {
		StringBuilder sb = new StringBuilder();
		try {
			// Steps by two over name, value pairs, e.g. form("a", "x y", "b", null) gives
			// "a=x+y&b=". Names are appended unencoded, and an odd count throws on the last name.
			for (int i = 0; i < params.length; i += 2) {
				sb.append(i == 0 ? "" : "&").append(params[i]).append('=');
				sb.append(params[i + 1] == null ? "" : URLEncoder.encode(params[i + 1], "UTF-8"));
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// UTF-8 support is required on the Java platform, so this branch is not expected to
			// run.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private static String base64(byte[] image) {
		// NO_WRAP keeps the text on one line, and form later percent-encodes its '+', '/' and '='
		// characters.
		return image == null ? "" : Base64.encodeToString(image, Base64.NO_WRAP);
	}

	private static byte[] bytes(String text) {
		try {
			// Null text becomes an empty body rather than null, which keeps request on its POST
			// branch.
			return (text == null ? "" : text).getBytes("UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** GET, or POST of body with contentType; the reply text, or null on any failure. */
	private static String request(String url, String contentType, byte[] body) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			// Turns off caching so every call reaches the server.
			con.setUseCaches(false);
			con.setRequestProperty("X-PID", pid);
			con.setRequestProperty("User-Agent", clientInfo);
			// A non-null body selects POST with the given content type; null means a plain GET.
			if (body != null) {
				con.setRequestMethod("POST");
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", contentType);
				OutputStream out = con.getOutputStream();
				out.write(body);
				// Closing the stream completes the body before getResponseCode waits for the
				// reply.
				out.close();
			}
			// Any status other than 200, including other 2xx codes, gives null without reading the
			// body.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.v("http", url + " answered " + con.getResponseCode());
				return null;
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Copies the reply in 4 KB chunks until read reports end of stream.
			for (int n = in.read(buf); n > 0; n = in.read(buf))
				reply.write(buf, 0, n);
			in.close();
			// Decodes the whole reply as UTF-8, whatever charset the server declares.
			return reply.toString("UTF-8");
		} catch (Exception e) {
			Log.v("http", url + " failed: " + e);
			return null;
		} finally {
			// Runs on every path, so the connection is released after an early return as well.
			if (con != null)
				con.disconnect();
		}
	}
}
