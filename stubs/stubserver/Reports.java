// Part of the stand-in for the app's server: reported events and tracks, votes on them, vehicles.
package stubserver;

import static stubserver.StubServer.esc;
import static stubserver.StubServer.obj;
import static stubserver.StubServer.page;
import static stubserver.StubServer.state;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubserver.Accounts.User;
import stubserver.StubServer.Req;

public class Reports {
	/** A reported event or an uploaded track. */
	public static class Item {
		public int id, owner;
		/** "event" or "track" */
		public String type, content;
		public final long time = System.currentTimeMillis();
		/** The report's fields as sent (event), or the track's header and points. */
		public final JSONObject fields = new JSONObject(true);
		public byte[] image;
		/** voter ("u<uid>" or "p<X-PID>") → {id, username, time, optionType} */
		public final Map<String, JSONObject> votes = new LinkedHashMap<String, JSONObject>();
	}

	public static class Vehicle {
		public int id, owner, metres;
		public String plate;
	}

	public final List<Item> items = new ArrayList<Item>();
	public final List<Vehicle> vehicles = new ArrayList<Vehicle>();
	private final Accounts accounts;

	Reports(Accounts accounts, StubServer s) {
		this.accounts = accounts;
		s.route("/event/v1/report", this::report);
		s.route("/event/v1/info", this::info);
		s.route("/event/v1/option", this::option);
		s.route("/eventimg/", this::image);
		s.route("/track/v1/report", this::track);
		s.route("/vehicleManage/v1/loadPage", r -> carPage(r.get("uid"), ""));
		s.route("/vehicleManage/v1/add", this::addVehicle);
		s.route("/vehicleManage/v1/track", this::carTrack);
	}

	public Item item(String id, String type) {
		for (Item i : items)
			if ((i.id + "").equals(id.trim()) && i.type.equals(type))
				return i;
		return null;
	}

	private Item add(Item i, String type, User owner) {
		i.id = items.size() + 1;
		i.type = type;
		i.owner = owner == null ? 0 : owner.uid;
		items.add(i);
		return i;
	}

	/** "3分钟" etc.: the time since t. */
	static String age(long t) {
		long m = Math.max(1, (System.currentTimeMillis() - t) / 60000);
		return m < 60 ? m + "分钟" : m < 1440 ? m / 60 + "小时" : m / 1440 + "天";
	}

	private Object report(Req r) {
		if (r.dbl("lat") == 0 && r.dbl("lon") == 0)
			return state(-1, "未获取到您的位置，无法上报");
		User u = accounts.session(r);
		Item i = add(new Item(), "event", u);
		for (String k : new String[] { "speed", "direction", "degree", "lat", "lon", "type", "lane", "level", "index" })
			if (!r.get(k).isEmpty())
				i.fields.put(k, r.get(k));
		i.content = r.get("content");
		byte[] image = Base64.getDecoder().decode(r.get("image"));
		i.image = image.length > 0 ? image : null;
		JSONObject reward = null;
		if (u != null) {
			u.events++;
			reward = accounts.reward(u, 5, "上报路况", "report_event");
		}
		JSONObject reply = state(0, "上报成功");
		reply.put("id", i.id);
		return accounts.withUser(reply, u, reward, r);
	}

	/** The item as ReportEventDetailActivity and ReportTrackDetailActivity read it. */
	private JSONObject detail(Item i, Req r) {
		JSONArray voters = new JSONArray();
		int agree = 0;
		for (JSONObject v : i.votes.values()) {
			voters.add(obj("id", v.get("id"), "username", v.get("username"), "minis", age(v.getLongValue("time")),
					"optionType", v.get("optionType")));
			agree += v.getIntValue("optionType") == 1 ? 1 : 0;
		}
		JSONObject mine = i.votes.get(voter(r));
		return obj("id", i.id, "user", voters, "minis", age(i.time), "contents", i.content,
				"imageUrl", i.image == null ? null : "eventimg/" + i.id, "smallImage", i.image == null ? null : "eventimg/" + i.id,
				"isOption", mine == null ? "-1" : mine.getString("optionType"), "supportCount", agree,
				"oposeCount", i.votes.size() - agree);
	}

	private String voter(Req r) {
		User u = accounts.session(r);
		return u != null ? "u" + u.uid : "p" + r.pid;
	}

	private Object image(Req r) {
		Item i = item(r.path.substring("/eventimg/".length()), "event");
		return i == null ? null : i.image;
	}

	private Object info(Req r) {
		Item i = item(r.get("id"), r.get("type"));
		return i == null ? null : detail(i, r);
	}

	/** One vote per user (or device when logged out); a second one is refused with code "2". */
	private Object option(Req r) {
		Item i = item(r.get("id"), r.get("type"));
		if (i == null)
			return null;
		if (i.votes.containsKey(voter(r))) {
			JSONObject reply = detail(i, r);
			reply.put("state", obj("code", "2", "desc", "您已经赞同或反对过了"));
			return reply;
		}
		User u = accounts.session(r);
		int option = r.num("option") == 1 ? 1 : 2;
		i.votes.put(voter(r), obj("id", u == null ? "0" : u.uid + "", "username", u == null ? "匿名用户" : u.username,
				"time", System.currentTimeMillis(), "optionType", option));
		User owner = accounts.users.get(i.owner);
		if (owner != null && owner != u)
			owner.news++;
		JSONObject reply = detail(i, r);
		reply.put("state", obj("code", "0", "desc", option == 1 ? "赞同成功" : "反对成功"));
		return accounts.withUser(reply, null, u == null ? null : accounts.reward(u, 1, "评价路况", "other"), r);
	}

