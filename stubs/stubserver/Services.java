// Part of the stand-in for the app's server: settings, push, shop, notices, survey, buses, routes, weibo.
package stubserver;

import static stubserver.StubServer.esc;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.page;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubserver.Accounts.User;
import stubserver.StubServer.Req;

public class Services {
	/** uid → setting type → value */
	public final Map<Integer, Map<String, String>> settings = new HashMap<Integer, Map<String, String>>();
	/** X-PID → {city, isPushd, channel_id, user_id} */
	public final Map<String, JSONObject> push = new HashMap<String, JSONObject>();
	/** order id → {uid, items, cost, state, payType} */
	public final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	/** uid → survey answers */
	public final Map<Integer, JSONObject> answers = new HashMap<Integer, JSONObject>();
	/** Usage records uploaded (StatisticsTool). */
	public final List<String> records = new ArrayList<String>();
	private final Set<String> shown = new HashSet<String>();
	private final JSONObject data;
	private final Accounts accounts;

	Services(JSONObject data, Accounts accounts, StubServer s) {
		this.data = data;
		this.accounts = accounts;
		s.route("/setting/v1/get", this::getSetting);
		s.route("/setting/v1/post", this::postSetting);
		s.route("/push/v1/setting", this::pushSetting);
		s.route("/push/v1/update", this::pushUpdate);
		s.route("/shop/v1/products", r -> obj("productList", data.getJSONArray("products")));
		s.route("/shop/v1/order", this::order);
		s.route("/shop/v1/orderstate", this::orderState);
		s.route("/AlipayService/SecurePay", this::securePay);
		s.route("/AlipayService/WAPPay", this::wapPay);
		s.route("/TenpayService/WAPPay", this::wapPay);
		s.route("/spring2013/csj.html", r -> page("高速路况", "<p>京港澳高速：畅通</p><p>京藏高速：缓行</p>"));
		s.route("/notice/v1/announcement", this::announcement);
		s.route("/notice/v1/message", this::message);
		s.route("/statistics/v1/upload", this::statistics);
		s.route("/api2/v2/clientversion", r -> "<clientversion><version>" + data.getString("clientVersion") + "</version></clientversion>");
		s.route("/survey/v1/desc", r -> obj("desc", data.getJSONObject("survey").getString("title"), "url", "/survey/v1/page"));
		s.route("/survey/v1/check", r -> check(accounts.user(r.get("uid"))));
		s.route("/survey/v1/page", this::surveyDesc);
		s.route("/api2/v3/answerQualifications_v2", this::surveyPage);
		s.route("/api2/v3/answer", this::answer);
		s.route("/bus/v1/tip", this::busTip);
		s.route("/bus/v1/line", this::busLine);
		s.route("/bus/v1/linedetail", this::busDetail);
		s.route("/route/v1/traffic", this::trafficRoute);
		s.route("/WeiboService/weibo", this::weibo);
		s.route("/WeiboService/weibo2", this::weibo);
	}

	/** The user's settings of one type, or all; {"setting":[{type, favroads}]}. */
	private Object getSetting(Req r) {
		User u = accounts.session(r);
		JSONArray list = new JSONArray();
		if (u != null && settings.containsKey(u.uid))
			for (Map.Entry<String, String> e : settings.get(u.uid).entrySet())
				if ("all".equals(r.get("type")) || e.getKey().equals(r.get("type")))
					list.add(obj("type", e.getKey(), "favroads", e.getValue()));
		return obj("setting", list);
	}

	/** Stores a setting of the logged-in user as it is sent. */
	private Object postSetting(Req r) {
		User u = accounts.session(r);
		if (u == null)
			return obj("code", "-1", "desc", "请先登录");
		settings.computeIfAbsent(u.uid, k -> new LinkedHashMap<String, String>()).put(r.get("type"), r.get("value"));
		return obj("code", "0");
	}

