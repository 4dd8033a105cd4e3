/*
 * Drives the login page's JSAndroidBridge directly and checks the app state, preferences and
 * started activities that each call leaves behind. open builds the activity, takes the bridge
 * object that the WebView registered and signals that loading finished; after that, js reads the
 * last script the app sent back to the page. Requests made with GetXMLByHTTP play the part of the
 * page's own server calls, and their replies are handed to the bridge as the page would hand them.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.invoke;
import static rocket.trafficeye.android.hmi.Jobs.until;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import java.io.File;
import java.io.FileOutputStream;

import rocket.trafficeye.android.hmi.controller.MeController;

/** The login page (personal/pre_login.html) and its bridge. */
@RunWith(RobolectricTestRunner.class)
public class UserWebviewActivityTest extends MeTestBase {
	private UserWebviewActivity activity;
	private WebView page;
	private Object bridge;

	private void open() {
		activity = Robolectric.buildActivity(UserWebviewActivity.class).setup().get();
		page = (WebView) activity.findViewById(R.id.webview_user);
		// The bridge object as registered, so invoke reaches the same instance the page would
		// call.
		bridge = shadowOf(page).getJavascriptInterface("JSAndroidBridge");
		assertEquals("file:///android_asset/personal/pre_login.html", shadowOf(page).getLastLoadedUrl());
		// The init callback that the first test checks is sent on this signal.
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
	}

	private String js() {
		// The app answers the page by loading javascript: URLs, so the last loaded URL is its
		// latest reply.
		return shadowOf(page).getLastLoadedUrl();
	}

	@Test
	public void pageLogsInThenNotifiesTheApp() throws Exception {
		user(7, "a@b.cn", "alice", "secret1");
		// Stores a server setting for user 7, which login must copy into the "favroads" preference
		// checked below.
		stub.server.services.settings.computeIfAbsent(7, k -> new java.util.HashMap<String, String>()).put("transform", "[{\"road\":\"r1\"}]");
		open();
		// Before login the page gets a not-logged-in flag, empty fields, and the app's client info
		// and pid.
		assertEquals("javascript:window.callbackInitPage(0,'',0,'" + GetXMLByHTTP.clientInfo + "','" + GetXMLByHTTP.pid
				+ "','','info');", js());

		// The page's request with a wrong password: it shows the server's refusal.
		JSONObject refusal = JSONObject.parseObject(new GetXMLByHTTP().loginByEmail("a@b.cn", "wrong"));
		// Plays the page's alert carrying the server's refusal text, which the app shows as a
		// toast while staying logged out.
		shadowOf(page).getWebChromeClient().onJsAlert(page, js(), refusal.getJSONObject("state").getString("desc"), new JsResult(r -> { }));
		assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
		assertEquals(0, MeController.isLogin);

		JSONObject reply = JSONObject.parseObject(new GetXMLByHTTP().loginByEmail("a@b.cn", "secret1"));
		// loginNotify hands the app the email, the password and the server's userInfo and reward
		// JSON strings.
		invoke(bridge, "loginNotify", "a@b.cn", "secret1", reply.getString("userInfo"), reply.getString("reward"));
		assertEquals(1, MeController.isLogin);
		assertEquals(7, MeController.getInstance().mId);
		assertEquals("alice", MeController.getInstance().mNickName);
		assertEquals("secret1", MeController.getInstance().getUserPassword(activity));
		assertEquals("[{\"road\":\"r1\"}]", TrafficeyeOlApp.sharedPreferences.getString("favroads", null));
		Intent popup = Jobs.started(RuntimeEnvironment.getApplication());
		assertEquals(MeRewardsPopActivity.class.getName(), popup.getComponent().getClassName());
		// The reward reaches the popup through a static field, which is read here.
		assertEquals(1, MeRewardsPopActivity.mReward.mTotalPoints);
	}