	/**
	 * Parses "v1,<version>,<uid>,<state>,<interval>,<metres>;" then "S;<time>,<lon>,<lat>,…;" starts
	 * and "0,<dlon>,<dlat>,…;" steps into i.fields; returns the metres, or -1 if the header is bad.
	 */
	static int parseTrack(String text, Item i) {
		String[] parts = text.split(";");
		String[] head = parts[0].split(",");
		if (head.length < 6 || !"v1".equals(head[0]))
			return -1;
		JSONArray points = new JSONArray();
		int[] last = null;
		for (int k = 1; k < parts.length; k++) {
			String[] f = parts[k].trim().split(",");
			if ("S".equals(parts[k].trim()) && k + 1 < parts.length) {
				f = parts[++k].trim().split(",");
				last = new int[] { Integer.parseInt(f[1]), Integer.parseInt(f[2]) };
			} else if (f.length > 2 && last != null)
				last = new int[] { last[0] + Integer.parseInt(f[1]), last[1] + Integer.parseInt(f[2]) };
			else
				continue;
			points.add(new JSONArray(List.<Object>of(last[0], last[1])));
		}
		i.fields.put("uid", head[2]);
		i.fields.put("points", points);
		return Integer.parseInt(head[5].trim());
	}

	/** A track of the app's background upload: adds to the user's drive and track mileage. */
	private Object track(Req r) {
		Item i = new Item();
		int metres = parseTrack(r.text(), i);
		if (metres < 0)
			return state(-1, "轨迹格式错误");
		User u = accounts.user(i.fields.getString("uid"));
		if (u == null)
			u = accounts.session(r);
		add(i, "track", u);
		i.content = "行驶" + metres + "米";
		JSONObject reward = null;
		if (u != null) {
			u.miles += metres;
			u.trackMiles += metres;
			reward = accounts.reward(u, metres / 1000, "上传轨迹" + metres + "米", "miles");
		}
		JSONObject reply = state(0, "轨迹已上传");
		reply.put("id", i.id);
		return accounts.withUser(reply, u, reward, r);
	}

	/** The track of a vehicle (car-order page): adds to the vehicle's and its owner's mileage. */
	private Object carTrack(Req r) {
		for (Vehicle v : vehicles)
			if ((v.id + "").equals(r.get("vehicleId"))) {
				Item i = new Item();
				int metres = parseTrack(r.get("track"), i);
				if (metres < 0)
					return obj("code", -1, "desc", "轨迹格式错误");
				v.metres += metres;
				User owner = accounts.users.get(v.owner);
				if (owner != null)
					owner.miles += metres;
				return obj("code", 0, "metres", v.metres);
			}
		return obj("code", -1, "desc", "车辆不存在");
	}

	private Object addVehicle(Req r) {
		User u = accounts.user(r.get("uid"));
		String plate = r.get("plate").trim();
		if (u == null || plate.isEmpty())
			return carPage(r.get("uid"), "请填写车牌号");
		Vehicle v = new Vehicle();
		v.id = vehicles.size() + 1;
		v.owner = u.uid;
		v.plate = plate;
		vehicles.add(v);
		return carPage(r.get("uid"), "已添加 " + plate);
	}

	/** The car-order page: the user's vehicles, start/stop of their track upload, adding one. */
	private String carPage(String uid, String note) {
		User u = accounts.user(uid);
		if (u == null)
			return page("我的车辆", "<p>请先登录</p><button onclick=\"JSAndroidBridge.goBack()\">返回</button>");
		StringBuilder sb = new StringBuilder("<p id=\"note\">" + esc(note) + "</p><ul>");
		for (Vehicle v : vehicles)
			if (v.owner == u.uid)
				sb.append("<li>").append(esc(v.plate)).append(" 已行驶").append(v.metres).append("米 ")
						.append("<button onclick=\"upload(0,'").append(v.id).append("')\">开始上报</button> ")
						.append("<button onclick=\"upload(1,'").append(v.id).append("')\">结束上报</button></li>");
		sb.append("</ul><form method=\"post\" action=\"/vehicleManage/v1/add\"><input type=\"hidden\" name=\"uid\" value=\"")
				.append(u.uid).append("\"><input name=\"plate\" placeholder=\"车牌号\"> <button>添加车辆</button></form>")
				.append("<button onclick=\"JSAndroidBridge.goBack()\">返回</button>")
				.append("<script>function upload(stop, id) { JSAndroidBridge.isUploadData(stop, id);")
				.append(" document.getElementById('note').textContent = (stop ? '已结束上报 ' : '正在上报 ') + id; }</script>");
		return page("我的车辆", sb.toString());
	}
}