	/** A device already known answers "-1" with its stored push choice; a new one is stored ("1"). */
	private Object pushSetting(Req r) {
		if (r.get("channel_id").isEmpty())
			return obj("code", "0");
		JSONObject known = push.get(r.pid);
		if (known == null)
			push.put(r.pid, obj("city", r.get("city"), "isPushd", 0, "channel_id", r.get("channel_id"), "user_id", r.get("user_id")));
		else {
			known.put("channel_id", r.get("channel_id"));
			known.put("user_id", r.get("user_id"));
		}
		return known == null ? obj("code", "1") : obj("code", "-1", "isPushd", known.get("isPushd"), "city", known.get("city"));
	}

	private Object pushUpdate(Req r) {
		if (r.get("isPushed").isEmpty() || r.get("city").isEmpty())
			return obj("code", "0", "desc", "参数错误");
		JSONObject p = push.computeIfAbsent(r.pid, k -> new JSONObject(true));
		p.put("isPushd", r.num("isPushed"));
		p.put("city", r.get("city"));
		return obj("code", "1");
	}

	private JSONObject product(String id) {
		JSONArray products = data.getJSONArray("products");
		for (int i = 0; i < products.size(); i++)
			if (products.getJSONObject(i).getString("id").equals(id))
				return products.getJSONObject(i);
		return null;
	}

	/** items "<id>-<count>,…"; the cost comes from the product list. */
	private Object order(Req r) {
		double cost = 0;
		for (String item : r.get("items").split(",")) {
			String[] idCount = item.split("-");
			JSONObject p = idCount.length == 2 ? product(idCount[0].trim()) : null;
			int count = idCount.length == 2 ? (int) StubServer.number(idCount[1]) : 0;
			if (p == null || count <= 0)
				return obj("code", -1, "desc", "商品或数量有误：" + item);
			cost += p.getDoubleValue("price") * count;
		}
		String id = "TE" + (10001 + orders.size());
		String total = String.format("%.2f", cost);
		orders.put(id, obj("uid", r.get("uid"), "items", r.get("items"), "cost", total, "state", "待支付"));
		return obj("code", 0, "orderid", id, "totleCost", total);
	}

	private Object orderState(Req r) {
		JSONObject o = orders.get(r.get("orderid"));
		if (o == null)
			return obj("code", -1, "desc", "订单不存在");
		o.put("state", r.get("state"));
		o.put("payType", r.get("payType"));
		return obj("code", 0);
	}

	/** The order string the payment plug-in takes, for a stored order whose total matches. */
	private Object securePay(Req r) throws Exception {
		JSONObject o = orders.get(r.get("out_trade_no"));
		if (o == null || Math.abs(o.getDoubleValue("cost") - r.dbl("total_fee")) > 0.005)
			return obj("code", -1, "desc", "订单不存在或金额不符");
		String info = "out_trade_no=\"" + r.get("out_trade_no") + "\"&subject=\"" + r.get("subject") + "\"&body=\""
				+ r.get("body") + "\"&total_fee=\"" + o.getString("cost") + "\"&notify_url=\"http://" + r.host + "/AlipayService/notify\"";
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(info.getBytes(StandardCharsets.UTF_8));
		return obj("data", URLEncoder.encode(info, "UTF-8"), "sign", Base64.getEncoder().encodeToString(digest));
	}

	/** The WAP pay page of a stored order: no payment service here, so it stays unpaid. */
	private Object wapPay(Req r) {
		JSONObject o = orders.get(r.get("out_trade_no"));
		String nav = "<p><button onclick=\"wapPay.goShopping()\">继续购物</button> <button onclick=\"wapPay.goMap()\">返回地图</button></p>";
		if (o == null)
			return page("网页支付", "<p>订单不存在</p>" + nav);
		return page("网页支付", "<p>订单 " + esc(r.get("out_trade_no")) + "，共 " + esc(o.getString("cost"))
				+ " 元</p><p>状态：" + esc(o.getString("state")) + "（网页支付暂不可用）</p>" + nav);
	}

