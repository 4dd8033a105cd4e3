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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.vallavia.GetXMLByHTTP;

import stubserver.StubServer;

/** The app started as a user starts it: splash, then the bottom bar with the traffic page. */
@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
	private StubServer server;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start(0);
		System.setProperty("umeng.online.url", StubServer.onlineUrl(server.url()));
		System.setProperty("cenmap.server", server.url() + "/tiles");
	}

	@After
	public void stopServer() {
		System.clearProperty("umeng.online.url");
		System.clearProperty("cenmap.server");
		server.stop();
	}

	@Test
	public void launcherReachesTrafficTab() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Main main = Robolectric.buildActivity(Main.class, launcher).setup().get();
		assertTrue(main.getApplication() instanceof TrafficeyeOlApp);
		assertNotNull(main.findViewById(R.id.main_bar));

		// Splash 2 s, then 1.5 s to the bottom bar.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

		assertEquals(R.drawable.refactor_lukuang_h, shadowOf(
				main.findViewById(R.id.refactor_bottombar_button1).getBackground()).getCreatedFromResId());
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(tab instanceof RefactorTrafficActivity);
		assertSame(tab.getWindow().getDecorView(), ((ViewGroup) main.findViewById(R.id.container)).getChildAt(0));
		WebView page = (WebView) tab.findViewById(R.id.refactor_webview);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("personal/traffic_group.html"));
		assertEquals(server.url(), GetXMLByHTTP.endpoints);
	}
}
