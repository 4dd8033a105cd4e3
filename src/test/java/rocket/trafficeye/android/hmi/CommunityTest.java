/*
 * Drives the community web page, the publish-event flow and the older report screens against the
 * stub server. Each test starts Main and lets its splash run, then opens screens through
 * Jobs.open. Taps, camera or album results and bridge calls from page script are simulated. The
 * tests then read what the stub recorded in its reports and accounts. Uploads are checked field by
 * field through the JSON the server received, and through the decoded image. Camera tests switch
 * on the camera feature and register a back-facing camera before opening the publish screen.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.open;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;

import stubserver.Accounts;
import stubserver.Reports;

/** The community page, publishing an event (camera or album, then text), and the old report screens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityTest {
	/**
	 * Gives each test a stub server, reached as stub.server.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();
	private Main main;

	@Before
	public void startMain() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // splash, then the bottom bar
	}

	@Test
	public void personalPageOpensItsCommunityPageWithItsBridges() throws Exception {
		MainCommunityActivity.tag = "PERSONAL"; // as UserWebviewActivity.gotoCommunity opens it
		MainCommunityActivity a = open(MainCommunityActivity.class, new Intent(main, MainCommunityActivity.class)
				.putExtra("pageName", "message").putExtra("param", "7"));
		WebView page = a.findViewById(R.id.index_webview_test);
		// The pageName extra picks the asset page under community/.
		assertEquals("file:///android_asset/community/message.html", Jobs.loaded(page));
		// Opening the asset confirms that the page file really exists, since the shadow WebView
		// only records URLs.
		a.getAssets().open("community/message.html").close();
		// The load's end is fired by hand. The screen then passes the param extra to the page's
		// script through a javascript: URL.
		shadowOf(page).getWebViewClient().onPageFinished(page, Jobs.loaded(page));
		assertEquals("javascript:window.personalGotoCommunityPage('7')", Jobs.loaded(page));

		// Stands for page script calling goUserInfoMgr on the init bridge.
		Jobs.call(page, "init", "goUserInfoMgr");
		// The user-info screen opens with isEdit 1, and the personal detail below opens with
		// isEdit 2 plus its parameter.
		assertEquals(1, Jobs.started(a).getIntExtra("isEdit", 0));
		Jobs.call(page, "init", "gotoPersonalDetail", "p9");
		Intent detail = Jobs.started(a);
		assertEquals("p9", detail.getStringExtra("goto_param"));
		assertEquals(2, detail.getIntExtra("isEdit", 0));
		shadowOf(page).pushEntryToHistory(Jobs.loaded(page)); // the page, then a link on it
		shadowOf(page).pushEntryToHistory("file:///android_asset/community/index.html");
		// With two history entries, the bridge's goBack calls goBack on the WebView exactly once.
		Jobs.call(page, "init", "goBack");
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		// The share: reported, with the reward shown, only when a platform completes it.
		Accounts.User u = TrafficPageTest.logIn(stub);
		// Before any platform is authorised, a share leaves nothing recorded on the server.
		Jobs.call(page, "share", "shareMethod", "text");
		Jobs.idle(0);
		assertTrue(u.sharedTo.isEmpty());
		// Authorising Sina Weibo lets the next share complete. The server then records it under
		// platform 0 and a share picture is written.
		ShareSDK.authorizeForTest(SinaWeibo.NAME, "9", "小路", "m", "token");
		Jobs.call(page, "share", "shareMethod", "text");
		Jobs.idle(0);
		assertTrue(u.sharedTo.contains(0) && RouteSketchTest.picture().length() > 0);
		assertEquals(MeRewardsPopActivity.class.getName(), Jobs.started(a).getComponent().getClassName());

		// Jobs.tap goes through the view's click handling; the publish tab opens the publish-event
		// screen.
		Jobs.tap(a.findViewById(R.id.tab_publish));
		assertEquals(PublishEventActivity.class.getName(), Jobs.started(a).getComponent().getClassName());

		// goPersonal opens the personal page and, through the bridge's finish, returns to Main's map tab.
		Jobs.call(page, "init", "goPersonal");
		assertEquals(UserWebviewActivity.class.getName(), Jobs.started(a).getComponent().getClassName());
		// Waits until the community screen finishes; Main then shows tab index 1.
		Jobs.until(a::isFinishing);
		assertEquals(1, Main.selectedIndex);
	}

	@Test
	public void invitationBindsListsAndInvites() throws Exception {
		MainCommunityActivity a = open(MainCommunityActivity.class, new Intent(main, MainCommunityActivity.class));
		WebView page = a.findViewById(R.id.index_webview_test);
		assertEquals("file:///android_asset/community/index.html", Jobs.loaded(page));
		Jobs.invitation(stub.server, page);
		// A list and an invitation at once: both replies are in before the main thread hands them on,
		// and the list's callback gets the list.
		Jobs.call(page, "invitation", "getList", "sinaweibo", 1, 20);
		Jobs.call(page, "invitation", "invation", "qqweibo", "x");
		// The sleep gives both requests time to finish before the main thread is drained, so their
		// results are delivered back to back.
		Thread.sleep(1000);
		// Both replies are logged under the tag ting, so two such lines mean both calls came back.
		Jobs.until(() -> ShadowLog.getLogsForTag("ting").stream().filter(i -> i.msg.startsWith("获取邀请好友返回是：")).count() == 2);
		// reduce keeps the last matching line, which is the latest list handed to the page.
		String list = ShadowLog.getLogsForTag("ting").stream().filter(i -> i.msg.startsWith("获取邀请列表：")).reduce((first, next) -> next).get().msg;
		// Entries from the Sina list carry sina-, so this shows the list reply reached the list
		// callback and not the invitation's.
		assertTrue(list, list.contains("sina-"));
		// The sign-in offered on the way keeps only that page from reloading, not the next one.
		page = open(MainCommunityActivity.class, new Intent(main, MainCommunityActivity.class)).findViewById(R.id.index_webview_test);
		assertEquals("file:///android_asset/community/index.html", Jobs.loaded(page));
	}

	/** Picks a type on the publish screen, then the picture from the album; the next screen gets both. */
	private PublishEventInfoActivity pickFromAlbum(int typeId, Bitmap picture) {
		PublishEventActivity pick = open(PublishEventActivity.class, new Intent(main, PublishEventActivity.class));
		// The type is clicked before the album, so the chosen type travels on together with the
		// picture.
		pick.findViewById(typeId).performClick();
		pick.findViewById(R.id.publish_photos).performClick();
		ShadowActivity.IntentForResult album = shadowOf(pick).getNextStartedActivityForResult();
		// The album request must be ACTION_GET_CONTENT. Its result is faked with the bitmap in the
		// data extra.
		assertEquals(Intent.ACTION_GET_CONTENT, album.intent.getAction());
		shadowOf(pick).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		// The info screen is built from the intent the publish screen started once it had the
		// picture.
		ActivityController<PublishEventInfoActivity> info = Robolectric.buildActivity(PublishEventInfoActivity.class,
				shadowOf(pick).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The screen goes off and on: the preview is drawn again.
		info.pause().resume();
		// Drawing a recycled bitmap throws on Android. This draw checks that the preview still
		// holds a live bitmap after the pause and resume.
		info.get().findViewById(R.id.preview).draw(new Canvas(Jobs.picture(320, 240)));
		return info.get();
	}

	@Test
	public void albumPictureTypeAndTextAreUploadedAndTheRewardShows() throws Exception {
		// Logs a user in on the stub, so the report gets an owner and the reward can be compared
		// with their points.
		Accounts.User me = Jobs.login(stub.server, null);
		// These are the position fields the publish screen reports. Without them the report is
		// refused, as the camera test below shows.
		TrafficeyeOlApp.lon02frombaidu = 116.4;
		TrafficeyeOlApp.lat02frombaidu = 39.9;
		PublishEventInfoActivity info = pickFromAlbum(R.id.report_accident2, Jobs.picture(320, 240));
		assertNotNull(((ImageView) info.findViewById(R.id.preview)).getDrawable());
		EditText text = info.findViewById(R.id.publish_event_text);
		// The accident type fills in a default text, which is replaced before publishing.
		assertEquals("喔！！大事故！大家绕着点。", text.getText().toString());
		text.setText("两车追尾");
		info.findViewById(R.id.publish).performClick();
		Jobs.until(info::isFinishing);

		Reports.Item e = stub.server.reports.items.get(0);
		// The accident button gives type 2. Speed and direction are 0, and lat and lon come from
		// the fields set above, so 39.9 gives "39.9". The index is 1.
		assertEquals("{\"speed\":\"0\",\"direction\":\"0\",\"degree\":\"2\",\"lat\":\"39.9\",\"lon\":\"116.4\",\"type\":\"2\","
				+ "\"lane\":\"1\",\"level\":\"0\",\"index\":\"1\"}", e.fields.toJSONString());
		assertEquals("两车追尾", e.content);
		Bitmap sent = BitmapFactory.decodeByteArray(e.image, 0, e.image.length);
		// Width 320 shows the album picture is uploaded at its own size.
		assertEquals(320, sent.getWidth());
		assertEquals(me.uid, e.owner);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After a virtual second Main starts the reward popup, and its total equals the user's
		// points on the server.
		assertEquals(MeRewardsPopActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(me.points, MeRewardsPopActivity.mReward.mTotalPoints);
	}

	@Test
	public void cameraPictureWithoutPositionIsRefusedWithTheServersMessage() throws Exception {
		// The camera feature flag and one registered camera come before the screen opens, so it
		// finds a camera to use.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing back
		PublishEventActivity shoot = open(PublishEventActivity.class, new Intent(main, PublishEventActivity.class));
		shoot.findViewById(R.id.report_jam3).performClick();
		shoot.findViewById(R.id.publish_take_photo).performClick();
		// mCam is read by reflection because the screen has no getter for it. The shutter tap must
		// have asked the camera to autofocus.
		Camera camera = ReflectionHelpers.getField(shoot, "mCam");
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Jobs.picture(800, 600).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Calling onPictureTaken directly feeds an 800 by 600 JPEG, as if the camera had taken it.
		shoot.onPictureTaken(jpeg.toByteArray(), camera); // the camera's picture

		PublishEventInfoActivity info = open(PublishEventInfoActivity.class, shadowOf(shoot).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The preview is 600 pixels wide, not the shot's 800.
		assertEquals(600, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.preview))
				.getDrawable()).getBitmap().getWidth());
		assertEquals("走走停停，累死朕了。", ((EditText) info.findViewById(R.id.publish_event_text)).getText().toString());
		info.findViewById(R.id.publish).performClick();
		// With no position set, the refusal arrives as a toast with the server's text. The screen
		// stays open and the server stores nothing.
		Jobs.until(() -> "未获取到您的位置，无法上报".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(info.isFinishing());
		assertTrue(stub.server.reports.items.isEmpty());
	}

	@Test
	public void secondShutterTapAfterTheShotIsIgnored() throws Exception {
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing back
		PublishEventActivity shoot = open(PublishEventActivity.class, new Intent(main, PublishEventActivity.class));
		Camera camera = ReflectionHelpers.getField(shoot, "mCam");
		Jobs.tap(shoot.findViewById(R.id.publish_take_photo));
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(camera).invokeAutoFocusCallback(true, camera); // focused: the picture is taken, the preview stops
		Jobs.tap(shoot.findViewById(R.id.publish_take_photo));
		shadowOf(Looper.getMainLooper()).idle();
		// The focus callback used up the first request, so a request seen here could only have
		// come from the second tap.
		assertFalse(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	@Config(shadows = HeldCameraShadow.class)
	public void cameraHeldByAnotherAppLeavesTheScreenWithoutShutter() throws Exception {
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // facing back
		PublishEventActivity shoot = open(PublishEventActivity.class, new Intent(main, PublishEventActivity.class));
		// Tapping the shutter with no usable camera must neither crash nor finish the screen.
		Jobs.tap(shoot.findViewById(R.id.publish_take_photo));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(shoot.isFinishing());
	}

	@Test
	public void oldReportScreensSendTheElevenArgumentReport() throws Exception {
		// Carries the extras the old report screens read: lon, lat, level, type, speed and
		// direction.
		Bundle where = new Bundle();
		where.putFloat("lon", 121.5f);
		where.putFloat("lat", 31.2f);
		where.putInt("level", 12);
		where.putInt("type", 3);
		where.putFloat("speed", 20.5f);
		where.putFloat("direction", 90f);
		Jobs.mediaScanner();
		ReportAccidentActivity acc = open(ReportAccidentActivity.class, new Intent(main, ReportAccidentActivity.class).putExtras(where));
		// The degree 2 button and one lane toggle give degree 2 and lane 2 in the report.
		acc.findViewById(R.id.report_accident_degree2).performClick();
		acc.findViewById(R.id.report_accident_lane).performClick();
		acc.findViewById(R.id.report_accident_camera).performClick();
		// The old screens first start the system camera and then a crop activity, and both results
		// are faked in that order.
		ShadowActivity.IntentForResult capture = shadowOf(acc).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		shadowOf(acc).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
		ShadowActivity.IntentForResult crop = shadowOf(acc).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop's data extra holds the picture that gets uploaded, 340 pixels high.
		shadowOf(acc).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Jobs.picture(340, 340)));
		((EditText) acc.findViewById(R.id.report_accident_content)).setText("施工占道");
		acc.findViewById(R.id.report_accident_submit).performClick();
		Jobs.until(acc::isFinishing);
		Reports.Item e = stub.server.reports.items.get(0);
		// These fields carry the extras' speed, direction, level and type, and there is no index
		// field, unlike the publish flow.
		assertEquals("{\"speed\":\"20.5\",\"direction\":\"90.0\",\"degree\":\"2\",\"lat\":\"31.2\",\"lon\":\"121.5\",\"type\":\"3\","
				+ "\"lane\":\"2\",\"level\":\"12\"}", e.fields.toJSONString());
		assertEquals("施工占道", e.content);
		assertEquals(340, BitmapFactory.decodeByteArray(e.image, 0, e.image.length).getHeight());

		where.putInt("type", 1);
		// The same bundle with type 1 is used for the jam screen.
		ReportJamActivity jam = open(ReportJamActivity.class, new Intent(main, ReportJamActivity.class).putExtras(where));
		jam.findViewById(R.id.report_jam_degree3).performClick();
		jam.findViewById(R.id.report_jam_submit).performClick();
		Jobs.until(jam::isFinishing);
		e = stub.server.reports.items.get(1);
		// The jam screen's third degree button reports degree 2, and the lane stays 1. With no
		// photo taken, there is no image.
		assertEquals("1|2|1", e.fields.getString("type") + "|" + e.fields.getString("degree") + "|" + e.fields.getString("lane"));
		assertNull(e.image);
	}

	@Test
	public void photoScreensTakeACropWithoutPictureAndLetGoOfThePhotoOnClose() throws Exception {
		Jobs.mediaScanner();
		ReportJamActivity jam = open(ReportJamActivity.class, new Intent(main, ReportJamActivity.class).putExtra("type", 1));
		jam.findViewById(R.id.report_jam_camera).performClick();
		shadowOf(jam).receiveResult(shadowOf(jam).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		ShadowActivity.IntentForResult crop = shadowOf(jam).getNextStartedActivityForResult();
		// A crop result that lacks the data extra must be taken without a picture.
		shadowOf(jam).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("other", 1));

		ReportAccidentActivity acc = open(ReportAccidentActivity.class, new Intent(main, ReportAccidentActivity.class).putExtra("type", 3));
		// For each screen: take a photo, crop it, then close. Closing must not leave the shown
		// bitmap recycled.
		for (Activity a : new Activity[] { jam, acc }) {
			ImageView photo = a.findViewById(a == jam ? R.id.report_jam_camera : R.id.report_accident_camera);
			photo.performClick();
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
			shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
					new Intent().putExtra("data", Jobs.picture(340, 340)));
			Jobs.tap(a.findViewById(a == jam ? R.id.report_jam_close : R.id.report_accident_close));
			assertTrue(a.isFinishing());
			Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
			// A null bitmap passes and so does a live one; only a recycled bitmap fails.
			assertTrue(shown == null || !shown.isRecycled());
		}
	}
}