	/** Each announcement of the type once per device; {} when there is none left. */
	private Object announcement(Req r) {
		JSONArray all = data.getJSONArray("announcements");
		for (int i = 0; i < all.size(); i++)
			if (all.getJSONObject(i).getString("type").equals(r.get("type")) && shown.add(r.pid + "|" + i))
				return all.getJSONObject(i);
		return new JSONObject();
	}

	/** Votes on the user's reports and invitations received since the last call. */
	private Object message(Req r) {
		User u = accounts.user(r.get("uid"));
		if (u == null)
			return obj("newsNum", 0, "lettersNum", 0);
		JSONObject reply = obj("newsNum", u.news, "lettersNum", u.letters);
		u.news = u.letters = 0;
		return reply;
	}

	private Object statistics(Req r) {
		int n = 0;
		for (String record : r.text().split(";"))
			if (!record.trim().isEmpty() && records.add(record.trim()))
				n++;
		return obj("code", 0, "count", n);
	}

	/** "1": no such user, "3": real name or phone missing, "2": gender or birthday missing, "0": may take part. */
	private JSONObject check(User u) {
		if (u == null)
			return obj("code", "1", "desc", "请先登录并填写个人信息");
		if (!Accounts.full(u.realName) || !Accounts.full(u.mobile))
			return obj("code", "3", "desc", "请补充真实姓名和手机号码");
		if (!Accounts.full(u.gender) || !Accounts.full(u.birthdate))
			return obj("code", "2", "desc", "请补充性别和生日");
		return obj("code", "0", "desc", "可以参加有奖调查");
	}

	private static final String BACK = "<p><button onclick=\"question.goBack()\">返回</button></p>";

	/** The question page: what the survey is and how many took part. */
	private Object surveyDesc(Req r) {
		JSONObject survey = data.getJSONObject("survey");
		return page(survey.getString("title"), "<p>" + esc(survey.getString("desc")) + "</p><p>已有" + answers.size()
				+ "人参加</p>" + BACK);
	}

