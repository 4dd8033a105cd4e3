package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;

import rocket.trafficeye.android.hmi.controller.MeController;
import stubserver.Accounts;

/** WebLevel1Activity: each entry page the code names, and the page's bridges. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebLevel1ActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	private static WebView open(String entry) {
		WebLevel1Activity.entryHTML = entry;
		return Robolectric.buildActivity(WebLevel1Activity.class).setup().get().findViewById(R.id.webview_web);
	}

	private static String asset(String path) throws Exception {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void eachEntryPageLoadsAndGetsItsStart() throws Exception {
		String[][] pages = { { "personal", "pcar_index.html", "callbackInit" }, { "personal", "com_index.html", "callbackInit" },
				{ "personal", "pre_info.html", "callbackInit" }, { "personal", "com_message.html", "callbackInit" },
				{ "personal", "pre_baseinfo.html", "callbackInit" }, { "personal", "trip_collection.html", "callbackInitCustomPage" },
				{ "bus", "poiselect.html", "callbackInitSearchPage" }, { "bus", "bus_index.html", "callbackInitSettingStartEndPage" } };
		String script = asset("personal/level1.js");
		for (String[] p : pages) {
			WebView page = open(p[1]);
			String url = "file:///android_asset/" + p[0] + "/" + p[1];
			assertEquals(url, Jobs.loaded(page));
			assertTrue(asset(p[0] + "/" + p[1]).contains("level1.js") && script.contains("window." + p[2] + " ="));
			shadowOf(page).getWebViewClient().onPageFinished(page, url);
			assertTrue(Jobs.loaded(page), Jobs.loaded(page).startsWith("javascript:window." + p[2] + "("));
		}
	}

	@Test
	public void userBridgesAnswerThePage() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// The start's own device login ends before this user logs in, so it can't replace them.
		Jobs.until(() -> MeController.getInstance().ME_CONTROLLER_CHECK_FINISH);
		Accounts.User me = Jobs.login(stub.server, "张三");
		WebView page = open("pre_info.html");
		Activity a = (Activity) page.getContext();
		Jobs.call(page, "JSAndroidBridge", "getUserInfo");
		assertEquals("javascript:window.callbackGetUserInfo('{\\u0022uid\\u0022:\\u0022" + me.uid + "\\u0022,\\u0022username\\u0022:\\u0022"
				+ me.username + "\\u0022}');", Jobs.loaded(page));
		Jobs.call(page, "JSAndroidBridge", "updateUserInfo", "{\"uid\":\"" + me.uid + "\",\"username\":\"新名字\"}", "");
		assertEquals("新名字", MeController.userInfoDictionary.getString("username"));
		Jobs.call(page, "JSAndroidBridge", "makeACall", "10086");
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:10086", call.getAction() + " " + call.getDataString());
		Jobs.call(page, "JSAndroidBridge", "gotoServicePage");
		assertEquals(MoreShareCarServiceActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		Jobs.call(page, "JSAndroidBridge", "getSNSUserInfo", "sinaweibo");
		assertEquals("javascript:window.callbackGetSNSUserInfo('');", Jobs.loaded(page));
		ShareSDK.authorizeForTest(SinaWeibo.NAME, "s42", "微博用户", "f", "token");
		Jobs.call(page, "JSAndroidBridge", "getSNSUserInfo", "sinaweibo");
		assertTrue(Jobs.loaded(page).contains("\\u0022unitId\\u0022:\\u0022s42\\u0022"));

		// Avatar: camera, crop, upload, and the page gets the user with it.
		Jobs.mediaScanner();
		Jobs.call(page, "JSAndroidBridge", "setUserAvatar");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult capture = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		shadowOf(a).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Jobs.picture(150, 150)));
		assertNotNull(me.avatar);
		assertTrue(Jobs.loaded(page).startsWith("javascript:window.callbackSetUserAvatar('{") && Jobs.loaded(page).contains("/avatar/"));

		// The page logs in against the server, then tells the app the user and reward it got.
		me.email = "me@example.com";
		me.passwd = "pw";
		JSONObject login = JSON.parseObject(new GetXMLByHTTP().loginByEmail(me.email, me.passwd));
		Jobs.call(page, "JSAndroidBridge", "loginNotify", me.email, me.passwd, login.getString("userInfo"), login.getString("reward"));
		assertEquals(me.uid, TrafficeyeOlApp.sharedPreferences.getInt("user_id", 0));
		assertEquals(me.points, MeController.getInstance().mPoints);

		Jobs.call(page, "JSAndroidBridge", "routeCloseThisPage");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		// Back on the map tab, its button marked; the traffic button then shows the traffic page.
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MyMapActivity);
		assertEquals(R.drawable.refactor_map_h, shadowOf(main.findViewById(R.id.refactor_bottombar_button2).getBackground()).getCreatedFromResId());
		main.findViewById(R.id.refactor_bottombar_button1).performClick();
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof RefactorTrafficActivity);
		for (String close : new String[] { "gotoPrePage", "closeThisPage" }) {
			WebView other = open("pcar_index.html");
			Jobs.call(other, "JSAndroidBridge", close);
			assertTrue(((Activity) other.getContext()).isFinishing());
		}
	}

	@Test
	public void invitationBindsListsAndInvites() throws Exception {
		Jobs.invitation(stub.server, open("com_index.html"));
	}

	@Test
	public void qzoneSignedInOnTheWayIsBound() throws Exception {
		WebView page = open("com_index.html");
		Accounts.User me = Jobs.login(stub.server, null);
		ShareSDK.readyAccountForTest(QZone.NAME, "qz-" + me.uid, me.username, "m", "token");
		Jobs.call(page, "invitation", "binding", "qzone");
		Jobs.until(() -> Jobs.loaded(page).startsWith("javascript:initparm("));
		assertEquals("qz-" + me.uid, me.bindings.get("qzone")[0]);
	}
}
