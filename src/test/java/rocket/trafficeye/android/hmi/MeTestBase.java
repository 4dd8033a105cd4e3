package rocket.trafficeye.android.hmi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.robolectric.Robolectric;

import stubserver.Accounts;

/** The account screens run over Main (the app's root activity, which their messages go to) against the server replacement. */
public abstract class MeTestBase {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Before
	public void setUpMain() {
		Main.mInstance = Robolectric.buildActivity(Main.class).get();
	}

	/** A user on the server. */
	Accounts.User user(int uid, String email, String name, String passwd) {
		Accounts.User u = new Accounts.User();
		u.uid = uid;
		u.email = email;
		u.username = name;
		u.passwd = passwd;
		stub.server.accounts.users.put(uid, u);
		return u;
	}

	/** Runs the main looper until done holds (background tasks and HTTP replies take real time). */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** A finger's press and release on v. */
	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Calls a page bridge's method as the page's script would. */
	static void call(Object bridge, String name, Object... args) throws Exception {
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(bridge, args);
				return;
			}
		throw new NoSuchMethodException(name);
	}
}