	/** The survey page: the questions, if the user may take part and has not answered yet. */
	private Object surveyPage(Req r) {
		User u = accounts.user(r.get("uid"));
		JSONObject check = check(u);
		if (!"0".equals(check.getString("code")))
			return page("有奖调查", "<p>" + esc(check.getString("desc")) + "</p>" + BACK);
		if (answers.containsKey(u.uid))
			return page("有奖调查", "<p>您已提交问卷，谢谢参与。</p>" + BACK);
		JSONArray questions = data.getJSONObject("survey").getJSONArray("questions");
		StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"/api2/v3/answer\"><input type=\"hidden\" name=\"uid\" value=\"" + u.uid + "\">");
		for (int i = 0; i < questions.size(); i++) {
			sb.append("<p>").append(i + 1).append(". ").append(esc(questions.getJSONObject(i).getString("q"))).append("</p>");
			for (Object option : questions.getJSONObject(i).getJSONArray("options"))
				sb.append("<label><input type=\"radio\" name=\"q").append(i).append("\" value=\"").append(esc(option))
						.append("\">").append(esc(option)).append("</label> ");
		}
		return page("有奖调查", sb.append("<p><button>提交</button></p></form>").append(BACK).toString());
	}

	private Object answer(Req r) {
		User u = accounts.user(r.get("uid"));
		if (u == null || !"0".equals(check(u).getString("code")) || answers.containsKey(u.uid))
			return surveyPage(r);
		JSONObject a = new JSONObject(true);
		for (int i = 0; i < data.getJSONObject("survey").getJSONArray("questions").size(); i++)
			a.put("q" + i, r.get("q" + i));
		answers.put(u.uid, a);
		return page("有奖调查", "<p>提交成功，谢谢参与！</p>" + BACK);
	}

	/** Both directions of every bus line: {name "1路(A-B)", line, stations [[name, lon, lat]…]}. */
	private List<JSONObject> directions() {
		List<JSONObject> all = new ArrayList<JSONObject>();
		JSONArray lines = data.getJSONArray("buslines");
		for (int i = 0; i < lines.size(); i++) {
			JSONObject line = lines.getJSONObject(i);
			List<Object> stations = new ArrayList<Object>(line.getJSONArray("stations"));
			for (int d = 0; d < 2; d++) {
				String first = ((JSONArray) stations.get(0)).getString(0), last = ((JSONArray) stations.get(stations.size() - 1)).getString(0);
				all.add(obj("name", line.getString("name") + "(" + first + "-" + last + ")", "line", line, "stations", new ArrayList<Object>(stations)));
				Collections.reverse(stations);
			}
		}
		return all;
	}

	/** Line names starting with the text typed. */
	private Object busTip(Req r) {
		JSONArray names = new JSONArray();
		JSONArray lines = data.getJSONArray("buslines");
		for (int i = 0; i < lines.size(); i++)
			if (!r.get("text").isEmpty() && lines.getJSONObject(i).getString("name").startsWith(r.get("text")))
				names.add(obj("name", lines.getJSONObject(i).getString("name")));
		return obj("response", obj("result", names.isEmpty() ? new JSONObject() : obj("infoList", names)));
	}

	/** The directions of a line ("1" or "1路") with their stations. */
	private Object busLine(Req r) {
		JSONArray found = new JSONArray();
		for (JSONObject d : directions()) {
			String line = d.getJSONObject("line").getString("name");
			if (line.equals(r.get("linename")) || line.equals(r.get("linename") + "路")) {
				StringBuilder site = new StringBuilder();
				for (Object o : d.getJSONArray("stations")) {
					JSONArray st = (JSONArray) o;
					site.append(site.length() == 0 ? "" : ";").append(st.getString(0)).append(',').append(st.get(1)).append(',').append(st.get(2));
				}
				found.add(obj("name", d.getString("name"), "site", site.toString()));
			}
		}
		return obj("response", obj("result", obj("keyresult", found)));
	}

	/** Metres between two lon/lat points (flat-earth approximation, fine within a city). */
	static double metres(double lon1, double lat1, double lon2, double lat2) {
		double dx = (lon2 - lon1) * 111320 * Math.cos(Math.toRadians((lat1 + lat2) / 2)), dy = (lat2 - lat1) * 110540;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Stations and the buses now on one direction: buses leave the first station every headway
	 * minutes and drive at the line's speed (m/s), so their places follow from the clock.
	 */
	private Object busDetail(Req r) {
		for (JSONObject d : directions()) {
			if (!d.getString("name").equals(r.get("linename")))
				continue;
			JSONArray stations = d.getJSONArray("stations"), stationList = new JSONArray(), buses = new JSONArray();
			double[] at = new double[stations.size()];
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < stations.size(); i++) {
				JSONArray st = stations.getJSONArray(i);
				if (i > 0)
					at[i] = at[i - 1] + metres(stations.getJSONArray(i - 1).getDoubleValue(1), stations.getJSONArray(i - 1).getDoubleValue(2),
							st.getDoubleValue(1), st.getDoubleValue(2));
				stationList.add(obj("name", st.getString(0), "lon", st.getString(1), "lat", st.getString(2)));
				line.append(i == 0 ? "" : ";").append(st.getString(1)).append(',').append(st.getString(2));
			}
			double speed = d.getJSONObject("line").getDoubleValue("speed");
			long headway = d.getJSONObject("line").getLongValue("headway") * 60, now = System.currentTimeMillis() / 1000;
			for (long left = now - now % headway; (now - left) * speed < at[at.length - 1]; left -= headway) {
				double pos = (now - left) * speed;
				int next = 1;
				while (at[next] <= pos)
					next++;
				double f = (pos - at[next - 1]) / (at[next] - at[next - 1]), dist = at[next] - pos;
				JSONArray a = stations.getJSONArray(next - 1), b = stations.getJSONArray(next);
				buses.add(obj("lon", String.format("%.6f", a.getDoubleValue(1) + f * (b.getDoubleValue(1) - a.getDoubleValue(1))),
						"lat", String.format("%.6f", a.getDoubleValue(2) + f * (b.getDoubleValue(2) - a.getDoubleValue(2))),
						"nextStation", b.getString(0), "travelstatus", dist < 100 ? "1" : "0",
						"nextStationArrTime", (int) Math.ceil(dist / speed / 60) + "", "nextStationDist", (int) dist + ""));
			}
			return obj("status", "200", "stationlist", stationList, "buslist", buses, "linepointlist", line.toString());
		}
		return obj("status", "404");
	}

	/** The stored route whose ends lie nearest the start and end asked for (none if over 20 km off). */
	private Object trafficRoute(Req r) {
		if (!served(r.dbl("startLon"), r.dbl("startLat")) || !served(r.dbl("endLon"), r.dbl("endLat")))
			return obj("response", obj("statusCode", 120001, "statusMsg", "起点或终点不在服务范围内"));
		JSONArray routes = data.getJSONArray("routes"), info = new JSONArray();
		JSONObject best = null;
		double bestOff = 20000;
		for (int i = 0; i < routes.size(); i++) {
			JSONArray c = routes.getJSONObject(i).getJSONArray("coordinates");
			JSONArray first = c.getJSONArray(0), last = c.getJSONArray(c.size() - 1);
			double off = metres(r.dbl("startLon"), r.dbl("startLat"), first.getDoubleValue(0), first.getDoubleValue(1))
					+ metres(r.dbl("endLon"), r.dbl("endLat"), last.getDoubleValue(0), last.getDoubleValue(1));
			if (off < bestOff) {
				bestOff = off;
				best = routes.getJSONObject(i);
			}
		}
		if (best != null) {
			List<String> jams = new ArrayList<String>(), starts = new ArrayList<String>();
			for (Object o : best.getJSONArray("jam")) {
				starts.add(((JSONArray) o).getString(0));
				jams.add(((JSONArray) o).getString(1));
			}
			info.add(obj("name", best.getString("name"), "segmt", Arrays.asList(obj("clist", obj("geometry",
					obj("coordinates", best.getJSONArray("coordinates"))), "jamlist", String.join(",", jams),
					"linkshpidxlist", String.join(",", starts)))));
		}
		return obj("response", obj("statusCode", 120000, "result", obj("routeInfo", info)));
	}

	/** Whether the route service covers the point: China's mainland box. */
	static boolean served(double lon, double lat) {
		return lon >= 73 && lon <= 136 && lat >= 18 && lat <= 54;
	}

	/** Posts of the chosen provinces, cities and types, five a page. */
	private Object weibo(Req r) {
		List<String> provinces = Arrays.asList(r.get("province").split(",")), cities = Arrays.asList(r.get("city").split(",")),
				types = Arrays.asList(r.get("type").split(","));
		List<JSONObject> match = new ArrayList<JSONObject>();
		for (Object o : data.getJSONArray("weibo")) {
			JSONObject w = (JSONObject) o;
			if ((provinces.contains("all") || provinces.contains(w.getString("province")))
					&& (w.getString("city").isEmpty() || cities.contains("all") || cities.contains(w.getString("city")))
					&& (types.contains("all") || types.contains(w.getString("type"))))
				match.add(w);
		}
		int page = Math.max(r.num("pageno"), 1);
		StringBuilder sb = new StringBuilder("<ul>");
		for (int i = (page - 1) * 5; i < Math.min(page * 5, match.size()); i++)
			sb.append("<li><b>").append(esc(match.get(i).getString("author"))).append("</b> ").append(esc(match.get(i).getString("time")))
					.append("<br>").append(esc(match.get(i).getString("text"))).append("</li>");
		sb.append("</ul>");
		return page("交通微博 第" + page + "页", match.size() > (page - 1) * 5 ? sb.toString() : "<p>没有更多微博</p>");
	}
}
