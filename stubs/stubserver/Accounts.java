// Part of the stand-in for the app's server: accounts, sessions tied to X-PID, rewards, SNS binding.
package stubserver;

import static stubserver.StubServer.obj;
import static stubserver.StubServer.state;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubserver.StubServer.Req;

/**
 * Keeps users, device sessions, sent mails and invitations in memory; the constructor reads the
 * badge table from the data and registers one handler per path on the StubServer. Each handler
 * takes a Req and finds its user through the session of the request's X-PID, a uid parameter or
 * the path. It then changes these shared maps and answers with objects built by obj and state.
 * Registration, logins, sharing and profile saves go through reward, which adds points and records
 * each badge whose count now reaches its threshold.
 */
public class Accounts {
	public static class User {
		public int uid;
		public String email, username, passwd, realName, mobile, birthdate, gender, userType, headurl;
		public byte[] avatar;
		/** miles and trackMiles in metres. */
		public int points, miles, trackMiles, events, loginDays, news, letters;
		/** 1: staff, who may use the car-order page. */
		public int userGroup;
		String lastLoginDay = "";
		/** server badge id (MeController's id + 1) → date obtained */
		public final Map<Integer, String> badges = new LinkedHashMap<Integer, String>();
		/** newest first: {type ("report_event", "miles" or "other"), desc, point, time} */
		public final List<JSONObject> pointList = new ArrayList<JSONObject>();
		/** SNS type → {unitId, token} */
		public final Map<String, String[]> bindings = new HashMap<String, String[]>();
		public final Set<Integer> sharedTo = new HashSet<Integer>();
	}

	public final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	/** X-PID → uid */
	public final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/** Mails the server sent (password resets). */
	public final List<String> mails = new ArrayList<String>();
	/** "uid|type|unitId" of each invitation sent. */
	public final Set<String> invitations = new HashSet<String>();
	private final JSONArray badges;
	private final Random random = new Random();

	Accounts(JSONObject data, StubServer s) {
		badges = data.getJSONArray("badges");
		s.route("/user/v3/register", this::register);
		s.route("/user/v3/login", this::login);
		s.route("/user/v3/autologin", this::autoLogin);
		s.route("/user/v3/unitlogin", this::unitLogin);
		s.route("/user/v3/update", this::update);
		s.route("/user/v3/update/passwd", this::passwd);
		s.route("/user/v3/logout", this::logout);
		s.route("/user/v3/avatar", this::setAvatar);
		s.route("/avatar/", this::avatar);
		s.route("/user/v3/share", this::share);
		s.route("/user/v3/points", this::points);
		s.route("/user/v3/resetpasswd", this::resetPasswd);
		s.route("/api2/v3/user/", this::profile);
		s.route("/sns/v1/binding", this::binding);
		s.route("/sns/v1/invite", this::invite);
		s.route("/sns/v1/invitelist", this::inviteList);
		s.route("/sns/v1/userinfo", this::snsUser);
	}

	/** The user logged in on the request's device, or null. */
	public User session(Req r) {
		Integer uid = sessions.get(r.pid);
		return uid == null ? null : users.get(uid);
	}

