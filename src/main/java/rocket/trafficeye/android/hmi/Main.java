/*
 * Hosts the app's main screen as an ActivityGroup that embeds child activities in one FrameLayout
 * and swaps them when a bottom-bar button is pressed. onCreate shows a splash layout and calls
 * showMain two seconds later. showMain loads remote endpoint settings after 1.5 s. On a first run
 * it checks storage, copies bundled asset data onto external storage when the stored version
 * differs, and then calls initLayout. Otherwise it calls initLayout at once, which builds the
 * four-button bar and opens the traffic page. Static fields such as mInstance, mRunTime, mCurTab,
 * selectedIndex and isback carry state across Main instances and let other screens reach the live
 * one. Lifecycle callbacks start and stop location updates, recheck push hours every hour, upload
 * usage records when the app goes to the background, and turn the back key into a quit dialog.
 */
package rocket.trafficeye.android.hmi;

import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import vallavia.cenmapsdk.android.control.CNManager;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.baidu.location.LocationClient;
import com.vallavia.GetXMLByHTTP;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.onlineconfig.UmengOnlineConfigureListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;
import rocket.trafficeye.android.hmi.util.Utils;
import rocket.trafficeye.android.hmi.view.SlideMenu;
import rocket.trafficeye.android.hmi.view.Workspace;

/**
 * 主界面，承载底部标签对应的各个子页面
 */

public class Main extends ActivityGroup implements View.OnClickListener, View.OnTouchListener {
	/**
	 * Values for Message.what that mHandler switches on; postMessage is the way to send them, and
	 * MSG_UPDATE_USER_LOGINOUT has no case there, so it falls through to default.
	 */
	public static final int MSG_UPDATE_USER_INFO = 202;
	public static final int MSG_UPDATE_USER_LOGIN = 204;
	public static final int MSG_UPDATE_USER_LOGINOUT = 205;
	// 上传位置开关
	public static boolean isStartUploadLocation = false;
	// 界面id
	public static final int TAB_INDEX_MAP = 0;
	/**
	 * Tab indexes double as positions in mBottomTabs, mBottomImgTabs and both icon arrays, so they
	 * must stay within 0..12 to fit the 13-slot arrays. showTabIndex handles only 0..3, while
	 * showTabContent handles all of them.
	 */
	public static final int TAB_INDEX_TRANSFORM = 1;
	public static final int TAB_INDEX_SETTING = 2;
	public static final int TAB_INDEX_TAXI = 3;
	public static final int TAB_INDEX_ME = 4;
	public static final int TAB_INDEX_WEIBO = 5;
	public static final int TAB_INDEX_INFO = 6;
	public static final int TAB_INDEX_INDEX = 7;
	public static final int TAB_INDEX_QUESTION = 8;
	public static final int TAB_INDEX_MESSAGE = 9;
	public static final int TAB_INDEX_QRCODE = 10;
	public static final int TAB_INDEX_BUS = 11;
	public static final int TAB_INDEX_SHARECAR = 12;
	// 子界面的tag
	private static final String TAG_ACTIVITY_TRANSFORM = "transform";
	/**
	 * Ids under which LocalActivityManager starts each child. The traffic, find and me pages all
	 * share TAG_ACTIVITY_REFACTOR_TRAFFIC and differ only in the static entryHTML set before the
	 * start.
	 */
	private static final String TAG_ACTIVITY_MAP = "map";
	private static final String TAG_ACTIVITY_SETTING = "setting";
	private static final String TAG_ACTIVITY_WEIBO = "weibo";
	private static final String TAG_ACTIVITY_TAXI = "taxi";
	private static final String TAG_ACTIVITY_ME = "me";
	private static final String TAG_ACTIVITY_INFO = "infromation";
	private static final String TAG_ACTIVITY_INDEX = "index";
	private static final String TAG_ACTIVITY_QUESTION = "question";
	private static final String TAG_ACTIVITY_MESSAGE = "message";
	private static final String TAG_ACTIVITY_QRCODE = "qrcode";
	private static final String TAG_ACTIVITY_BUS = "bus";
	private static final String TAG_ACTIVITY_SHARECAR = "sharecar";
	private static final String TAG_ACTIVITY_REFACTOR_TRAFFIC = "refactor_traffic";

	/**
	 * Read once when the class loads. InstallPak, InstallCheckVersion and getIconPath build every
	 * data path from it, while getRootPath checks the mount state on each call and can fall back
	 * to the cache directory.
	 */
	public static String SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
	// umeng在线参数
	public static Map<String, String> online_paramMap = new HashMap<String, String>();
	/**
	 * Cleared by showTabContent; nothing in this class sets it back to true.
	 */
	public static boolean IsGetUserSetting = true;
	public static boolean mExitedApplication = false;
	public static boolean isback = false;
	public static boolean IsShowupdate = true;
	public static boolean IsTouchLeft = true;
	public static int nowWidth = 0, nowHeight = 0;
	/**
	 * Incremented after a layout is built and decremented in onDestroy. A value of zero sends
	 * showMain down the first-launch path with the storage check and asset install.
	 */
	public static int mRunTime = 0;// 用户启动程序的次数
	public static String pushParms = "";// 推送数据mainpage
	/**
	 * Only ever reset to false here (in onResume); this class never sets it to true.
	 */
	public static boolean isInitLayout = false;

	String json;
	/**
	 * Request codes matched in onActivityResult; RET_NAVI_NAVI has no case there and is ignored.
	 */
	private final int RET_ROUTE_MIANZESM = 101;
	private final int RET_NAVI_NAVI = 102;
	private final int RET_REGISTER = 107;
	/**
	 * Set by showGPSSetting and consumed by InitX, which shows the GPS dialog only once the init
	 * check finishes while the activity is in the foreground.
	 */
	boolean mGPSSettingShow = false;
	/**
	 * True between onResume and onPause, so InitX raises dialogs only while this window is
	 * visible.
	 */
	boolean mActived = false;
	/**
	 * Per-instance flag: each new Main applies the splash layout and bar sizing once in onCreate.
	 */
	boolean firstMain = true;

	public static boolean isShowNew = false;
	// 监听是否边框底部正在显示
	public static boolean isShowRight = false;
	/**
	 * While false, the back key opens the quit dialog; dispatchKeyEvent reads it on every key
	 * release.
	 */
	public static int newsCount = 0;
	/**
	 * Starts at 1, so initLayout normally delays the map manager creation by three seconds;
	 * showTabContent overwrites it with whichever tab it opens.
	 */
	public static int mCurTab = 1;

	/**
	 * Set in showMain and again on every onResume. The first-launch runnable, the update dialog
	 * and goFirstPage reach the current activity through it.
	 */
	public static Main mInstance = null;

	public String appkey;

	private LocationClient mLocClient;

	boolean Network;

	LinearLayout left;
	RelativeLayout center;

	public static boolean showingLeft = false;
	/**
	 * -1 means no bottom-bar page is shown yet. showTabIndex reloads a page only when the
	 * requested index differs from this value.
	 */
	public static int selectedIndex = -1;

	private FrameLayout mTabContent;
	// 专注交通 logo
	private ImageView refactor_button1;
	// 地图logo
	private ImageView refactor_button2;
	// 发现logo
	private ImageView refactor_button3;

	// me logo
	private ImageView refactor_button4;

	private ImageView showLeft;

