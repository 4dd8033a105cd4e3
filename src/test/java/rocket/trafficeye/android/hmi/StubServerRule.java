/*
 * Runs around every test: before() resets the app's statics, starts StubServer and redirects every
 * host to it, and after() waits for the login and version check, then restores the time zone,
 * clears the system properties and stops the server. Tests reach the server's data through the
 * public server field.
 */
package rocket.trafficeye.android.hmi;

import android.os.Environment;

import java.util.Map;
import java.util.TimeZone;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import cn.sharesdk.framework.ShareSDK;

import com.vallavia.GetXMLByHTTP;
import com.vallavia.alipay.MobileSecurePayer;
import com.vallavia.alipay.hmi.ProductListActivity;
import com.vallavia.push.PushMessageReceiver;

import rocket.trafficeye.android.hmi.controller.MeController;
import stubserver.StubServer;
import vallavia.cenmapsdk.android.control.CNManager;

/**
 * Starts the server replacement on a free port and points every host of the app at it: the online
 * parameter "url" (which Main applies at start), the map tiles, and GetXMLByHTTP's hosts for screens
 * opened without Main. Each test starts as a new process: statics that one Robolectric sandbox keeps
 * from test to test are set back, and the time zone a test sets is restored after it.
 */
public class StubServerRule extends ExternalResource {
	/**
	 * Null until before() runs; tests seed and read its accounts, reports, settings and orders.
	 */
	public StubServer server;
	/**
	 * Captured when the rule is created, before the test can change the default, and restored in
	 * after().
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Override
	protected void before() throws Throwable {
		// Must run first, because it sets Main.SDCARD_PATH, which the media registration below
		// uses.
		newProcess();
		// The map SDK's manager keeps the first caller's context (and its map view and stage) for the process.
		ReflectionHelpers.setStaticField(CNManager.class, "mMgr", null);
		// Port 0 lets the system pick a free port, and server.url() then holds the address to
		// point the hosts at.
		server = StubServer.start(0);
		System.setProperty("umeng.online.url", StubServer.onlineUrl(server.url()));
		System.setProperty("cenmap.server", server.url() + "/tiles");
		// The main endpoints and the bus host both get the bare server address.
		GetXMLByHTTP.endpoints = GetXMLByHTTP.bus_url = server.url();
		GetXMLByHTTP.imageUrl = server.url() + "/";
		GetXMLByHTTP.taxiUrl = server.url() + "/TaxiIndex/";
		GetXMLByHTTP.orderUrl = server.url() + "/OrderManager";
		// The reward sound that Main installs at start in this test's external storage.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Main.SDCARD_PATH + "/trafficeye_ol/data/connect_effect.mp3"),
				new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	/** The statics a new process starts with, where tests or the app's jobs change them. */
	static void newProcess() {
		Main.selectedIndex = -1;
		Main.mInstance = null;
		Main.mRunTime = 0;
		// Tab 1 is the starting tab; ShopTest relies on this to see goMap switch it to 0.
		Main.mCurTab = 1;
		Main.pushParms = "";
		Main.IsGetUserSetting = true;
		Main.isStartUploadLocation = Main.isback = false;
		Main.online_paramMap.clear();
		// Read from the environment each time, because external storage can differ from test to
		// test.
		Main.SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
		// Screens of earlier tests that the app's location listener would still move the shared map for.
		MyMapActivity.mMyMapActivity = null;
		TaxiMyMapActivity.mMyMapActivity = null;
		ShareCarActivity.mMyMapActivity = null;
		RouteMapPointActivity.mMyMapActivity = null;
		RouteMapLineActivity.mMyMapActivity = null;
		// A new controller, made on the main thread as Main makes it (tasks still running may reach for it).
		ReflectionHelpers.setStaticField(MeController.class, "mInstance", new MeController());
		ReflectionHelpers.setStaticField(MeController.class, "mRewardRet", null);
		// Both fields start at 0, meaning no user is logged in.
		MeController.isLogin = MeController.loginDay = 0;
		MeController.userInfoDictionary = null;
		MeController.imageData = null;
		MeController.openId = MeController.token = "";
		MeActivity.mIsLoginPage = true;
		MeRewardsPopActivity.mReward = null;
		MainCommunityActivity.tag = "INDEX";
		MainCommunityActivity.isMainBack = false;
		MainCommunityActivity.request.clear();
		WebLevel1Activity.request.clear();
		TrafficeyeOlApp.RepPointQueue.clear();
		TrafficeyeOlApp.lon02frombaidu = TrafficeyeOlApp.lat02frombaidu = TrafficeyeOlApp.mylongitude = TrafficeyeOlApp.mylatitude = 0;
		TransformFavoritesNewActivity.routeList.clear();
		TransformFavoritesNewActivity.mIsRouteChanged = TransfromIndexNewActivity.needReload = false;
		ProductListActivity.shoppingCar.clear();
		ReflectionHelpers.setStaticField(PushMessageReceiver.class, "startcount", 0);
		// The SDK stand-ins: no platform signed in, the billing answers unpaid.
		ReflectionHelpers.<Map<?, ?>>getStaticField(ShareSDK.class, "dbs").clear();
		MobileSecurePayer.setPaidForTest(false);
	}

	@Override
	protected void after() {
		// Runs only while a check is in progress: waiting lets it finish against this test's
		// server before the server stops.
		try {
			// The start's login and version check ends first: it talks to this test's server.
			if (MeController.getInstance().mCheckFlag)
				Jobs.until(() -> MeController.getInstance().ME_CONTROLLER_CHECK_FINISH);
		} catch (InterruptedException e) {
			// An interrupted wait fails the test, and the finally block still restores the state
			// and stops the server.
			throw new AssertionError(e);
		} finally {
			TimeZone.setDefault(zone);
			System.clearProperty("umeng.online.url");
			System.clearProperty("cenmap.server");
			server.stop();
		}
	}
}