	@Test
	public void bridgeAnswersThePage() throws Exception {
		user(7, "a@b.cn", "alice", "secret1").badges.put(6, "2026-01-01 08:00");
		// A login made beforehand lets initCheck's auto-login below find user 7 for this device.
		new GetXMLByHTTP().loginByEmail("a@b.cn", "secret1"); // this device was logged in before
		open();
		// The start's auto-login ends with the page told.
		MeController.getInstance().initCheck(activity);
		until(() -> MeController.getInstance().ME_CONTROLLER_CHECK_FINISH);
		assertTrue(js(), js().startsWith("javascript:window.callbackAutoLoginDone('{") && js().contains("\"username\":\"alice\""));
		invoke(bridge, "getValueByKey", "isLogin");
		assertEquals("javascript:window.callbackGetValueByKey('isLogin','1');", js());
		invoke(bridge, "getUserInfo");
		assertEquals("javascript:window.callbackGetUserInfo('" + MeController.getUserInfoJSON() + "');", js());

		// The page stores the user it changed, then logs out.
		JSONObject changed = JSONObject.parseObject(MeController.getUserInfoJSON());
		changed.put("username", "alice2");
		invoke(bridge, "updateUserInfo", changed.toJSONString(), "");
		assertEquals("alice2", MeController.userInfoDictionary.getString("username"));
		// An empty user object logs out, clearing the login flag, the user info and the stored id.
		invoke(bridge, "updateUserInfo", "{}", "");
		assertEquals(0, MeController.isLogin);
		assertEquals(null, MeController.userInfoDictionary);
		assertEquals(0, MeController.getInstance().getUserId(activity));
		// The next user is shown their own badges only.
		user(8, "b@b.cn", "bob", "secret2").badges.put(1, "2026-01-02 08:00");
		JSONObject reply = JSONObject.parseObject(new GetXMLByHTTP().loginByEmail("b@b.cn", "secret2"));
		invoke(bridge, "loginNotify", "b@b.cn", "secret2", reply.getString("userInfo"), reply.getString("reward"));
		// Only user 8's single badge is listed, and user 7's badge is not carried over.
		assertEquals(1, MeController.getInstance().mBadges.size());
		assertEquals(0, MeController.getInstance().mBadges.get(0).id);

		invoke(bridge, "gotoCommunity", "index", "p=1");
		Intent community = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainCommunityActivity.class.getName(), community.getComponent().getClassName());
		assertEquals("index", community.getStringExtra("pageName"));
		// Opening the community page also finishes the login page, so open() builds a new page for
		// closeThisPage.
		assertTrue(activity.isFinishing());
		open();
		invoke(bridge, "closeThisPage");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void avatarFromGalleryIsCroppedAndUploaded() throws Exception {
		user(7, "a@b.cn", "alice", "secret1");
		// Logs in directly, so the avatar upload below has a user.
		assertTrue(MeController.getInstance().login(RuntimeEnvironment.getApplication(), "a@b.cn", "secret1", false));
		open();
		invoke(bridge, "setUserAvatar");
		// Item 1 picks the gallery, and the request is a chooser wrapping ACTION_GET_CONTENT.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) gallery.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		File file = File.createTempFile("photo", ".jpg");
		// A real JPEG on disk is returned as the gallery's result, and the app forwards its uri to
		// the crop activity.
		Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(file));
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(file), crop.getData());
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		// The crop result's "data" bitmap is uploaded to the server and kept in
		// MeController.imageData.
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		assertTrue(stub.server.accounts.users.get(7).avatar.length > 0);
		assertEquals(cropped, MeController.imageData);
		// The page then gets the user JSON, which carries the new avatar address.
		assertTrue(js(), js().startsWith("javascript:window.callbackSetUserAvatar('{") && js().contains("/avatar/7"));
	}

	@Test
	public void signInPlatformUserOnlyWhenAuthorised() throws Exception {
		open();
		invoke(bridge, "getSNSUserInfo", "sinaweibo");
		// Without authorisation the page gets an empty string.
		assertEquals("javascript:window.callbackGetSNSUserInfo('');", js());
		ShareSDK.authorizeForTest(SinaWeibo.NAME, "s42", "bob", "m", "token");
		invoke(bridge, "getSNSUserInfo", "sinaweibo");
		String prefix = "javascript:window.callbackGetSNSUserInfo('";
		assertTrue(js(), js().startsWith(prefix));
		// Strips the call prefix and the closing "');" to leave only the JSON.
		JSONObject sns = JSONObject.parseObject(js().substring(prefix.length(), js().length() - 3));
		assertEquals("sinaweibo", sns.getString("userType"));
		assertEquals("s42", sns.getString("unitId"));
		assertEquals("bob", sns.getString("username"));
		// The gender given as "m" comes back upper-case.
		assertEquals("M", sns.getString("gender"));
	}
}