	public User user(String uid) {
		try {
			return users.get(Integer.parseInt(uid.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public User byName(String username) {
		for (User u : users.values())
			if (username.equals(u.username))
				return u;
		return null;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	/**
	 * Adds points for one action (listed in the user's point list under type) and every badge the
	 * user's totals now reach; returns the reward object MeController.parseRewardInfo reads, or
	 * null when nothing was earned.
	 */
	JSONObject reward(User u, int points, String title, String type) {
		JSONArray gained = new JSONArray(), earned = new JSONArray();
		u.points += points;
		if (points > 0)
			gained.add(obj("point", points, "title", title));
		if (points > 0 || !"other".equals(type))
			u.pointList.add(0, obj("type", type, "desc", title, "point", points, "time", now()));
		for (int i = 0; i < badges.size(); i++) {
			JSONObject b = badges.getJSONObject(i);
			if (!u.badges.containsKey(b.getInteger("id")) && count(u, b.getString("kind")) >= b.getIntValue("at")) {
				u.badges.put(b.getInteger("id"), now());
				earned.add(obj("id", b.getInteger("id"), "name", b.getString("name")));
			}
		}
		if (gained.isEmpty() && earned.isEmpty())
			return null;
		return obj("totalPoints", u.points, "totalMilage", u.miles, "totalTrackMilage", u.trackMiles, "eventNum", u.events,
				"points", gained, "badge", earned);
	}

	private static int count(User u, String kind) {
		switch (kind) {
		case "register": return 1;
		case "profile": return complete(u) ? 1 : 0;
		case "login": return u.loginDays;
		case "share": return u.sharedTo.size();
		case "weibo": return (u.sharedTo.contains(0) ? 1 : 0) + (u.sharedTo.contains(1) ? 1 : 0);
		case "drive": return u.miles / 1000;
		case "track": return u.trackMiles / 1000;
		case "events": return u.events;
		default: return 0;
		}
	}

	/** As MeController.IsUserInfoFinished. */
	static boolean complete(User u) {
		return full(u.username) && full(u.realName) && full(u.mobile) && full(u.birthdate) && full(u.gender);
	}

	static boolean full(String s) {
		return s != null && s.length() > 0;
	}

	/** The userInfo object the app keeps as MeController.userInfoDictionary. */
	JSONObject userInfo(User u, Req r) {
		JSONArray owned = new JSONArray();
		for (Map.Entry<Integer, String> b : u.badges.entrySet())
			owned.add(obj("id", b.getKey() - 1, "obtainTime", b.getValue()));
		return obj("uid", u.uid + "", "username", u.username, "realName", u.realName, "mobile", u.mobile,
				"birthdate", u.birthdate, "gender", u.gender, "userType", u.userType, "totalMilage", u.miles,
				"totalPoints", u.points, "totalTrackMilage", u.trackMiles, "avatarUrl", avatarUrl(u, r),
				"eventNum", u.events + "", "ownedBadges", owned, "userGroup", u.userGroup);
	}

	private static String avatarUrl(User u, Req r) {
		return u.avatar != null ? "http://" + r.host + "/avatar/" + u.uid : u.headurl;
	}

	/** Adds userInfo and reward (when earned) to reply. */
	JSONObject withUser(JSONObject reply, User u, JSONObject reward, Req r) {
		if (u != null)
			reply.put("userInfo", userInfo(u, r));
		if (reward != null)
			reply.put("reward", reward);
		return reply;
	}

	private User create(String username) {
		User u = new User();
		u.uid = users.size() + 1;
		u.username = username;
		users.put(u.uid, u);
		return u;
	}

	/** Ties the device to u; the first login of a day earns a point. */
	private JSONObject logIn(User u, Req r) {
		sessions.put(r.pid, u.uid);
		String today = now().substring(0, 10);
		if (today.equals(u.lastLoginDay))
			return null;
		u.lastLoginDay = today;
		u.loginDays++;
		return reward(u, 1, "每日登录", "other");
	}

	private Object register(Req r) {
		String email = r.get("email"), username = r.get("username");
		if (email.isEmpty() || username.isEmpty() || r.get("passwd").isEmpty())
			return state("1", "请填写邮箱、昵称和密码");
		for (User u : users.values())
			if (email.equalsIgnoreCase(u.email))
				return state("-1", "邮箱已被注册");
		if (byName(username) != null)
			return state("-2", "用户名已被注册");
		User u = create(username);
		u.email = email;
		u.passwd = r.get("passwd");
		JSONObject reply = obj("state", obj("code", "0", "desc", "注册成功", "extra", u.uid));
		return withUser(reply, null, reward(u, 10, "注册", "other"), r);
	}

	private Object login(Req r) {
		for (User u : users.values())
			if (r.get("email").equalsIgnoreCase(u.email)) {
				if (!r.get("passwd").equals(u.passwd))
					return state(-2, "密码错误");
				JSONObject reward = logIn(u, r);
				return withUser(state(0, "登录成功"), u, reward, r);
			}
		return state(-1, "邮箱未注册");
	}

	private Object autoLogin(Req r) {
		User u = session(r);
		if (u == null)
			return state("-1", "请先登录");
		JSONObject reward = logIn(u, r);
		return withUser(obj("state", obj("code", "0", "desc", "自动登录成功", "uid", u.uid + "")), u, reward, r);
	}

	/** Sign-in with an SNS account; a new account needs a free nickname (else code "-2"). */
	private Object unitLogin(Req r) {
		String type = r.get("type"), unitId = r.get("unitId");
		User u = null;
		for (User o : users.values())
			if (o.bindings.containsKey(type) && unitId.equals(o.bindings.get(type)[0]))
				u = o;
		JSONObject reward = null;
		if (u == null) {
			if (byName(r.get("username")) != null || r.get("username").isEmpty())
				return state("-2", "昵称已被使用");
			u = create(r.get("username"));
			u.gender = r.get("sex");
			u.userType = type;
			u.headurl = r.get("headurl");
			u.bindings.put(type, new String[] { unitId, "" });
			reward = reward(u, 10, "注册", "other");
		}
		JSONObject login = logIn(u, r);
		if (reward != null && login != null) {
			login.getJSONArray("points").addAll(0, reward.getJSONArray("points"));
			login.getJSONArray("badge").addAll(0, reward.getJSONArray("badge"));
		}
		JSONObject reply = userInfo(u, r);
		reply.put("state", obj("code", "0", "desc", "登录成功"));
		return withUser(reply, null, login != null ? login : reward, r);
	}

	private Object update(Req r) {
		User u = session(r);
		if (u == null)
			return state("-1", "请先登录");
		User other = byName(r.get("nickname"));
		if (other != null && other != u)
			return state("-2", "昵称已被使用");
		boolean wasComplete = complete(u);
		if (!r.get("gender").isEmpty())
			u.gender = r.get("gender");
		u.birthdate = r.get("birthday");
		u.username = r.get("nickname");
		u.realName = r.get("real_name");
		u.mobile = r.get("mobile_num");
		// Points once: badge 2 is the profile badge.
		int points = !wasComplete && complete(u) && !u.badges.containsKey(2) ? 10 : 0;
		return withUser(state("0", "保存成功"), null, reward(u, points, "完善资料", "other"), r);
	}

	private Object passwd(Req r) {
		User u = session(r);
		if (u == null)
			return state("-1", "请先登录");
		if (!r.get("oldpasswd").equals(u.passwd))
			return state("-1", "原密码错误");
		u.passwd = r.get("newpasswd");
		return state("0", "密码已修改");
	}

	private Object logout(Req r) {
		return sessions.remove(r.pid) == null ? state("-1", "未登录") : state("0", "已退出登录");
	}

	private Object setAvatar(Req r) {
		User u = session(r);
		if (u == null)
			return state(-1, "请先登录");
		byte[] image = Base64.getDecoder().decode(r.get("image"));
		if (image.length == 0)
			return state(-1, "没有收到头像");
		u.avatar = image;
		return withUser(state(0, "头像已更新"), u, null, r);
	}

	private Object avatar(Req r) {
		User u = user(r.path.substring("/avatar/".length()));
		return u == null ? null : u.avatar;
	}

	private Object share(Req r) {
		User u = session(r);
		if (u == null)
			return state(-1, "请先登录");
		u.sharedTo.add(r.num("to"));
		return withUser(state(0, "分享成功"), u, reward(u, 2, "分享路况", "other"), r);
	}

	/** Ten entries from offset, newest first; type "all" or one entry type. */
	private Object points(Req r) {
		User u = user(r.get("uid"));
		JSONArray list = new JSONArray();
		if (u != null)
			for (JSONObject p : u.pointList)
				if ("all".equals(r.get("type")) || r.get("type").equals(p.getString("type")))
					list.add(p);
		int from = Math.min(Math.max(r.num("offset"), 0), list.size());
		return obj("pointList", new JSONArray(list.subList(from, Math.min(from + 10, list.size()))), "totleNum", list.size());
	}

	/** Sets a new random password and mails it. */
	private Object resetPasswd(Req r) {
		for (User u : users.values())
			if (r.get("email").equalsIgnoreCase(u.email)) {
				u.passwd = String.format("%08d", random.nextInt(100000000));
				mails.add("To: " + u.email + "\n您的新密码是：" + u.passwd);
				return obj("code", 0);
			}
		return obj("code", -1);
	}

	/** The flat user record MeController.getUserInfo reads ("null" for an empty text). */
	private Object profile(Req r) {
		User u = user(r.path.substring("/api2/v3/user/".length()));
		if (u == null)
			return null;
		JSONArray has = new JSONArray();
		for (Map.Entry<Integer, String> b : u.badges.entrySet())
			has.add(new JSONArray(List.<Object>of(b.getKey(), b.getValue())));
		return obj("username", nul(u.username), "real_name", nul(u.realName), "mobile_num", nul(u.mobile),
				"birth_date", nul(u.birthdate), "gender", nul(u.gender), "group_name", nul(u.userType),
				"drive_miles", u.miles, "points", u.points, "track_miles", u.trackMiles,
				"avatar", nul(avatarUrl(u, r)), "event_num", u.events + "", "has_badges_id", has);
	}

	private static String nul(String s) {
		return full(s) ? s : "null";
	}

	private Object binding(Req r) {
		User u = user(r.get("uid"));
		if (u == null)
			return obj("code", -1, "desc", "用户不存在");
		u.bindings.put(r.get("type"), new String[] { r.get("unitId"), r.get("token") });
		JSONObject all = new JSONObject();
		for (Map.Entry<String, String[]> b : u.bindings.entrySet())
			all.put(b.getKey(), b.getValue()[0]);
		return obj("code", 0, "type", r.get("type"), "unitId", r.get("unitId"), "bindings", all);
	}

	/** Other users with an account of the same SNS type, count per page, pages from 1. */
	private Object inviteList(Req r) {
		User me = user(r.get("uid"));
		String type = r.get("type");
		JSONArray friends = new JSONArray();
		for (User o : users.values())
			if (o != me && o.bindings.containsKey(type)) {
				String id = o.bindings.get(type)[0];
				friends.add(obj("unitId", id, "username", o.username,
						"invited", me != null && invitations.contains(me.uid + "|" + type + "|" + id)));
			}
		int count = Math.max(r.num("count"), 1), from = Math.min(Math.max(r.num("page") - 1, 0) * count, friends.size());
		return obj("code", 0, "total", friends.size(), "page", r.num("page"), "count", count,
				"list", new JSONArray(friends.subList(from, Math.min(from + count, friends.size()))));
	}

	private Object invite(Req r) {
		User me = user(r.get("uid"));
		if (me == null)
			return obj("code", -1, "desc", "用户不存在");
		int n = 0;
		for (String id : r.get("content").split(",")) {
			if (id.trim().isEmpty() || !invitations.add(me.uid + "|" + r.get("type") + "|" + id.trim()))
				continue;
			n++;
			for (User o : users.values())
				if (o.bindings.containsKey(r.get("type")) && id.trim().equals(o.bindings.get(r.get("type"))[0]))
					o.letters++;
		}
		return obj("code", 0, "invited", n);
	}

	/** The Sina profile of a bound account, if the token matches its binding. */
	private Object snsUser(Req r) {
		for (User u : users.values()) {
			String[] b = u.bindings.get("sinaweibo");
			if (b != null && b[0].equals(r.get("uid")) && b[1].equals(r.get("access_token")))
				return obj("id", b[0], "name", u.username, "gender", u.gender == null ? "n" : u.gender.toLowerCase(),
						"profile_image_url", u.headurl);
		}
		return obj("error_code", 21332, "error", "invalid_access_token");
	}
}
