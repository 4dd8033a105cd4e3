package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;

import rocket.trafficeye.android.hmi.controller.MeController;
import stubserver.Accounts;
import stubserver.StubServer;

/** Helpers of the community, report, page and survey tests: bridges, waiting, a logged-in user. */
final class Jobs {
	private Jobs() {
	}

	/** Calls a page bridge's method as the page's script would. */
	static void call(WebView page, String bridge, String method, Object... args) throws Exception {
		Object o = shadowOf(page).getJavascriptInterface(bridge);
		for (Method m : o.getClass().getMethods())
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(o, args);
				return;
			}
		throw new NoSuchMethodException(bridge + "." + method);
	}

	/** Runs the main looper until done holds (server replies, tasks and threads), at most 10 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		boolean ok = false;
		for (int i = 0; i < 500 && !(ok = done.getAsBoolean()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("timed out", ok);
	}

	/** The next activity a started (or asked a thread to start). */
	static Intent started(Activity a) throws InterruptedException {
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The device's media provider as far as a camera intent needs it: a file to save to gets a media URI. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String file, Bundle extras) {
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
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** A finger's press and release on v. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static String loaded(WebView page) {
		return shadowOf(page).getLastLoadedUrl();
	}

	/**
	 * The page's bridge "invitation" as MainCommunityActivity and WebLevel1Activity give it: binding
	 * an unauthorised platform binds nothing (and may be tried again), an authorised one binds it on
	 * the server; the list holds the friend on that platform, and the invitation reaches the friend.
	 */
	static void invitation(StubServer server, WebView page) throws Exception {
		Accounts.User friend = login(server, null), me = login(server, null);
		friend.bindings.put("sinaweibo", new String[] { "sina-" + friend.uid, "t" });
		String before = loaded(page);
		call(page, "invitation", "binding", "sinaweibo");
		assertTrue(me.bindings.isEmpty() && before.equals(loaded(page)));

		ShareSDK.authorizeForTest(SinaWeibo.NAME, "sina-" + me.uid, me.username, "m", "token");
		call(page, "invitation", "binding", "sinaweibo");
		until(() -> loaded(page).startsWith("javascript:initparm("));
		assertTrue(me.bindings.containsKey("sinaweibo"));

		call(page, "invitation", "getList", "sinaweibo", 1, 20);
		until(() -> loaded(page).startsWith("javascript:initparm(") && loaded(page).contains("sina-" + friend.uid));

		call(page, "invitation", "invation", "sinaweibo", "sina-" + friend.uid);
		until(() -> loaded(page).startsWith("javascript:inviteResult("));
		assertTrue(server.accounts.invitations.contains(me.uid + "|sinaweibo|sina-" + friend.uid) && friend.letters == 1);
	}

	/** A server user logged in on this device, as the app keeps one after login. */
	static Accounts.User login(StubServer server, String realName) {
		Accounts.User u = new Accounts.User();
		u.uid = server.accounts.users.size() + 1;
		u.username = "user" + u.uid;
		u.realName = realName;
		server.accounts.users.put(u.uid, u);
		// The X-PID the server sees: empty when the device gave no id.
		server.accounts.sessions.put(GetXMLByHTTP.pid == null ? "" : GetXMLByHTTP.pid, u.uid);
		MeController.getInstance().mId = u.uid;
		MeController.isLogin = 1;
		MeController.userInfoDictionary = JSONObject.parseObject("{\"uid\":\"" + u.uid + "\",\"username\":\"" + u.username + "\"}");
		TrafficeyeOlApp.sharedPreferences.edit().putInt("user_id", u.uid).commit();
		return u;
	}

	static Bitmap picture(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF3366CC);
		return b;
	}
}
