/*
 * Tests the news page's city handling and the weibo feed's URL building against the stub server.
 * The news tests log in, seed the server's settings and read back the page's setInit bridge
 * answer, which has the form city|second value. They cover a normal reply, a reply held until the
 * screen is open, and a failing server. The weibo tests swap WeiboActivity's static URL for the
 * stub's and restore it after each test. They then page through the feed and change its filters.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.tap;
import static rocket.trafficeye.android.hmi.TrafficPageTest.bridge;
import static rocket.trafficeye.android.hmi.TrafficPageTest.loaded;
import static rocket.trafficeye.android.hmi.TrafficPageTest.logIn;
import static rocket.trafficeye.android.hmi.TrafficPageTest.next;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.vallavia.GetXMLByHTTP;

/** Traffic news (informationIndex.html) with its city, and the weibo feed with its settings. */
@RunWith(RobolectricTestRunner.class)
public class InformationAndWeiboTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * Captured when the class loads, so reset can put back the static URL that the weibo tests
	 * overwrite.
	 */
	static final String WEIBO_URL = WeiboActivity.weiboURL1;

	@After
	public void reset() {
		WeiboActivity.weiboURL1 = WEIBO_URL;
	}

	@Test
	public void newsUseTheUsersCityAndItsSetting() throws Exception {
		logIn(stub);
		// Wrapped in a HashMap because the settings screen later writes guangzhou into this same
		// map, and a singleton map can't be changed.
		stub.server.services.settings.put(1, new HashMap<String, String>(Collections.singletonMap("infoCity", "shanghai")));
		ActivityController<InformationActivity> c = Robolectric.buildActivity(InformationActivity.class).setup();
		WebView web = (WebView) c.get().findViewById(R.id.index_webview_test);
		assertEquals("file:///android_asset/informationIndex.html", shadowOf(web).getLastLoadedUrl());
		Jobs.until(() -> shadowOf(web).getReloadInvocations() == 1); // the server's city has come
		// setInit answers the server's city and a second value, still null here.
		assertEquals("shanghai|null", bridge(web, "inforSetting", "setInit"));

		bridge(web, "inforSetting", "setting");
		InformationCitySettingActivity setting = Robolectric.buildActivity(InformationCitySettingActivity.class, next()).setup().get();
		// Choosing the gz entry and then set saves guangzhou on the server, and the screen returns
		// RESULT_OK.
		setting.findViewById(R.id.info_city_gz).performClick();
		tap(setting.findViewById(R.id.info_set));
		assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
		assertEquals("guangzhou", stub.server.services.settings.get(1).get("infoCity"));

		c.pause().resume();
		// After pause and resume, setInit already reports guangzhou.
		assertEquals("guangzhou|null", bridge(web, "inforSetting", "setInit"));
	}

	@Test
	public void newsOpenBeforeTheServerAnswers() throws Exception {
		logIn(stub);
		CountDownLatch open = new CountDownLatch(1);
		boolean[] answeredAfterOpen = { false };
		// The overridden entrySet holds the server's reply until the screen is open, for up to
		// three seconds, and records whether opening came first.
		stub.server.services.settings.put(1, new HashMap<String, String>(Collections.singletonMap("infoCity", "shanghai")) {
			@Override
			public Set<Map.Entry<String, String>> entrySet() { // the server reads the settings for its reply
				try {
					answeredAfterOpen[0] = open.await(3, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				return super.entrySet();
			}
		});
		WebView web = (WebView) Robolectric.buildActivity(InformationActivity.class).setup().get().findViewById(R.id.index_webview_test);
		// countDown runs only after setup returns, so opening the screen must not wait for the
		// settings reply.
		open.countDown();
		Jobs.until(() -> shadowOf(web).getReloadInvocations() == 1);
		// True means the reply was built after the screen opened, so the late-answer path really
		// ran.
		assertTrue(answeredAfterOpen[0]);
		assertEquals("shanghai|null", bridge(web, "inforSetting", "setInit"));
	}

	@Test
	public void newsOpenWhenTheServerFails() throws Exception {
		logIn(stub);
		GetXMLByHTTP.endpoints = stub.server.url() + "/none"; // every request answers 404
		WebView web = (WebView) Robolectric.buildActivity(InformationActivity.class).setup().get().findViewById(R.id.index_webview_test);
		// An empty task on AsyncTask's serial executor runs only after the tasks queued before it.
		// Waiting for it therefore waits out the screen's failed request.
		FutureTask<Void> before = new FutureTask<Void>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(before); // runs after the screen's request
		before.get(5, TimeUnit.SECONDS);
		// Draining the main looper delivers the failure, and setInit then falls back to beijing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("beijing|null", bridge(web, "inforSetting", "setInit"));
	}

	@Test
	public void weiboFeedFollowsItsSettingsPageByPage() throws Exception {
		WeiboActivity.weiboURL1 = stub.server.url() + "/WeiboService/weibo2"; // Main sets it from the online parameter
		ActivityController<WeiboActivity> c = Robolectric.buildActivity(WeiboActivity.class).setup();
		WeiboActivity weibo = c.get();
		// The first load has every filter set to all and pageno=1.
		assertTrue(loaded(weibo, R.id.webview).endsWith("weibo2?province=all&city=all&type=all&&pageno=1"));
		tap(weibo.findViewById(R.id.page_next));
		// page_next moves to pageno=2.
		assertTrue(loaded(weibo, R.id.webview).endsWith("pageno=2"));

		tap(weibo.findViewById(R.id.weibo_settting));
		MoreSettingIndexAndWBActivity more = Robolectric.buildActivity(MoreSettingIndexAndWBActivity.class, next()).setup().get();
		pick(more, R.id.weibo_city, 0, 1, 2); // leaves 深圳
		pick(more, R.id.weibo_type, 0, 1, 3, 4, 5, 6, 7); // leaves 媒体
		// The choices are saved to the shared preferences as the entries' Chinese names.
		assertEquals("深圳", TrafficeyeOlApp.sharedPreferences.getString("weiboSel_city", null));
		assertEquals("媒体", TrafficeyeOlApp.sharedPreferences.getString("weiboSel_type", null));

		c.pause().resume();
		tap(weibo.findViewById(R.id.page_first));
		String url = loaded(weibo, R.id.webview);
		// After resume and page_first, the URL carries guangdong, shenzhen and media, with page 1
		// again.
		assertTrue(url.endsWith("weibo2?province=guangdong&city=shenzhen&type=media&&pageno=1"));
		// Fetching that URL from the stub shows a filtered feed: it contains 深南大道 and not 国贸.
		String feed = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
		assertTrue(feed.contains("深南大道") && !feed.contains("国贸"));
	}

	@Test
	public void weiboLinkNoAppOpensLeavesThePage() {
		WeiboActivity.weiboURL1 = stub.server.url() + "/WeiboService/weibo2";
		WeiboActivity weibo = Robolectric.buildActivity(WeiboActivity.class).setup().get();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app views links here
		WebView web = (WebView) weibo.findViewById(R.id.webview);
		// Returning true means the screen takes over the sinaweibo: link, and with no app to open
		// it the screen stays.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sinaweibo://detail?mblogid=1"));
		assertFalse(weibo.isFinishing());
	}

	/** Opens a settings row and taps these entries (all are chosen at first). */
	static void pick(MoreSettingIndexAndWBActivity more, int row, int... entries) {
		// Taps the row, then builds the list screen from the intent that tap started.
		tap(more.findViewById(row));
		Intent intent = next();
		SettingIndexAndWBMoreActivity list = Robolectric.buildActivity(SettingIndexAndWBMoreActivity.class, intent).setup().get();
		ListView l = (ListView) list.findViewById(R.id.list_city_area);
		// Every entry starts chosen, so each click here unchooses one.
		for (int i : entries)
			shadowOf(l).performItemClick(i);
	}
}
