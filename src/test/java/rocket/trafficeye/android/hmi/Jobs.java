/*
 * Helpers that drive the app under Robolectric the way a device and a user would: starting Main
 * from the launcher, stepping the main looper, tapping views, calling a page's JavaScript bridges
 * by reflection, simulating GPS fixes, time zones and foreground state, and seeding users on the
 * StubServer. Waiting comes in two kinds. until runs tasks already due on the main thread without
 * moving the clock, while real time passes for background threads; await and pixel also move the
 * looper's clock, so delayed posts and timers fire. Most helpers act on the single Application
 * from RuntimeEnvironment, so what they set lasts for the rest of the test: the time zone, the
 * process list, MeController fields and preferences.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;

import rocket.trafficeye.android.hmi.controller.MeController;
import stubserver.Accounts;
import stubserver.StubServer;
import vallavia.cenmapsdk.android.map.CNMapView;

/**
 * What the job tests share: the app started from its launcher as in a new process, a page's bridges,
 * waiting for replies, taps, fixes from the GPS, the device's time zone and foreground state, the map's
 * pixels, users of the server replacement.
 */
final class Jobs {
	private Jobs() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app from its launcher as in a new process, through the splash and the bottom bar's 1.5 s. */
	static ActivityController<Main> start() {
		StubServerRule.newProcess();
		// Marked in front before Main is built, so any check of the running processes made during
		// its start sees the app's process as foreground.
		foreground(true);
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		// setup() takes Main through create, start and resume and makes it visible; delayed tasks
		// it posts run only once idle moves the looper clock.
		ActivityController<Main> c = Robolectric.buildActivity(Main.class, launcher).setup();
		// 4000 ms of looper clock runs past the 2 s splash and the 1.5 s to the bottom bar, with
		// half a second to spare.
		idle(4000);
		return c;
	}

	/**
	 * Builds and fully sets up an activity with the given intent; the controller is not kept, so
	 * nothing here later pauses or destroys the activity.
	 */
	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * Advances the main looper's clock by ms and runs every task that falls due within that time;
	 * idle(0) runs only what is already due.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until done holds (server replies, tasks and threads), at most 10 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// ok keeps done's last answer, so the assertion reports whether the final check held. done
		// is checked before each round, so a condition that already holds returns without running
		// the looper at all.
		boolean ok = false;
		for (int i = 0; i < 500 && !(ok = done.getAsBoolean()); i++) {
			// idle() runs the tasks already due without moving the clock. The 20 ms sleep gives
			// server and worker threads real time to post their results, and 500 rounds of 20 ms
			// make the 10 s limit.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", ok);
	}

