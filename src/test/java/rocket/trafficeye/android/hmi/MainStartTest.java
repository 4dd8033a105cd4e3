/*
 * Starts Main from the launcher intent under Robolectric. After the splash time it checks that the
 * traffic tab is current, shown in Main's container and loading its page. It also checks that the
 * host endpoints came from the stub server's online parameter.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.vallavia.GetXMLByHTTP;

/** The app started as a user starts it: splash, then the bottom bar with the traffic page. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void launcherReachesTrafficTab() {
		GetXMLByHTTP.endpoints = null; // Main sets it from the online parameter.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Main's layout, main_bar included, is there right after setup, before any delayed task
		// has run.
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		// The launcher intent runs with the app's own Application class.
		assertTrue(main.getApplication() instanceof TrafficeyeOlApp);
		assertNotNull(main.findViewById(R.id.main_bar));

		// Splash 2 s, then 1.5 s to the bottom bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		assertEquals(R.drawable.refactor_lukuang_h, shadowOf(
				main.findViewById(R.id.refactor_bottombar_button1).getBackground()).getCreatedFromResId());
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(tab instanceof RefactorTrafficActivity);
		// The tab's decor view being the container's first child shows the embedded activity is
		// the one on screen.
		assertSame(tab.getWindow().getDecorView(), ((ViewGroup) main.findViewById(R.id.container)).getChildAt(0));
		WebView page = (WebView) tab.findViewById(R.id.refactor_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("personal/traffic_group.html"));
		// Equal to the stub's URL, although it was cleared at the start.
		assertEquals(stub.server.url(), GetXMLByHTTP.endpoints);
	}
}