	private ImageView showRight;
	private Workspace mImageFlipper;
	// 公交查询
	private ImageView imageview_bus;
	// 顺风车
	private ImageView imageview_ordercar;
	private SlideMenu slidemenu;
	private RelativeLayout userMain;
	private ImageView userPhoto;
	private TextView userName;

	private ImageButton group;
	/**
	 * 13 slots, one per tab index 0..12, filled only by initTab. Slot TAB_INDEX_ME (4) is never
	 * filled, which is why setTabClicked skips it.
	 */
	private RelativeLayout[] mBottomTabs = new RelativeLayout[13];
	private ImageView[] mBottomImgTabs = new ImageView[13];
	/**
	 * Parallel to the tab indexes: entry i is the icon for tab i, for example entry 11
	 * (TAB_INDEX_BUS) is navi_bus. mTabIconsClicked must keep the same order.
	 */
	private int[] mTabIconsNormal = { R.drawable.navi_map, R.drawable.navi_sigra, R.drawable.navi_setting,
			R.drawable.navi_taxi, R.drawable.navi_sigra, R.drawable.navi_weibo, R.drawable.navi_info,
			R.drawable.navi_index, R.drawable.navi_survey, R.drawable.navi_message, R.drawable.navi_qrcode,
			R.drawable.navi_bus, R.drawable.navi_carsharing };
	private int[] mTabIconsClicked = { R.drawable.navi_map_on, R.drawable.navi_sigra_on, R.drawable.navi_setting_on,
			R.drawable.navi_taxi_on, R.drawable.navi_sigra_on, R.drawable.navi_weibo_on, R.drawable.navi_info_on,
			R.drawable.navi_index_on, R.drawable.navi_survey_on, R.drawable.navi_message_on, R.drawable.navi_qrcode_on,
			R.drawable.navi_bus_on, R.drawable.navi_carsharing_on };

	// 消息new
	private ImageView message_news;
	private TextView textview_message;

	/**
	 * Runs the avatar fetch on a background thread. The task writes MeController.imageData and
	 * then sets userPhoto, so initTab must have bound userPhoto before this is called.
	 */
	public void downloadImage() {
		new DownloadImageAsyncTask().execute("");
	}

