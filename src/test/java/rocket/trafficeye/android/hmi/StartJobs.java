package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.Accounts;
import stubserver.StubServer;

/**
 * What the job tests share: the app started from its launcher as in a new process, fixes from
 * the GPS, the device's time zone and foreground state, users of the server replacement.
 */
final class StartJobs {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The app from its launcher as in a new process, through the splash and the bottom bar's 1.5 s. */
	static ActivityController<Main> start() {
		StubServerRule.newProcess();
		foreground(true);
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		ActivityController<Main> c = Robolectric.buildActivity(Main.class, launcher).setup();
		idle(4000);
		return c;
	}

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until done holds (replies come on other threads), at most 10 s. */
	static void until(BooleanSupplier done) throws InterruptedException {
		boolean held = done.getAsBoolean();
		for (int i = 0; i < 500 && !held; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			held = done.getAsBoolean();
		}
		assertTrue(held);
	}

	/** A GPS fix, handed to the listeners. */
	static void fix(double lat, double lon, float accuracy, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		l.setTime(time);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the device's time zone so that it is about hour:30 there now; returns its offset in minutes. */
	static int localTime(int hour) {
		int now = (int) (System.currentTimeMillis() / 60000 % 1440);
		int offset = Math.floorMod(hour * 60 + 30 - now, 1440);
		zone(offset > 720 ? offset - 1440 : offset);
		return offset > 720 ? offset - 1440 : offset;
	}

	static void zone(int offset) {
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+",
				Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	/** Whether the app's process is the one in front (ActivityManager's view of it). */
	static void foreground(boolean front) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo();
		p.processName = app().getPackageName();
		p.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	/** A user of the server who has held the register badge for long; logged in on this device if session. */
	static Accounts.User user(StubServer server, boolean session) {
		Accounts.User u = new Accounts.User();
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
}
