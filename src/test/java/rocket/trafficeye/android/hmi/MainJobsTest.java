/*
 * Runs Main's jobs end to end under Robolectric. Each test starts the app through Jobs.start,
 * seeds or inspects the StubServer held by the rule, and checks what the user or the server sees:
 * tab backgrounds, dialogs, toasts, files, preferences and server records. The config adds
 * AndroidIdShadow and has Robolectric instrument TrafficeyeOlApp. Many checks read statics that
 * every activity shares, in GetXMLByHTTP, MeController and TrafficeyeOlApp.sharedPreferences.
 * Waits for server replies go through Jobs.until.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.app;
import static rocket.trafficeye.android.hmi.Jobs.idle;
import static rocket.trafficeye.android.hmi.Jobs.start;
import static rocket.trafficeye.android.hmi.Jobs.started;
import static rocket.trafficeye.android.hmi.Jobs.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import vallavia.cenmapsdk.android.GeoPoint;

import com.vallavia.GetXMLByHTTP;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;
import stubserver.Accounts;
import stubserver.StubServer;

/** Main's jobs as a user or the system starts them, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidIdShadow.class, instrumentedPackages = "rocket.trafficeye.android.hmi.TrafficeyeOlApp")
public class MainJobsTest {
	/**
	 * Gives each test its StubServer as stub.server.
	 */
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void onlineParameterSetsEveryHostAndAbsentOnesKeepTheirDefault() {
		// The parameter is built from the server's URL, so every host it names points at the stub.
		String url = stub.server.url();
		// Cutting the bus_url pair out of the parameter leaves that host unnamed, so bus_url must
		// keep the value it already had.
		System.setProperty("umeng.online.url", StubServer.onlineUrl(url).replace(";bus_url--" + url, ""));
		start();
		assertEquals(url, GetXMLByHTTP.endpoints);
		assertEquals(url + "/", GetXMLByHTTP.imageUrl);
		assertEquals(url + "/spring2013/csj.html", HighwayActivity.svgURL);
		assertEquals(url + "/WeiboService/weibo", WeiboActivity.weiboURL);
		assertEquals(url + "/WeiboService/weibo2", WeiboActivity.weiboURL1);
		assertEquals(url + "/TaxiIndex/", GetXMLByHTTP.taxiUrl);
		assertEquals(url + "/OrderManager", GetXMLByHTTP.orderUrl);
		assertEquals("http://203.0.113.15:13181", GetXMLByHTTP.bus_url);
	}

	@Test
	public void firstStartInstallsTheDataAndASecondCopiesNothing() throws Exception {
		// The app installs under trafficeye_ol on external storage.
		File root = new File(Environment.getExternalStorageDirectory(), "trafficeye_ol");
		start();
		File sound = new File(root, "data/connect_effect.mp3");
		byte[] part = Files.readAllBytes(new File("src/main/assets/connect_effect.mp31").toPath());
		// The installed sound is twice the length of the asset connect_effect.mp31, and its second
		// half matches that asset byte for byte.
		assertEquals(2 * part.length, sound.length());
		assertArrayEquals(part, Arrays.copyOfRange(Files.readAllBytes(sound.toPath()), part.length, 2 * part.length));
		// The version file holds exactly 0304, with nothing after it.
		assertEquals("0304", new String(Files.readAllBytes(new File(root, "trafficeye_ol_version").toPath())));
		// Both listings are sorted because File.list gives no order; the user city folder must
		// hold the same names as the asset city folder.
		assertEquals(sorted(new File("src/main/assets/city").list()), sorted(new File(root, "data/user/city").list()));
		assertTrue(new File(root, "data/config").isDirectory());

		// Deleting the sound and starting again shows that the second start copies nothing: the
		// file stays absent.
		assertTrue(sound.delete());
		start();
		assertFalse(sound.exists());
	}

	@Test
	public void bottomBarShowsEachPageAndMarksItsButton() {
		Main main = start().get();
		// tab also asserts the tapped button's pressed drawable; the map tab is not a web page, so
		// its return value is ignored.
		tab(main, R.id.refactor_bottombar_button2, R.drawable.refactor_map_h);
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MyMapActivity);
		// Tapping another button returns the traffic button to its plain drawable.
		assertEquals(R.drawable.refactor_lukuang, background(main, R.id.refactor_bottombar_button1));
		assertTrue(tab(main, R.id.refactor_bottombar_button3, R.drawable.refactor_find_h).endsWith("personal/traffic_find.html"));
		assertTrue(tab(main, R.id.refactor_bottombar_button4, R.drawable.refactor_me_h).endsWith("personal/traffic_personal.html"));
		assertTrue(tab(main, R.id.refactor_bottombar_button1, R.drawable.refactor_lukuang_h).endsWith("personal/traffic_group.html"));
		assertEquals(R.drawable.refactor_me, background(main, R.id.refactor_bottombar_button4));
	}

	@Test
	public void infoEditorLeftOnTheLoginPageShowsTheFirstTab() {
		Main main = start().get();
		tab(main, R.id.refactor_bottombar_button4, R.drawable.refactor_me_h);
		MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
		// Delivers request code 102, cancelled and with no data, to MeActivity; Main must then
		// mark the first tab again.
		shadowOf(me).callOnActivityResult(102, Activity.RESULT_CANCELED, null);
		assertEquals(R.drawable.refactor_lukuang_h, background(main, R.id.refactor_bottombar_button1));
	}

	@Test
	public void startLogsTheDeviceInWithRewardPopupAndAnnouncements() throws Exception {
		// The session under the device id lets the login at start resolve to this user.
		Accounts.User u = Jobs.user(stub.server, true);
		start();
		until(() -> MeController.getInstance().mLogined);
		assertEquals(u.uid, MeController.getInstance().mId);
		// loginDays of 1 shows this start counted as the user's first login day on the server.
		assertEquals(1, u.loginDays);
		// The day's first login earns a point: the reward popup shows it.
		Intent popup = started(app());
		assertEquals(MeRewardsPopActivity.class.getName(), popup.getComponent().getClassName());
		// Built from the started intent itself, since Robolectric only records the start.
		Activity pop = Robolectric.buildActivity(MeRewardsPopActivity.class, popup).setup().get();
		assertEquals("1", ((TextView) pop.findViewById(R.id.reward_tv_score)).getText().toString());
		// The start's announcement has one button; the one after login has two, and OK opens the survey.
		until(() -> ShadowDialog.getShownDialogs().size() == 2);
		AlertDialog first = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		AlertDialog second = (AlertDialog) ShadowDialog.getShownDialogs().get(1);
		assertEquals("路况数据已更新，新增广州、深圳两城。", shadowOf(first).getMessage());
		// The first announcement hides its positive button; the second shows its negative one as
		// well.
		assertEquals(View.GONE, first.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.VISIBLE, second.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals(MainQuestionActivity.class.getName(), started(app()).getComponent().getClassName());
	}

	@Test
	public void startLogsInWithTheSavedAccount() throws Exception {
		Accounts.User u = Jobs.user(stub.server, false);
		// Only the saved email and password identify the user; no session is seeded, so the
		// device-id session checked below comes from this start's login.
		MeController.getInstance().saveUserId(app(), 0, "", u.email, u.passwd);
		start();
		until(() -> MeController.getInstance().mLogined);
		assertEquals(Integer.valueOf(u.uid), stub.server.accounts.sessions.get(AndroidIdShadow.ID));
		assertEquals(u.uid, MeController.getInstance().mId);
	}

	@Test
	public void backAsksAndYesSavesLayersStopsTrackUploadAndExits() {
		Main main = start().get();
		// Only an ACTION_UP back event is sent, and the exit question appears from that alone.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出？", shadowOf(ask).getMessage());
		SecurityManager before = System.getSecurityManager();
		// The replacement allows every permission, so it can be removed again in finally. It turns
		// System.exit into a SecurityException that carries the status, so the JVM running the
		// tests survives.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// Clicking Yes runs the exit path, and idle(0) runs whatever it posted; reaching fail
			// means exit was never called.
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle(0);
			fail("the app did not exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		// Checked after the exit attempt, so the layers must be saved before System.exit is
		// reached.
		assertEquals("100", TrafficeyeOlApp.sharedPreferences.getString("toc", null));
		assertTrue(main.isFinishing());
		// A fix after exit must not be stored under locationPoint, which shows location updates
		// have stopped.
		Jobs.fix(39.9, 116.4, 10, 0);
		assertNull(TrafficeyeOlApp.sharedPreferences.getString("locationPoint", null));
	}

	@Test
	public void backgroundUploadsPageVisitsAndReturnOnAnotherDayLogsOut() throws Exception {
		// About 20:30 local time; the offset is kept so the clock can later be moved on from it.
		int zone = Jobs.localTime(20);
		Jobs.user(stub.server, true);
		ActivityController<Main> c = start();
		until(() -> MeController.getInstance().mLogined);
		// One page visit, resumed and then paused, gives a record to upload.
		StatisticsTool.onResume("108301", "beijing");
		StatisticsTool.onPause();
		// The process goes to the background before Main stops, so Main's stop sees the app as no
		// longer in front.
		Jobs.foreground(false);
		c.pause().stop();
		// The visit's id and city appear in a record the server received, and uploadStr is empty
		// after the upload.
		assertTrue(stub.server.services.records.stream().anyMatch(r -> r.contains(",A304108301[beijing],")));
		assertEquals(0, StatisticsTool.uploadStr.length());
		// Back the next morning.
		Jobs.zone(zone + 720);
		// The zone plus 720 min has moved local time 12 h on, from about 20:30 to about 08:30 the
		// next day. The app is marked in front before Main comes back.
		Jobs.foreground(true);
		c.restart().resume();
		// On the new day the app is logged out, and the server no longer holds the device's
		// session.
		assertFalse(MeController.getInstance().mLogined);
		assertFalse(stub.server.accounts.sessions.containsKey(AndroidIdShadow.ID));
	}

	@Test
	public void networkLossShowsItsToastAndItsReturnLogsTheUserInAgain() throws Exception {
		start();
		// Waits for the start's own login check to finish before the user exists, so the start
		// cannot log anyone in.
		until(() -> MeController.getInstance().ME_CONTROLLER_CHECK_FINISH);
		Jobs.user(stub.server, true);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The first and second lost-network broadcasts show different toasts, so the receiver must
		// tell them apart; the flag starts false here.
		NetworkStateReceiver.isNetCheck = false;
		// A null active network is what the app reads as having no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		assertEquals("无法连接网络，将在网络情况好的时候自动登陆", ShadowToast.getTextOfLatestToast());
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle(0);
		assertEquals("检查不到网络", ShadowToast.getTextOfLatestToast());
		assertFalse(MeController.getInstance().mLogined);
		shadowOf(cm).setActiveNetworkInfo(online);
		// Reset so the until below waits for the check this broadcast starts, not the one that
		// already finished.
		MeController.getInstance().ME_CONTROLLER_CHECK_FINISH = false;
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		until(() -> MeController.getInstance().ME_CONTROLLER_CHECK_FINISH);
		assertTrue(MeController.getInstance().mLogined);
	}

	@Test
	public void fixReachesTheAppAndTheOpenMapAfterTheUserCameBack() {
		ActivityController<Main> c = start();
		// The map tab is opened before Main goes through pause, stop, restart and resume.
		c.get().findViewById(R.id.refactor_bottombar_button2).performClick();
		c.pause().stop().restart().resume();
		Jobs.fix(39.95, 116.35, 10, 0);
		// The fix's coordinates land unchanged in the app's statics (delta 0).
		assertEquals(39.95, TrafficeyeOlApp.lat02frombaidu, 0);
		assertEquals(116.35, TrafficeyeOlApp.mylongitude, 0);
		GeoPoint centre = MyMapActivity.mMyMapActivity.mMapView.getMapCenter();
		// E6 values are degrees times one million: 39.95 becomes 39950000.
		assertEquals(39950000, centre.getLatitudeE6());
		assertEquals(116350000, centre.getLongitudeE6());
	}

	/** Taps the button; returns the page the tab loaded, if it is a web page. */
	private static String tab(Main main, int button, int pressed) {
		// performClick goes straight to the click listener, not through touch events.
		main.findViewById(button).performClick();
		assertEquals(pressed, background(main, button));
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		WebView page = tab.findViewById(R.id.refactor_webview);
		// Null when the current tab's layout has no refactor_webview, as for the map tab.
		return page == null ? null : shadowOf(page).getLastLoadedUrl();
	}

	private static int background(Main main, int button) {
		// getCreatedFromResId gives the drawable resource the background was loaded from, so it
		// compares directly with R.drawable ids.
		return shadowOf(main.findViewById(button).getBackground()).getCreatedFromResId();
	}

	private static List<String> sorted(String[] names) {
		// Sorts the array in place; a missing folder makes File.list return null, and this then
		// fails.
		Arrays.sort(names);
		return Arrays.asList(names);
	}
}