	/** Runs the main thread, its clock going on, until done holds (the map's workers and timers), at most 10 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Unlike until, this never fails on its own: after 200 rounds it just returns, so callers
		// assert the condition afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			// Each round moves the looper clock 50 ms as well as sleeping 50 ms of real time, so
			// delayed posts and timers on the main thread come due.
			idle(50);
		}
	}

	/** A server on 127.0.0.1 that answers every request with body, as a sign-in portal or a failing server does. */
	static HttpServer answering(String body) throws IOException {
		// Port 0 lets the system pick a free port, which the caller reads from
		// getAddress().getPort(); a backlog of 0 means the system default. The caller owns the
		// server and must stop it.
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// The root context matches every path, and the status is always 200, so a failure shows
		// only in the body.
		s.createContext("/", ex -> {
			byte[] reply = body.getBytes(StandardCharsets.UTF_8);
			// Sending the exact length before writing sets the reply's Content-Length; closing the
			// exchange then ends the reply.
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		s.start();
		return s;
	}

	/** Calls a page bridge's method as the page's script would; what it returns. */
	static Object call(WebView page, String bridge, String method, Object... args) throws Exception {
		// getJavascriptInterface returns the object the page registered under that bridge name.
		return invoke(shadowOf(page).getJavascriptInterface(bridge), method, args);
	}

	/**
	 * Picks the first public method, inherited ones included, whose name and argument count match.
	 * Argument types are not compared: with two overloads of the same count, whichever getMethods
	 * lists first is called, and a type mismatch fails at invoke. Exceptions the method throws
	 * arrive wrapped in InvocationTargetException.
	 */
	static Object invoke(Object bridge, String method, Object... args) throws Exception {
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				// Needed when the bridge's class is not public, since reflection otherwise refuses
				// even its public methods to code in another package.
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		// No public method has that name and argument count.
		throw new NoSuchMethodException(method);
	}

	/** The next activity c started (or asked a thread to start). */
	static Intent started(ContextWrapper c) throws InterruptedException {
		// The one-element array lets the lambda store the intent it found, because a lambda can
		// only capture effectively final locals.
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off the shadow's queue, so each call returns a
		// later start. Polling through until gives a starting thread time to run.
		until(() -> (next[0] = shadowOf(c).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The device's media provider as far as a camera intent needs it: a file to save to gets a media URI. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String file, Bundle extras) {
			// The same URI answers every call, whatever method and file are asked; the other
			// operations below answer nothing.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Before a camera intent with an output file: Android asks the media provider for the file's URI. */
	static void mediaScanner() {
		// Registers the provider under MediaStore.AUTHORITY, so content calls to that authority
		// reach MediaScanner.call.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** A finger's press and release, as the window delivers them: no release if the press is not taken. */
	static void tap(View v) {
		// Both events carry the same down time and event time and sit at (1, 1), just inside the
		// view's top-left corner.
		long t = SystemClock.uptimeMillis();
		// dispatchTouchEvent returns whether the view consumed the press; only then is the release
		// sent.
		if (v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)))
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * javascript: URLs count as loads, which is how the replies sent to the page's script are
	 * read.
	 */
	static String loaded(WebView page) {
		return shadowOf(page).getLastLoadedUrl();
	}

	static String text(Activity a, int id) {
		// Fails with a ClassCastException if the view is not a TextView, and with a
		// NullPointerException if the id is not in the layout.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The page's bridge "invitation" as MainCommunityActivity and WebLevel1Activity give it: binding
	 * an unauthorised platform binds nothing (and may be tried again), an authorised one binds it on
	 * the server; the list holds the friend on that platform, and the invitation reaches the friend.
	 */
	static void invitation(StubServer server, WebView page) throws Exception {
		// friend is created first, so me's login runs last and its session and MeController state
		// are the device's. With no users before, friend gets uid 1 and me uid 2.
		Accounts.User friend = login(server, null), me = login(server, null);
		friend.bindings.put("sinaweibo", new String[] { "sina-" + friend.uid, "t" });
		String before = loaded(page);
		// With no ShareSDK authorisation, the call must leave me unbound and the page's last URL
		// unchanged.
		call(page, "invitation", "binding", "sinaweibo");
		assertTrue(me.bindings.isEmpty() && before.equals(loaded(page)));

		// Authorises me on SinaWeibo as sina-<me.uid>, so the next binding call has an account to
		// bind.
		ShareSDK.authorizeForTest(SinaWeibo.NAME, "sina-" + me.uid, me.username, "m", "token");
		call(page, "invitation", "binding", "sinaweibo");
		// The binding reply reaches the page as a javascript:initparm( call.
		until(() -> loaded(page).startsWith("javascript:initparm("));
		assertTrue(me.bindings.containsKey("sinaweibo"));

		call(page, "invitation", "getList", "sinaweibo", 1, 20);
		// The list reply is another initparm call; waiting for friend's id tells it apart from the
		// binding reply already loaded.
		until(() -> loaded(page).startsWith("javascript:initparm(") && loaded(page).contains("sina-" + friend.uid));

		// The bridge method is named invation; its target is friend's SinaWeibo id.
		call(page, "invitation", "invation", "sinaweibo", "sina-" + friend.uid);
		until(() -> loaded(page).startsWith("javascript:inviteResult("));
		// The server records an invitation as inviter uid|platform|platform id, here
		// 2|sinaweibo|sina-1, and friend receives exactly one letter.
		assertTrue(server.accounts.invitations.contains(me.uid + "|sinaweibo|sina-" + friend.uid) && friend.letters == 1);
	}

	/** A server user logged in on this device, as the app keeps one after login. */
	static Accounts.User login(StubServer server, String realName) {
		Accounts.User u = new Accounts.User();
		// uids count up from the number of users already held, so the first user is 1 and the next
		// 2; this needs the users map keyed without gaps.
		u.uid = server.accounts.users.size() + 1;
		u.username = "user" + u.uid;
		u.realName = realName;
		server.accounts.users.put(u.uid, u);
		// The X-PID the server sees: empty when the device gave no id.
		server.accounts.sessions.put(GetXMLByHTTP.pid == null ? "" : GetXMLByHTTP.pid, u.uid);
		// These statics are what the app reads as its logged-in user.
		MeController.getInstance().mId = u.uid;
		MeController.isLogin = 1;
		MeController.userInfoDictionary = JSONObject.parseObject("{\"uid\":\"" + u.uid + "\",\"username\":\"" + u.username + "\"}");
		// commit writes the uid synchronously, so it is stored before this returns.
		TrafficeyeOlApp.sharedPreferences.edit().putInt("user_id", u.uid).commit();
		return u;
	}

	/** A user of the server who has held the register badge for long; logged in on this device if session. */
	static Accounts.User user(StubServer server, boolean session) {
		Accounts.User u = new Accounts.User();
		// Same uid scheme as login, so users and logins can be mixed in one test. Unlike login,
		// nothing on the device changes; the app must log the user in itself.
		u.uid = server.accounts.users.size() + 1;
		u.username = "driver" + u.uid;
		u.email = u.username + "@example.com";
		u.passwd = "secret" + u.uid;
		u.badges.put(1, "2026-01-01 08:00");
		server.accounts.users.put(u.uid, u);
		if (session)
			server.accounts.sessions.put(AndroidIdShadow.ID, u.uid);
		return u;
	}

	static Bitmap picture(int w, int h) {
		// ARGB_8888 keeps a full alpha channel; eraseColor fills every pixel with one opaque
		// colour.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		return b;
	}

	/** A GPS fix, handed to the listeners. */
	static void fix(double lat, double lon, float accuracy, long time) {
		// time is taken as given, even 0, while the elapsed-realtime stamp is always the clock's
		// current one.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(time);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// idle then runs whatever the delivery posted to the main thread, so listeners have seen
		// the fix before this returns.
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fix from the device now, through the app's location client as Main starts it. */
	static void fix(double lat, double lon) {
		shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		((TrafficeyeOlApp) app()).mLocationClient.start();
		// Accuracy 0 and the current wall-clock time give the freshest and most exact fix
		// possible.
		fix(lat, lon, 0, System.currentTimeMillis());
	}

	/** Sets the device's time zone so that it is about hour:30 there now; returns its offset in minutes. */
	static int localTime(int hour) {
		// now is minutes since UTC midnight, 0 to 1439; for example, 13:10 UTC gives 790.
		int now = (int) (System.currentTimeMillis() / 60000 % 1440);
		// floorMod keeps the offset in 0..1439. For hour 20 at 790 it is 1230 - 790 = 440, that is
		// +07:20, so local time is 20:30.
		int offset = Math.floorMod(hour * 60 + 30 - now, 1440);
		// Offsets above 12 h become negative, giving -719..720. At 23:00 UTC (1380) the raw 1290
		// becomes -150, GMT-02:30, which is again 20:30 local.
		zone(offset > 720 ? offset - 1440 : offset);
		return offset > 720 ? offset - 1440 : offset;
	}

	static void zone(int offset) {
		// Builds a custom ID such as GMT+07:20 or GMT-02:30 from signed minutes; 0 gives
		// GMT+00:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
				Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	/** Whether the app's process is the one in front (ActivityManager's view of it). */
	static void foreground(boolean front) {
		// Replaces the shadow's whole process list with this one entry, so only the app's own
		// process is ever reported.
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
		p.processName = app().getPackageName();
		// CACHED marks a background process; the name is the package name, so a lookup of the
		// app's own process by name finds this entry.
		p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	/** Draws the map until its pixel at pt passes the test, idling for the manager and the tiles. */
	static int pixel(CNMapView map, Point pt, IntPredicate until) throws Exception {
		// The bitmap starts fully transparent (0), so the first check runs before any drawing, and
		// a test like c != 0 fails until the map has drawn.
		Bitmap bmp = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		// At most 200 rounds of 50 ms, in both real and looper time. After that the last pixel is
		// returned whether or not it passed.
		for (int i = 0; i < 200 && !until.test(bmp.getPixel(pt.x, pt.y)); i++) {
			Thread.sleep(50);
			idle(50);
			map.draw(new Canvas(bmp));
		}
		return bmp.getPixel(pt.x, pt.y);
	}

	static Point center(CNMapView map) {
		// Integer division: a 481-pixel-wide map gives x = 240.
		return new Point(map.getWidth() / 2, map.getHeight() / 2);
	}

	/** Whether a timer was cancelled: a cancelled one takes no more tasks. */
	static boolean cancelled(Timer t) {
		try {
			// Timer.schedule throws IllegalStateException once the timer is cancelled or its
			// thread has ended; otherwise an empty task is queued to run at once.
			t.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}
}