	public void postMessage(int msg, Object param) {
		// The message is bound to mHandler, so handleMessage runs on the thread that created this
		// activity, which lets background code reach the UI.
		Message message = mHandler.obtainMessage(msg, param);
		message.sendToTarget();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any setContentView call, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 友盟分享
		SNSHandler.initSNS(this);

		// 增加百度定位
		mLocClient = ((TrafficeyeOlApp) getApplication()).mLocationClient;
		// The location client belongs to the Application object; it is started here and on each
		// onResume, and stopped on each onPause.
		mLocClient.start();
		
		Log.v("zc","main.oncreate-----------------");
		// 百度推送
		appkey = Utils.getMetaValue(this, "api_key");
		// 当前时间
		Date now = new Date();
		// 现在几点钟
		int hour = now.getHours();
		// 只在八点到二十一点之间启动消息推送
		if (hour > 7 && hour < 22) {
			PushManager.startWork(this, 0, appkey);
		}
		PushSettings.enableDebugMode(this, true);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Stored statically so other screens can size views without measuring again.
		nowWidth = dm.widthPixels;
		nowHeight = dm.heightPixels;

		if (firstMain) {
			setContentView(R.layout.main);
			ImageView view = (ImageView) findViewById(R.id.main_layout);

			// bar的底部对齐
			ImageView bar = (ImageView) findViewById(R.id.main_bar);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			// Divides before multiplying, so the result is truncated to whole hundredths of the
			// screen. With a height of 1920 the bar is 19*10 = 190 px with a bottom margin of 95
			// px; with a height of 1999 it is still 190, not 199.
			lp.height = (nowHeight / 100 * 10);
			lp.gravity = Gravity.BOTTOM;
			lp.setMargins(0, 0, 0, nowHeight / 100 * 5);
			bar.setLayoutParams(lp);

			firstMain = false;
		}

		Log.v("log", "main oncreate---------------------");
		// 两秒后判断pak和sd卡的情况是否正确
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Log.v("log", "main oncreate----------showMain-----------");
				showMain();
			}
		}, 2000);
	}

	/**
	 * Schedules two independent runnables that each wait 1.5 s: one loads online settings and
	 * checks for updates, the other (first launch only) checks storage and installs data before
	 * building the layout. On later launches the layout is built at once.
	 */
	public void showMain()// 检查pak和sd格式是否正确
	{
		Log.v("log", "main oncreate----------showMain------214-----");
		// 1.5秒后初始化友盟
		new Handler().postDelayed(new Runnable() {
			public void run() {
				Log.v("log", "main oncreate----------showMain--------postDelayed-------------umeng- -----------start--");
				// 友盟在线参数
				MobclickAgent.updateOnlineConfig(Main.this);
				String Online_param = MobclickAgent.getConfigParams(Main.this, "url");// key

				if (Online_param != null && Online_param.length() > 0) {
					// Expected format is entries separated by ";" with key and value separated by
					// "--". For example, "main--A;bus_url--B" yields the keys main and bus_url.
					// Every entry must contain "--" for oneparam[1] to exist.
					String[] params = Online_param.split(";");
					int paramSize = params.length;
					for (int i = 0; i < paramSize; i++) {
						String[] oneparam = params[i].split("--");
						online_paramMap.put(oneparam[0], oneparam[1]);
					}
				}

				// Each endpoint is a static field on another class: it takes the remote value when
				// that key is present and the built-in default otherwise, and later requests read
				// these fields.
				GetXMLByHTTP.endpoints = (online_paramMap.get("main") == null) ? "http://mobile.roadinfo.example:8000"
						: online_paramMap.get("main");
				GetXMLByHTTP.imageUrl = (online_paramMap.get("picture_url") == null) ? "http://mobile.roadinfo.example/"
						: online_paramMap.get("picture_url");
				HighwayActivity.svgURL = (online_paramMap.get("spring_svg_url") == null) ? "http://mobile.roadinfo.example/spring2013/csj.html"
						: online_paramMap.get("spring_svg_url");
				WeiboActivity.weiboURL = (online_paramMap.get("spring_weibo_url") == null) ? "http://mobile.roadinfo.example:8091/WeiboService/weibo"
						: online_paramMap.get("spring_weibo_url");
				WeiboActivity.weiboURL1 = (online_paramMap.get("spring_weibo2_url") == null) ? "http://mobile.roadinfo.example:8091/WeiboService/weibo2"
						: online_paramMap.get("spring_weibo2_url");
				// 出租车上传
				GetXMLByHTTP.taxiUrl = (online_paramMap.get("taxi_url") == null) ? "http://taxi.roadinfo.example/TaxiIndex/"
						: online_paramMap.get("taxi_url");
				// 顺风车
				GetXMLByHTTP.orderUrl = (online_paramMap.get("order_url") == null) ? "http://mobile.roadinfo.example:8090/OrderManager"
						: online_paramMap.get("order_url");
				GetXMLByHTTP.bus_url = (online_paramMap.get("bus_url") == null) ? "http://203.0.113.15:13181"
						: online_paramMap.get("bus_url");

				// Registers a listener with an empty body, so config pushed later does not change
				// the endpoints already set above.
				MobclickAgent.setOnlineConfigureListener(new UmengOnlineConfigureListener() {
					@Override
					public void onDataReceived(JSONObject data) {

					}
				});
				// 友盟升级功能
				if (IsShowupdate) {
					UmengUpdateAgent.update(Main.this);
					// Auto popup is off, so the dialog appears only through the listener, and only
					// for status 0; other statuses are ignored.
					UmengUpdateAgent.setUpdateAutoPopup(false);
					UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
						@Override public void onUpdateReturned(int updateStatus,
								UpdateResponse updateInfo) {
							switch (updateStatus) {
							case 0: // has update
								UmengUpdateAgent.showUpdateDialog(mInstance, updateInfo);
								Log.v("time", updateInfo.updateLog);
								IsShowupdate = false;
								break;
							}
						} });
				}
			}
		}, 1500);
		Log.v("log", "main oncreate----------showMain--------postDelayed-------------umeng- -----------stop--");
		// Assigned before the delayed first-launch runnable runs, because that runnable calls
		// mInstance.getRootPath.
		mInstance = this;

		// onDestroy decrements without a lower bound. A Main destroyed before any layout was built
		// leaves -1, which is reset to 0 here so the first-launch path runs again.
		if (mRunTime < 0) {
			mRunTime = 0;
		}
		if (mRunTime == 0) {
			// 首次启动时延迟检查sd卡并安装数据包
			new Handler().postDelayed(new Runnable() {
				public void run() {
					Log.v("log", "main oncreate----------showMain--------postDelayed-------------判断sd卡- -----------start--");
					// getRootPath always returns an absolute path, either external storage or the
					// cache directory, never null.
					String sdcard_path = mInstance.getRootPath();
					if (sdcard_path == null || sdcard_path.length() < 0) {
						new AlertDialog.Builder(Main.this).setTitle("温馨提示").setMessage("亲爱的用户，请插入SD卡再使用本程序。")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
										return;
									}
								}).create().show();
						return;
					};
					Log.v("log", "main oncreate----------showMain--------postDelayed-------------判断sd卡- -----------stop--");
					// 覆盖安装，只覆盖pak里的资源文件
					Log.v("log", "main oncreate----------showMain--------postDelayed-------------InstallPak- -----------start--");
					// InstallPak returns 0 when the stored version matched or could not be
					// compared, and 2 after a fresh copy. Both lead to initLayout below.
					int nRet = InstallPak();
					if (nRet == 1) {
						new AlertDialog.Builder(Main.this).setTitle("错误提示").setMessage("")
								.setPositiveButton("", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
										return;
									}
								}).create().show();
					} else {
						if (nRet == 0) {
							// 将共享变量IsNewsTrans1设置为true
							SharedPreferences.Editor editor = TrafficeyeOlApp.sharedPreferences.edit();
							editor.putBoolean("IsNewsTrans1", true);
							editor.commit();
							// 显示主界面
							initLayout();
							mRunTime++;
						} else {
							initLayout();
						}
					}

					Log.v("log", "main oncreate----------showMain--------postDelayed-------------InstallPak- -----------stop--");
				};
			}, 1500);
		} else {
			// mRunTime is already positive, so no storage check or install is needed.
			initLayout();
			mRunTime++;
		}

	}

	/* 显示主界面 */
	public void initLayout() {
		Log.v("log", "main oncreate----------showMain----------------initLayout-------------------");
		Log.v("log", "main oncreate----------showMain----------------initLayout----------370---------");
		// The map manager is created at once only when the current tab is the map tab; otherwise
		// creation is deferred three seconds. Both paths check for null, so each Application
		// object gets a single manager.
		if (mCurTab == TAB_INDEX_MAP) {
			TrafficeyeOlApp app = (TrafficeyeOlApp) getApplication();
			if (app.mBMapMan == null) {
				app.mBMapMan = CNManager.createMgr(getApplication());
				app.mBMapMan.init(app.mStrKey, new TrafficeyeOlApp.MyGeneralListener());
			}
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					TrafficeyeOlApp app = (TrafficeyeOlApp) getApplication();
					if (app.mBMapMan == null) {
						app.mBMapMan = CNManager.createMgr(getApplication());
						app.mBMapMan.init(app.mStrKey, new TrafficeyeOlApp.MyGeneralListener());
					}
				}
			}, 3000);
		}
		Log.v("log", "main oncreate----------showMain----------------initLayout-----------393--------");
		// Replaces the splash layout, so every findViewById below must come after it.
		setContentView(R.layout.button_bar);
		refactor_button1 = (ImageView) findViewById(R.id.refactor_bottombar_button1);// 专注实时交通
		refactor_button2 = (ImageView) findViewById(R.id.refactor_bottombar_button2);// 地图
		refactor_button3 = (ImageView) findViewById(R.id.refactor_bottombar_button3);// 发现
		refactor_button4 = (ImageView) findViewById(R.id.refactor_bottombar_button4);// me

		refactor_button1.setOnClickListener(this);
		refactor_button2.setOnClickListener(this);
		refactor_button3.setOnClickListener(this);
		refactor_button4.setOnClickListener(this);

		mTabContent = (FrameLayout) findViewById(R.id.container);
		Log.v("log", "main oncreate----------showMain----------------initLayout----------showTabContent---------");
		// 默认显示第一个tab
		selectedIndex = -1;// static: a Main opened while the app runs has no tab shown yet
		showTabIndex(TAB_INDEX_MAP);

		// mCheckFlag makes the init check run once per MeController instance, and InitX receives
		// its completion.
		if (!MeController.getInstance().mCheckFlag) {
			MeController.getInstance().mCheckFlag = true;
			MeController.getInstance().mGeneListenr = new InitX();
			MeController.getInstance().initCheck(this);
		}

		// Type "0" asks for the announcement shown on opening; mHandler requests type "1" after
		// login.
		new getAnncounement("0").execute("");// 打开界面就实现公告
		Log.v("log", "main oncreate----------showMain----------------initLayout----------418---------");
	}

	// 显示相应的主Activity
	public void showTabIndex(int Index) {
		// Maps the four bottom buttons to pages: 0 the traffic page, 1 the map, 2 the find page,
		// and the literal 3 the me page. Repeating the shown index does nothing, so the child is
		// not restarted, and any other index is ignored.
		switch (Index) {
		case TAB_INDEX_MAP:
			if (selectedIndex != TAB_INDEX_MAP) {
				selectedIndex = TAB_INDEX_MAP;
				resetBottombarButton();
				refactor_button1.setBackgroundResource(R.drawable.refactor_lukuang_h);
				showTrafficPage();
			}
			break;
		case TAB_INDEX_TRANSFORM:
			if (selectedIndex != TAB_INDEX_TRANSFORM) {
				selectedIndex = TAB_INDEX_TRANSFORM;
				resetBottombarButton();
				refactor_button2.setBackgroundResource(R.drawable.refactor_map_h);
				showMapPage();
			}
			break;
		case TAB_INDEX_SETTING:
			if (selectedIndex != TAB_INDEX_SETTING) {
				selectedIndex = TAB_INDEX_SETTING;
				resetBottombarButton();
				refactor_button3.setBackgroundResource(R.drawable.refactor_find_h);
				showFindPage();
			}
			break;
		case 3:
			if (selectedIndex != 3) {
				selectedIndex = 3;
				resetBottombarButton();
				refactor_button4.setBackgroundResource(R.drawable.refactor_me_h);
				showMePage();
			}
			break;
		default:
			break;
		}
	}

	private void showTrafficPage() {
		// entryHTML is static and is set before startActivity so the new child reads the right
		// page.
		Intent intent = new Intent(Main.this, RefactorTrafficActivity.class);
		RefactorTrafficActivity.entryHTML = "traffic_group.html";
		// Destroying every child first makes startActivity create a fresh instance even though
		// three pages share this tag, instead of handing back the existing child.
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_REFACTOR_TRAFFIC, intent);
		mTabContent.removeAllViews();
		// The child's decor view becomes the only content of the container; removeAllViews drops
		// the previous child's view.
		mTabContent.addView(subActivity.getDecorView());
		StatisticsTool.onResume("108101", "");
	}

	private void showMapPage() {
		TrafficeyeOlApp app = (TrafficeyeOlApp) getApplication();
		// The deferred creation in initLayout may not have run yet when the map button is pressed,
		// so the manager is created here before MyMapActivity starts.
		if (app.mBMapMan == null) {
			app.mBMapMan = CNManager.createMgr(getApplicationContext());
			app.mBMapMan.init(app.mStrKey, new TrafficeyeOlApp.MyGeneralListener());
		}
		Log.v("zc", "mappage");
		Intent intent = new Intent(this, MyMapActivity.class);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_MAP, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}

	private void showFindPage() {
		Intent intent = new Intent(this, RefactorTrafficActivity.class);
		RefactorTrafficActivity.entryHTML = "traffic_find.html";
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_REFACTOR_TRAFFIC, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
		StatisticsTool.onResume("108104", "");
	}

	private void showMePage() {
		Intent intent = new Intent(this, RefactorTrafficActivity.class);
		RefactorTrafficActivity.entryHTML = "traffic_personal.html";
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_REFACTOR_TRAFFIC, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
		StatisticsTool.onResume("108105", "");
	}

	// 切换底部标签时重置所有按键的背景
	public void resetBottombarButton() {
		refactor_button1.setBackgroundResource(R.drawable.refactor_lukuang);
		refactor_button2.setBackgroundResource(R.drawable.refactor_map);
		refactor_button3.setBackgroundResource(R.drawable.refactor_find);
		refactor_button4.setBackgroundResource(R.drawable.refactor_me);
	}

	/**
	 * 初始化首界面抽屉下tabs和菜单
	 * 
	 * @param view
	 */
	public void initTab(View view) {
		// Binds drawer rows found under the given view. Each row's index is its tab constant, so
		// the arrays line up with the icon arrays.
		userMain = (RelativeLayout) view.findViewById(R.id.main_user);
		mBottomTabs[TAB_INDEX_MAP] = (RelativeLayout) view.findViewById(R.id.tab_map);
		mBottomImgTabs[TAB_INDEX_MAP] = (ImageView) view.findViewById(R.id.tab_map_img);
		mBottomTabs[TAB_INDEX_MAP].setOnClickListener(this);

		mBottomTabs[TAB_INDEX_TRANSFORM] = (RelativeLayout) view.findViewById(R.id.tab_transform);
		mBottomImgTabs[TAB_INDEX_TRANSFORM] = (ImageView) view.findViewById(R.id.tab_transform_img);
		mBottomTabs[TAB_INDEX_TRANSFORM].setOnClickListener(this);

		mBottomTabs[TAB_INDEX_SETTING] = (RelativeLayout) view.findViewById(R.id.tab_setting);
		mBottomImgTabs[TAB_INDEX_SETTING] = (ImageView) view.findViewById(R.id.tab_setting_img);
		mBottomTabs[TAB_INDEX_SETTING].setOnClickListener(this);

		mBottomTabs[TAB_INDEX_WEIBO] = (RelativeLayout) view.findViewById(R.id.tab_weibo);
		mBottomImgTabs[TAB_INDEX_WEIBO] = (ImageView) view.findViewById(R.id.tab_weibo_img);
		mBottomTabs[TAB_INDEX_WEIBO].setOnClickListener(this);

		mBottomTabs[TAB_INDEX_INDEX] = (RelativeLayout) view.findViewById(R.id.tab_index);
		mBottomImgTabs[TAB_INDEX_INDEX] = (ImageView) view.findViewById(R.id.tab_index_img);
		mBottomTabs[TAB_INDEX_INDEX].setOnClickListener(this);

		mBottomTabs[TAB_INDEX_TAXI] = (RelativeLayout) view.findViewById(R.id.tab_taxi);
		mBottomImgTabs[TAB_INDEX_TAXI] = (ImageView) view.findViewById(R.id.tab_taxi_img);
		mBottomTabs[TAB_INDEX_TAXI].setOnClickListener(this);

		mBottomTabs[TAB_INDEX_INFO] = (RelativeLayout) view.findViewById(R.id.tab_info);
		mBottomImgTabs[TAB_INDEX_INFO] = (ImageView) view.findViewById(R.id.tab_info_img);
		mBottomTabs[TAB_INDEX_INFO].setOnClickListener(this);

		mBottomTabs[TAB_INDEX_QUESTION] = (RelativeLayout) view.findViewById(R.id.tab_question);
		mBottomImgTabs[TAB_INDEX_QUESTION] = (ImageView) view.findViewById(R.id.tab_question_img);
		mBottomTabs[TAB_INDEX_QUESTION].setOnClickListener(this);

		// 消息中心
		mBottomTabs[TAB_INDEX_MESSAGE] = (RelativeLayout) view.findViewById(R.id.tab_message);
		mBottomImgTabs[TAB_INDEX_MESSAGE] = (ImageView) view.findViewById(R.id.tab_message_img);
		// 信件new标识
		message_news = (ImageView) view.findViewById(R.id.message_new);
		mBottomTabs[TAB_INDEX_MESSAGE].setOnClickListener(this);
		textview_message = (TextView) view.findViewById(R.id.textview_message);

		// 二维码
		mBottomTabs[TAB_INDEX_QRCODE] = (RelativeLayout) view.findViewById(R.id.tab_qrcode);
		mBottomImgTabs[TAB_INDEX_QRCODE] = (ImageView) view.findViewById(R.id.tab_qrcode_img);
		mBottomTabs[TAB_INDEX_QRCODE].setOnClickListener(this);

		// 公交
		mBottomTabs[TAB_INDEX_BUS] = (RelativeLayout) view.findViewById(R.id.tab_bus);
		mBottomImgTabs[TAB_INDEX_BUS] = (ImageView) view.findViewById(R.id.tab_bus_img);
		mBottomTabs[TAB_INDEX_BUS].setOnClickListener(this);
		
		// 拼车
		mBottomTabs[TAB_INDEX_SHARECAR] = (RelativeLayout) view.findViewById(R.id.tab_sharecar);
		mBottomImgTabs[TAB_INDEX_SHARECAR] = (ImageView) view.findViewById(R.id.tab_sharecar_img);
		mBottomTabs[TAB_INDEX_SHARECAR].setOnClickListener(this);
		
		// 顺风车
		imageview_ordercar = (ImageView) view.findViewById(R.id.tab_order_img);
		imageview_ordercar.setOnClickListener(this);
		userPhoto = (ImageView) view.findViewById(R.id.main_user_photo);
		userName = (TextView) view.findViewById(R.id.main_user_name);
		// Looked up in the activity window, not in the passed view, so it is found only if the
		// current content view holds it.
		group = (ImageButton) findViewById(R.id.info_group_name);
		// Uses the cached avatar when present. Otherwise it shows a placeholder and, when isLogin
		// is 1, starts a download that replaces the placeholder once it completes.
		if (MeController.imageData != null) {
			userPhoto.setImageBitmap(MeController.imageData);
		} else {
			userPhoto.setImageResource(R.drawable.icon_noavatar);
			if (MeController.isLogin == 1) {// 已经登录了
				Log.v("zc","downloadImage1");
				downloadImage();
			}
		}

		// The name label is always reset to the register/login text here, whatever the cached
		// login state.
		userName.setText("注册/登录");
		group.setVisibility(View.GONE);
		userMain.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		// Reassigned on each resume so static callers always reach the visible Main.
		Main.mInstance = this;
		super.onResume();
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mLocClient.start();// onPause stops it
		// Each resume posts another hourly checkPush chain. onDestroy's removeCallbacks clears
		// every pending post of that runnable.
		mHandler.postDelayed(checkPush, 60 * 60 * 1000);
		if (isback) {
			Log.v("time", "isback:" + isback);
			isback = false;
			// Compares only the day of the month. A login recorded on the 5th and a return from
			// background on the 6th logs the user out; a loginDay of 0 means no day was recorded
			// and skips the check.
			int resumeday = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			if (MeController.loginDay != 0 && resumeday != MeController.loginDay) {
				MeController.getInstance().logout(this);
				MeActivity.mIsLoginPage = true;
			}
		}
		Log.v("time", "111111111111111111111111111111111111111111111onResume:" + isInitLayout + "-------" + mCurTab);
		if (isInitLayout) {
			isInitLayout = false;
		}
		mActived = true;
		Network = isNetworkAvailable(this);

		TrafficeyeOlApp app = (TrafficeyeOlApp) getApplication();
		if (!isStartUploadLocation) {
			app.startUploadLocation();
			isStartUploadLocation = true;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		mActived = false;
		mLocClient.stop();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/*
	 * 实现该类界面的监听
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refactor_bottombar_button1:
			showTabIndex(TAB_INDEX_MAP);
			break;
		case R.id.refactor_bottombar_button2:
			showTabIndex(TAB_INDEX_TRANSFORM);
			break;
		case R.id.refactor_bottombar_button3:
			showTabIndex(TAB_INDEX_SETTING);
			break;
		case R.id.refactor_bottombar_button4:
			showTabIndex(3);
			break;
		default:
			break;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RET_ROUTE_MIANZESM:
			// A successful return builds the layout and counts the run; any other result closes
			// Main.
			if (resultCode == RESULT_OK) {
				initLayout();
				mRunTime++;
			} else
				finish();
			break;
		
		case RET_REGISTER:// 返回注册的结果
			if (resultCode == RESULT_OK) {
				// doneRegister logs in with the stored credentials and opens the me tab.
				doneRegister();
				MeController.getInstance().startRewardTishi(this);
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onDestroy() {
		// Decremented before anything else so the counter matches the increments done in showMain
		// and onActivityResult.
		mRunTime--;

		// Exceptions from the superclass teardown are printed, so the cleanup below still runs.
		try {
			super.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mHandler.removeCallbacks(checkPush);
		// Set only by the quit dialog; when true the application object is stopped and the process
		// ended.
		if (mExitedApplication) {
			TrafficeyeOlApp app = (TrafficeyeOlApp) getApplication();
			Log.v("zc", "app.stop");
			app.stop();
			System.exit(0);

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 判断应用是否处于后台，如果处于后台,上传数据.
		if (!isAppOnForeground()) {
			/**
			 * 程序被放置在后台，上传埋点记录
			 */
			Log.v("Statistics", "---------main stop uploadAsyncTask---------StatisticsTool.uploadStr=" + StatisticsTool.uploadStr);
			GetXMLByHTTP http = new GetXMLByHTTP();
			Log.v("Statistics", "---------main stop uploadAsyncTask-1");
			// Uploads the accumulated usage string and then empties it whatever uploadData
			// returns, so the same records are not sent twice.
			if (StatisticsTool.uploadStr != null && !"".equals(StatisticsTool.uploadStr.toString())) {
				Log.v("Statistics", "---------main stop uploadAsyncTask-2");
				http.uploadData(StatisticsTool.uploadStr.toString());
				Log.v("Statistics", "---------main stop uploadAsyncTask-3");
				Log.v("Statistics", "上传使用记录=" + StatisticsTool.uploadStr);
				// 清空
				StatisticsTool.uploadStr.setLength(0);
				Log.v("Statistics", "---------main stop uploadAsyncTask-4");
			} else {
				Log.v("Statistics", "---------main stop uploadAsyncTask-5");
				Log.v("Statistics", "记录为空，不上传");
			}
			Log.v("Statistics", "---------main stop uploadAsyncTask-6");

			Log.v("time", "进入后台");
			// isback makes the next onResume check whether the login day has changed.
			isback = true;
			Log.v("time", "进入遮盖力333" + MainCommunityActivity.isMainBack);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		}

		switch (v.getId()) {
		case R.id.personal_top_1: // info界面
			break;
		case R.id.personal_top_0: // map界面
			break;
		default:
			break;
		}
		return true;
	}

	/******************** 底部抽屉效果设置 *****************************************/
	public void setTabClicked(int index) {
		// Highlights the icon at index and shows the normal icon for every other slot. It skips
		// TAB_INDEX_ME because initTab leaves that slot empty, and it needs initTab to have run
		// first.
		Log.v("time", "选中的标签是--------------");
		for (int i = 0; i < mBottomTabs.length; i++) {
			if (index == i && index != TAB_INDEX_ME) {
				mBottomImgTabs[i].setBackgroundResource(mTabIconsClicked[i]);
			} else if (i != TAB_INDEX_ME) {
				mBottomImgTabs[i].setBackgroundResource(mTabIconsNormal[i]);
			}
		}
	}

	// 判断程序是否在前台运行
	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the
		// device
		boolean isForeground = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isForeground = true;
				break;
			}
		}
		return isForeground;
	}

	/*
	 * 显示主界面
	 */
	public void showTabContent(int tab) {
		// 将当前tab设置为选中状态
		mCurTab = tab;
		IsGetUserSetting = false;
		switch (tab) {
		case TAB_INDEX_MAP:
			showMapActivity();
			break;
		case TAB_INDEX_TRANSFORM:
			showTransformActivity();
			break;
		case TAB_INDEX_SETTING:
			showMoreActivity();
			break;
		case TAB_INDEX_WEIBO:
			showWeiboActivity();
			break;
		case TAB_INDEX_TAXI:
			showTaxiIndexActivity();
			break;
		case TAB_INDEX_ME:
			showMeActivity();
			break;
		case TAB_INDEX_INFO:
			showTrafficInfoActivity();// 交通信息
			break;
		case TAB_INDEX_INDEX:
			showIndexActivity();
			break;
		case TAB_INDEX_QUESTION:
			showQuestionActivity();// 出行问答

			break;
		case TAB_INDEX_MESSAGE:
			// Messages open as a separate activity rather than an embedded child, and only for
			// logged-in users; otherwise the me page is shown instead.
			showCommunity("MESSAGE");// 我的消息
			break;
		case TAB_INDEX_QRCODE: {// 二维码扫描页面
			showQrcodeActivity();
			break;
		}
		case TAB_INDEX_BUS: {// 公交查询
			showBusActivity();
			break;
		}
	
		case TAB_INDEX_SHARECAR: {
			showShareCarActivity();
			break;
		}

		// Codes 100 and 101 are not tab constants; each loads a page in WebLevel1Activity by its
		// HTML file name.
		case 100:
			showRouteActivity("poiselect.html");
			break;
		case 101:
			showRouteActivity("bus_index.html");
			break;
	
		// Any unknown tab value falls back to the map.
		default:
			showMapActivity();
			break;
		}
	}

	/*
	 * 完成注册功能
	 */
	public void doneRegister() {
		// Logs in again with the stored email and password. A successful login (true) sets
		// mIsLoginPage to false, and a failed one leaves the login page showing.
		String email = MeController.getInstance().getUserEmail(this);
		String passwd = MeController.getInstance().getUserPassword(this);

		MeActivity.mIsLoginPage = !MeController.getInstance().login(this, email, passwd, false);
		MeController.getInstance().startRewardTishi(this);
		showTabContent(TAB_INDEX_ME);
	}

	public void showGPSSetting() {
		// Only raises the flag; the dialog itself appears from InitX after the init check, and
		// only while the activity is active.
		mGPSSettingShow = true;
	}

	/**
	 * GPS开启的弹出框
	 */
	public void GPSSetting() {
		// Confirm opens the system location settings screen. The flag is cleared as soon as the
		// dialog is shown, so it appears once per request.
		AlertDialog dialog = new AlertDialog.Builder(Main.this).setTitle("RoadGuide提醒").setMessage("请开启GPS设备，以便更好使用本软件！")
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Main.this.startActivity(settingsIntent);
					}
				}).create();
		dialog.show();
		mGPSSettingShow = false;
	}

	/************************************** 界面跳转功能 **********************************************************/
	private void showMoreActivity() {
		Intent intent = new Intent(this, MoreActivity.class);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_SETTING, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}

	/**
	 * Same as showMapPage: the manager must exist before MyMapActivity starts.
	 */
	private void showMapActivity() {
		TrafficeyeOlApp app = (TrafficeyeOlApp) getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = CNManager.createMgr(getApplicationContext());
			app.mBMapMan.init(app.mStrKey, new TrafficeyeOlApp.MyGeneralListener());
		}
		Intent intent = new Intent(this, MyMapActivity.class);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_MAP, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}

	private void showTransformActivity() {
		Intent intent = new Intent(this, TransfromIndexNewActivity.class);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_TRANSFORM, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}

	private void showWeiboActivity() {
		Intent intent = new Intent(this, WeiboActivity.class);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_WEIBO, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}

	private void showTaxiIndexActivity() {
		Intent intent = new Intent(this, TaxiMyMapActivity.class);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_TAXI, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());

	}

	private void showTrafficInfoActivity() {
		Intent intent = new Intent(this, InformationActivity.class);
		// Passes the pushed page anchor kept in pushParms, or the empty string when no push
		// arrived.
		intent.putExtra("maodian", pushParms);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_INFO, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());

	}

	private void showQuestionActivity() {
		Intent intent = new Intent(this, MainQuestionActivity.class);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_QUESTION, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}

	private void showBusActivity() {
		Intent intent = new Intent(this, BusQueryActivity.class);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_BUS, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}
	
	private void showShareCarActivity() {
		Intent intent = new Intent(this, WebLevel1Activity.class);
		getLocalActivityManager().removeAllActivities();
		// entryHTML is set after removeAllActivities but before startActivity, which is when the
		// child reads it.
		WebLevel1Activity.entryHTML = "pcar_index.html";
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_SHARECAR, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}

	private void showRouteActivity(String htmlName) {
		Intent intent = new Intent(this, WebLevel1Activity.class);
		getLocalActivityManager().removeAllActivities();
		WebLevel1Activity.entryHTML = htmlName;
		// Uses the literal tag "route"; removeAllActivities beforehand makes each call start a new
		// child.
		Window subActivity = getLocalActivityManager().startActivity("route", intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}

	private void showMeActivity() {
		Intent intent = new Intent(this, UserWebviewActivity.class);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_ME, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}

	private void showQrcodeActivity() {
		Intent intent = new Intent(this, QucodeActivity.class);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_QRCODE, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}

	private void showCommunity(String tag) {
		// Checks mLogined; when not logged in it switches mCurTab to the me tab so the recorded
		// tab matches the page shown.
		if (MeController.getInstance().mLogined) {
			MainCommunityActivity.tag = tag;
			Intent intent = new Intent(this, MainCommunityActivity.class);
			startActivity(intent);
		} else {
			Toast.makeText(Main.this, "请您登录后再操作！", Toast.LENGTH_LONG).show();
			mCurTab = TAB_INDEX_ME;
			showMeActivity();
		}
	}

	private void showIndexActivity() {
		Intent intent = new Intent(this, TrafficIndexNewActivity.class);
		getLocalActivityManager().removeAllActivities();
		Window subActivity = getLocalActivityManager().startActivity(TAG_ACTIVITY_INDEX, intent);
		mTabContent.removeAllViews();
		mTabContent.addView(subActivity.getDecorView());
	}

	public static String getIconPath() {
		// File.mkdir creates only the last directory. If the directories above it are missing,
		// creation fails and the path is still returned; InstallPak creates those parent
		// directories.
		String ICON_PATH = SDCARD_PATH + "/trafficeye_ol/data/picture/";
		File dirFile = new File(ICON_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}

		return ICON_PATH;
	}

	private String getRootPath() {
		String RootPath = "";
		// When external storage is not mounted, the app's cache directory is used, so the result
		// is never empty.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File f = Environment.getExternalStorageDirectory();
			RootPath = f.getAbsolutePath();
		} else {
			File f = getCacheDir();
			RootPath = f.getAbsolutePath();
		}
		return RootPath;

	}

	/**
	 * 安装pak中的data包
	 * 
	 * @return 0：已经存在正确的包 2：已重新安装
	 */
	private int InstallPak() {
		String strSdCPath = "";
		String dirPath = "";
		String fileName = "";
		File file;

		AssetManager am = getResources().getAssets();

		// 检测版本号情况
		int nRet = InstallCheckVersion(am);
		Log.v("time", "检查版本号返回是：" + nRet);
		// 如果已经存在，则直接返回
		if (nRet == 0 || nRet == 1) {
			return 0;
		}

		try {
			// 删除旧的user/city.data文件
			file = new File(SDCARD_PATH + "/trafficeye_ol/data/user/city.data");
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {

		}

		try {
			// 删除旧的user/city.data.crc文件
			file = new File(SDCARD_PATH + "/trafficeye_ol/data/user/city.data.crc");
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {

		}

		File dirFile = new File(SDCARD_PATH + "/trafficeye_ol");
		// One 512 KB buffer is reused for every file copied below.
		byte[] buffer = new byte[512 * 1024];
		try {
			// mkdir creates one level at a time, so each parent must be made before its child, in
			// this order.
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}
			strSdCPath = SDCARD_PATH + "/trafficeye_ol/data";
			File factDir = new File(strSdCPath);
			if (!factDir.exists()) {
				factDir.mkdir();
			}
			strSdCPath = SDCARD_PATH + "/trafficeye_ol/data/user";
			File userDir = new File(strSdCPath);
			if (!userDir.exists()) {
				userDir.mkdir();
			}
			strSdCPath = SDCARD_PATH + "/trafficeye_ol/data/tmp";
			File tmpDir = new File(strSdCPath);
			if (!tmpDir.exists()) {
				tmpDir.mkdir();
			}

			strSdCPath = SDCARD_PATH + "/trafficeye_ol/data/picture";
			File pictureDir = new File(strSdCPath);
			if (!pictureDir.exists()) {
				pictureDir.mkdir();
			}
			strSdCPath = SDCARD_PATH + "/trafficeye_ol/data";
			// 1.安装data目录下的connect_effect.mp3文件
			fileName = "connect_effect.mp3";
			InstallPakFile(am, buffer, fileName, fileName, strSdCPath);
			// nRet is set to 0 after the mp3 copy whatever that copy returned, so the config step
			// always runs.
			nRet = 0;
			// 2.安装config目录
			if (nRet == 0) {
				nRet = InstallPakDir(am, buffer, "config", SDCARD_PATH + "/trafficeye_ol/data/config");
			}

			// 3.安装city目录
			if (nRet == 0) {
				// The city step runs only if every config file copied.
				nRet = InstallPakDir(am, buffer, "city", SDCARD_PATH + "/trafficeye_ol/data/user/city");
			}

			// 4.删除data/pic目录
			dirPath = SDCARD_PATH + "/trafficeye_ol/data/pic/";
			File dir = new File(dirPath);
			// Removes the whole pic directory tree.
			delete(dir);

			// 5.安装当前版本文件
			if (nRet == 0) {
				// The version file is written last and only after the config and city steps
				// succeed. An interrupted or failed install leaves the old or missing version, so
				// the next launch copies again.
				InstallPakFile(am, buffer, "trafficeye_ol_version", "trafficeye_ol_version", SDCARD_PATH + "/trafficeye_ol");
			}

		} catch (Exception e) {
			return 2;
		}

		return 2;
	}

	public void delete(File file) {
		// Deletes depth-first because File.delete fails on a non-empty directory. A null or empty
		// listing deletes the directory at once.
		if (file.isFile()) {
			file.delete();
			return;
		}

		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}

			for (int i = 0; i < childFiles.length; i++) {
				delete(childFiles[i]);
			}
			file.delete();
		}
	}

	/**
	 * 安装安装包资源文件夹中的数据
	 * 
	 * @param am
	 * @param buffer
	 * @param dirName
	 *            安装包中的文件夹路径
	 * @param strSdCPath
	 *            Sdcard中指定安装位置
	 * @return 0：成功 1：读取安装包目录出错 其他：安装文件出错
	 */
	private int InstallPakDir(AssetManager am, byte[] buffer, String dirName, String strSdCPath) {
		// Only one level is created here, so its parent must already exist.
		File dirFile = new File(strSdCPath);
		try {
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}
			// 列出安装包中指定目录下的文件集
			String[] fileset = am.list(dirName);
			int nRet;
			int nLength = fileset.length;
			for (int i = 0; i < nLength; i++) {
				nRet = InstallPakFile(am, buffer, dirName + "/" + fileset[i], fileset[i], strSdCPath);
				if (nRet != 0) {
					return nRet;
				}
			}
		} catch (Exception e) {
			return 1;
		}

		return 0;
	}

	/**
	 * 安装安装包文件到Sdcard指定目录
	 * 
	 * @param am
	 * @param buffer
	 * @param fileName
	 *            包文件
	 * @param pakFileName
	 *            目标文件名
	 * @param strSdCPath
	 *            指定Sdcard目录
	 * @return 0：成功 -1：错误
	 */
	private int InstallPakFile(AssetManager am, byte[] buffer, String fileName, String pakFileName, String strSdCPath) {
		int nSize;
		File file;
		String pakFileNamePath;
		FileOutputStream fout;
		InputStream stream = null;
		boolean bSuccess = true;

		try {
			// Creates the target, or leaves an existing one, before opening; FileOutputStream then
			// truncates it.
			file = new File(strSdCPath, pakFileName);
			file.createNewFile();
		} catch (Exception e) {
			return -1;
		}

		try {
			pakFileNamePath = strSdCPath + "/" + pakFileName;
			fout = new FileOutputStream(pakFileNamePath);
		} catch (Exception e) {
			return -1;
		}

		try {
			// 读取安装包的资源文件
			stream = am.open(fileName);
		} catch (Exception e) {
			bSuccess = false;
		}

		try {
			// 向Sdcard写资源文件，找不到时按分片文件名（fileName0、fileName1……）依次拼接
			if (bSuccess == false) {
				int i = 0;
				String newFilename;

				bSuccess = true;
				while (true) {
					newFilename = fileName + i;
					try {
						stream = am.open(newFilename);
					} catch (Exception e) {
						bSuccess = false;
					}
					if (bSuccess == false) {
						bSuccess = true;
						break;
					}

					nSize = stream.read(buffer);
					while (nSize != -1) {
						fout.write(buffer, 0, nSize);
						nSize = stream.read(buffer);
					}
					stream.close();
					i++;
				}
			} else {
				nSize = stream.read(buffer);
				while (nSize != -1) {
					fout.write(buffer, 0, nSize);
					nSize = stream.read(buffer);
				}
				stream.close();
			}

			fout.close();
			// The loop always sets bSuccess back to true before leaving, so a completed copy
			// returns 0.
			return bSuccess ? 0 : 1;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 
	 * @param am
	 * @return 0：版本一致 1：错误 2：版本不一致
	 */
	private int InstallCheckVersion(AssetManager am) {
		int nRet;
		String strVersionFileName = "trafficeye_ol_version";
		String strSDVersionFilePath = SDCARD_PATH + "/trafficeye_ol/trafficeye_ol_version";
		InputStream is;
		FileInputStream fin;
		byte[] version = new byte[4];
		byte[] sdcard_version = new byte[4];

		try {
			// 读Asset文件夹下的版本号
			is = am.open(strVersionFileName);
			// available() stands in for the length here; a bundled version file shorter than 4
			// bytes returns 1, which makes InstallPak skip installing.
			if (is.available() < 4) {
				is.close();
				return 1;
			}
			is.read(version);
			is.close();
			// 读SDCARD文件夹下的版本号
			fin = new FileInputStream(strSDVersionFilePath);
			if (fin.available() < 4) {
				return 2;
			}
			fin.read(sdcard_version);
			fin.close();
			// 判断版本号
			if (version[0] == sdcard_version[0] && version[1] == sdcard_version[1] && version[2] == sdcard_version[2]
					&& version[3] == sdcard_version[3]) {
				nRet = 0;
			} else {
				nRet = 2;
			}

			is.close();
		} catch (Exception e) {
			return 2;
		}

		return nRet;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		// True only when an active network exists and reports itself connected.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void goFirstPage() {
		// Does nothing when no Main has run showMain or onResume yet.
		if (mInstance != null) {
			// 显示首页标签，同底部第一个按钮
			mInstance.showTabIndex(TAB_INDEX_MAP);
		}
	}

	public void queryQuit() {
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("确认退出？").setIcon(R.drawable.icon)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// 保存关闭时实况公交、交通事件、流量图是否打开
						SharedPreferences.Editor editor = TrafficeyeOlApp.sharedPreferences.edit();
						// Stores the three map display fields joined with string concatenation
						// under the key "toc".
						editor.putString("toc", "" + MyMapActivity.transformdisplay + MyMapActivity.trackdisplay + MyMapActivity.eventdisplay);
						editor.commit();
						TrafficeyeOlApp app = (TrafficeyeOlApp) getApplication();
						app.pause();
						dialog.cancel();
						SNSHandler.stopSNS(Main.this);
						finish();
						System.exit(0);
						mExitedApplication = true;
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		{
			int action = event.getAction();
			int keyCode = event.getKeyCode();
			boolean rt = true;
			switch (keyCode) {
			// 当点击手机 返回键 时的操作
			case KeyEvent.KEYCODE_BACK: {
				if (action == KeyEvent.ACTION_UP) {
					if (Main.isShowRight == false) {
						queryQuit();
					}

				}
				break;
			}

			default:
				rt = super.dispatchKeyEvent(event);
				break;

			}
			return rt;
		}
	}

	public void gotoSurvey()// 跳转到问卷调查页面
	{
		// Opens the survey as a separate activity rather than an embedded tab.
		Intent intent = new Intent();
		intent.setClass(this, MainQuestionActivity.class);
		startActivity(intent);
	}

	/***************************************************************************************************
	 * 加载个人头像
	 ***************************************************************************************************/
	private class DownloadImageAsyncTask extends AsyncTask<String, Void, Boolean> {

		protected void onPreExecute() {
		}

		// 相当于后台执行
		protected Boolean doInBackground(String... params) {
			String picture = MeController.userInfoDictionary.getString("avatarUrl");
			try {// 头像地址
				URL myURL = new URL(picture);
				Log.v("time", "photo=" + myURL.toString());
				HttpURLConnection con = (HttpURLConnection) myURL.openConnection();
				con.setRequestMethod("GET");
				con.setDoInput(true); // 从服务器获得响应
				con.setDoOutput(false);

				con.setUseCaches(false);

				// 增加user-agent的信息
				con.setRequestProperty("X-PID", GetXMLByHTTP.pid);
				con.setRequestProperty("User-Agent", GetXMLByHTTP.clientInfo);

				// 获得响应状态
				int resultCode = con.getResponseCode();
				InputStream is = con.getInputStream();
				MeController.imageData = BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread, so the view can be touched here; it is called even when the
			// fetch failed.
			userPhoto.setImageBitmap(MeController.imageData);
		}
	}

	/**
	 * Completion callback for MeController.initCheck. The reward prompt and any pending GPS dialog
	 * are shown only while the activity is active.
	 */
	class InitX implements MeController.ICNGeneralListener {

		public void onInitCheckFinish() {
			int mInitCheckRet = MeController.getInstance().mInitCheckRet;
			if (mActived) {
				MeController.getInstance().startRewardTishi(Main.this);
			}
			if (mActived && mGPSSettingShow) {
				GPSSetting();
			}

		}

	}

	/**
	 * 设置我的消息数目
	 * 
	 */
	private class SetMeassgeNew extends AsyncTask<String, Void, Boolean> {

		protected void onPreExecute() {
		}

		private String json;

		// 相当于后台执行
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP http = new GetXMLByHTTP();
			int uid = MeController.getInstance().mId;
			Boolean hasData;
			if (uid == 0) {
				hasData = false;
			} else {
				json = http.getNewMessage(uid + "");
				if (json != null && !"".equals(json)) {
					hasData = true;
				} else
					hasData = false;
			}
			return hasData;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The badge shows newsNum plus lettersNum; for example, 2 news and 3 letters show
				// "5". A total of 0 hides both the badge and the count.
				com.alibaba.fastjson.JSONObject state = com.alibaba.fastjson.JSONObject.parseObject(json);
				int newsNum = state.getIntValue("newsNum");
				int lettersNum = state.getIntValue("lettersNum");
				int notRead = newsNum + lettersNum;
				if (notRead == 0) {
					message_news.setVisibility(View.GONE);
					textview_message.setVisibility(View.GONE);
				} else {
					message_news.setVisibility(View.VISIBLE);
					textview_message.setVisibility(View.VISIBLE);
					textview_message.setText(notRead+"");
				}

			}
		}
	}

	// 得到公告
	private class getAnncounement extends AsyncTask<String, Void, Boolean> {
		String type;

		public getAnncounement(String type) {
			this.type = type;
		}

		/**
		 * Runs off the UI thread; an empty or null reply makes onPostExecute skip the dialog.
		 */
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP http = new GetXMLByHTTP();
			json = http.getAnnouncement(MeController.getInstance().mId + "", GetXMLByHTTP.pid, type);

			return json != null && !"".equals(json) ? true : false;
		}

		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			try {
				// button 1 gives a single confirm button and button 2 adds a cancel button. Target
				// 8 leads to the survey on confirm, and target -1 turns confirm into a plain
				// dismiss. Other button values show nothing, and parse errors are swallowed.
				if (result) {
					com.alibaba.fastjson.JSONObject announcement = com.alibaba.fastjson.JSONObject.parseObject(json);
					int button = announcement.getIntValue("button");
					String content = announcement.getString("content");
					// target为8时确定后跳转到问卷调查
					final int target = announcement.getIntValue("target");
					if (button == 1 && -1 != target) {
						new AlertDialog.Builder(Main.this).setMessage(content).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								if (target == 8) {
									gotoSurvey();
								}

							}
						}).create().show();

					} else if (button == 1 && -1 == target) {
						new AlertDialog.Builder(Main.this).setMessage(content).setNegativeButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();

							}
						}).create().show();

					} else if (button == 2 && -1 != target) {
						new AlertDialog.Builder(Main.this).setMessage(content).setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								if (target == 8) {
									gotoSurvey();
								}
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();

							}
						}).create().show();

					} else if (button == 2 && -1 == target) {
						new AlertDialog.Builder(Main.this).setMessage(content).setNegativeButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {

								dialog.cancel();
							}
						}).create().show();

					}

				}
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Created while Main is constructed on the main thread, so postMessage callers land here on
	 * the UI thread; super.handleMessage runs after every case.
	 */
	public final Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_USER_INFO:
				MeController.getInstance().startRewardTishi(Main.this);
				break;

			case MSG_UPDATE_USER_LOGIN: {
				new getAnncounement("1").execute("");// 登录实现公告
				MeActivity.mIsLoginPage = false;
				break;
			}
			default:
				break;
			}
			super.handleMessage(msg);

		}
	};
	/**
	 * Re-evaluates push hourly and reposts itself. Push runs for hours 7..22: at 23:10 it is
	 * stopped if enabled, and at 07:05 it is resumed if disabled.
	 */
	Runnable checkPush = new Runnable() {

		public void run() {
			// 当前时间
			Date now = new Date();
			// 现在几点钟
			int hour = now.getHours();
			// 七点到二十二点之间恢复消息推送，时间段之外停止推送
			if (hour > 6 && hour < 23) {
				if (!PushManager.isPushEnabled(Main.this)) {
					PushManager.resumeWork(Main.this);
					Log.v("time", "startWork--------------------");
				}
			} else {
				if (PushManager.isPushEnabled(Main.this)) {
					PushManager.stopWork(Main.this);
					Log.v("time", "stopWork--------------------");
				}

			}
			mHandler.postDelayed(checkPush, 60 * 60 * 1000);

		}
	};

}
