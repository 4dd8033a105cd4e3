/*
 * Runs as the application object: it turns GPS fixes into samples taken about every ten seconds,
 * and after three minutes packs them into one text report that a one-shot looper thread posts over
 * HTTP. The server's reply comes back to the main-thread handler and is passed on as a reward
 * update. Meanwhile a Baidu location client pushes each position to whichever map screens are open
 * and into static fields. A runnable repeated every three seconds compares the stored push
 * registration with the saved channel and user ids, and when they differ it posts push settings
 * for a city derived from that position. onCreate must run getPreference before fixes or polls
 * arrive, since both read the static sharedPreferences.
 */
package rocket.trafficeye.android.hmi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import vallavia.cenmapsdk.android.CNCommon;
import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNManager;
import vallavia.cenmapsdk.android.control.ICNGeneralListener;

import com.alibaba.fastjson.JSONObject;
import com.baidu.frontia.FrontiaApplication;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.LogtoSD;
import com.vallavia.ReportPoint;
import com.vallavia.TrackPoint;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.controller.TransformController;

public class TrafficeyeOlApp extends FrontiaApplication {

	public static boolean mGPSDeviceFirstTixing = true;
	public static boolean is_start = false;
	public static Queue<TrackPoint> trackQueue = new LinkedList<TrackPoint>();
	/**
	 * Holds the points sampled in the current three-minute window, oldest first. Its head is
	 * always a start point, because every path that empties it also sets xulie_end, so the next
	 * accepted fix is queued as a start.
	 */
	public static Queue<ReportPoint> RepPointQueue = new LinkedList<ReportPoint>();
	/**
	 * Sent as the second field of each report header.
	 */
	public static String sys_version = "";
	private GpsStatus gpsStatus;
	/**
	 * Latest Baidu fix in degrees, overwritten on every callback.
	 */
	public static double mylongitude, mylatitude;
	/**
	 * Sent as the third field of each report header.
	 */
	public static String uid = "-1";
	/**
	 * Overwritten by every GPS fix, including fixes later rejected for poor accuracy, as whole
	 * degrees truncated from the float bearing.
	 */
	public static int bearing = 0;
	public static HttpClient httpclient = new DefaultHttpClient();
	public static LogtoSD lts = new LogtoSD();
	private BroadcastReceiver mNetworkStateReceiver;
	public static TrafficeyeOlApp mTrafficeyeApp;
	CNManager mBMapMan = null;
	LocationManager locationMgr = null;
	private float gpsPreSpeed = 0;

	private Calendar calendar = Calendar.getInstance();
	public GeoPoint lastPoint = null;
	/**
	 * Device-clock time of the last queued point; the 9 to 11 second spacing test measures from
	 * it.
	 */
	public long lastTime = 0;
	/**
	 * Device-clock time when the current window's first point was queued; 0 means no window is
	 * open.
	 */
	public long startTime = 0;
	/**
	 * Position of the last queued point, used to measure each new point's distance.
	 */
	public GeoPoint lastReportPoint = null;
	/**
	 * While a report is being built, the previously drained point, which is the base for the next
	 * point's deltas.
	 */
	public ReportPoint headRP = null;
	/**
	 * True when the next accepted fix must open a new segment, written as an "S;" entry.
	 */
	public boolean xulie_end = true;
	String mStrKey = "YOUR_CENMAP_KEY";
	public static SharedPreferences sharedPreferences;

	/**
	 * Cleared when the map SDK reports a permission failure.
	 */
	boolean m_bKeyRight = true;

	@Override
	public void onCreate() {
		Log.v("zc", "---------app onCreate---------");

		// Set first so static code such as MyGeneralListener can reach the application context.
		mTrafficeyeApp = this;
		mNetworkStateReceiver = new NetworkStateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		this.registerReceiver(mNetworkStateReceiver, filter);

		// The device id, or ANDROID_ID; may still be null. The push polling checks for this.
		GetXMLByHTTP.pid = getImeiCode();
		// For example, Android 9 gives "A_9,a_3.0.4".
		GetXMLByHTTP.clientInfo = getOptVer() + "," + "a_3.0.4";
		Log.v("zc", "clientInfo is " + GetXMLByHTTP.clientInfo);
		isCreateCallResume = false;

		// The Baidu client is set to deliver a fix every 1000 ms with GPS on, no cached fixes, and
		// gcj02 coordinates; these feed lon02frombaidu and lat02frombaidu.
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setAddrType("all");
		option.setScanSpan(1000);
		option.disableCache(true);// 禁用缓存定位
		option.setCoorType("gcj02");
		option.setPriority(1);
		mLocationClient.setLocOption(option);
		// start only obtains the LocationManager; GPS fixes begin to arrive only when
		// startUploadLocation is called.
		start(this);
		resume();
		super.onCreate();
		// Must come before any GPS fix or push poll, because both read the static
		// sharedPreferences.
		getPreference();
		// The first poll runs after 3 s; the runnable then re-posts itself.
		mHandler.postDelayed(uploadPushStting, 3000);

	}

	public void resume() {

	}

	/**
	 * Does nothing unless start has set locationMgr. A minimum distance of 0 means a fix arrives
	 * about every second even when stationary.
	 */
	public void startUploadLocation() {
		if (locationMgr != null) {
			Log.v("testupdata", "添加监听");
			locationMgr.addGpsStatusListener(gpsListener);
			locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					1000, 0, locationListener);
			Log.v("zc", "开启上报轨迹-------------------------");
		}
	}

	public void pause() {

		// Removes exactly the two listeners that startUploadLocation added.
		if (locationMgr != null) {
			locationMgr.removeGpsStatusListener(gpsListener);
			locationMgr.removeUpdates(locationListener);
		}
	}

	public void start(Context context) {
		locationMgr = ((LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE));
		Log.v("testupdata", "初始化locationMgr=" + locationMgr);
	}

	public void stop() {
		// Undoes the receiver registration from onCreate; a failure in destroy is only printed.
		unregisterReceiver(this.mNetworkStateReceiver);
		Log.v("zc", "stop location listener");
		mBMapMan.stop();
		try {
			this.mBMapMan.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTerminate() {
		if (mBMapMan != null) {
			mBMapMan.destroy();
			// Nulling the field makes a second call skip the destroy.
			mBMapMan = null;
		}
		super.onTerminate();

	}

	/**
	 * Receives callbacks from the map SDK; a nonzero code means failure, and each failure shows a
	 * long toast.
	 */
	static class MyGeneralListener implements ICNGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {

			if (iError != 0)
				Toast.makeText(
						mTrafficeyeApp.getApplicationContext(),
						"您的网络出错啦！", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError != 0) {
				Toast.makeText(
						mTrafficeyeApp.getApplicationContext(),
						"请在CenMapApiDemoApp.java文件输入正确的授权Key！", Toast.LENGTH_LONG).show();
				// Records the failed key check on the shared application instance.
				mTrafficeyeApp.m_bKeyRight = false;
			}
		}
	}

	/**
	 * 声明 GPS状态常量
	 */
	public class GPS_STATE {
		/**
		 * GPS_未连接状态
		 */
		public static final int GPS_STATUS_DISCONNECT = 0;
		/**
		 * GPS_已连接状态
		 */
		public static final int GPS_STATUS_CONNECT = 1;
		/**
		 * GPS_的实时定位状态
		 */
		public static final int GPS_STATUS_POS = 2;
	}

	private LocationListener locationListener = new LocationListener() {
		long nPreTick = 0;

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				// Only GPS-provider fixes are used; fixes from any other provider are ignored.
				if (location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
					TrafficeyeOlApp.bearing = (int) location.getBearing();

					float accuracy = location.getAccuracy();
					int acc = 0;
					// Fixes of 200 m accuracy or worse are dropped entirely. The rest are banded
					// from 5 (within 50 m) down to 1, so an accuracy of 65 m becomes 4 and 170 m
					// becomes 1.
					if (accuracy < 200) {
						if (accuracy <= 50) {
							acc = 5;
						} else if (accuracy > 50 && accuracy <= 80) {
							acc = 4;
						} else if (accuracy > 80 && accuracy <= 120) {
							acc = 3;
						} else if (accuracy > 120 && accuracy <= 160) {
							acc = 2;
						} else if (accuracy > 160 && accuracy < 200) {
							acc = 1;
						}

						// Formats the fix time as year-month-day-hour-minute-second with two-digit
						// fields and a leading space. Calendar months start at 0, hence the +1.
						long fixTime = location.getTime();// 定位时间
						calendar.setTimeInMillis(fixTime);
						int nYear = calendar.get(Calendar.YEAR);
						int nMonth = calendar.get(Calendar.MONTH) + 1;
						int nDay = calendar.get(Calendar.DAY_OF_MONTH);
						int nHour = calendar.get(Calendar.HOUR_OF_DAY);
						int nMinute = calendar.get(Calendar.MINUTE);
						int nSecond = calendar.get(Calendar.SECOND);
						String dataString = String
								.format(" %d-%02d-%02d-%02d-%02d-%02d", nYear,
										nMonth, nDay, nHour, nMinute, nSecond);
						// All window and spacing checks use the device clock, not the fix time.
						long time = System.currentTimeMillis();
						// Degrees scaled to integers, so 39.9 becomes 39900000.
						int lat = (int) (location.getLatitude() * 1E6);
						int lon = (int) (location.getLongitude() * 1E6);
						int alt = (int) (location.getAltitude());// 获取海拔高度
						int bearing = (int) (location.getBearing());
						int speed = (int) (location.getSpeed());

						// Saves each accepted fix as "lon,lat" in E6 units under locationPoint,
						// committed synchronously.
						SharedPreferences.Editor editor = TrafficeyeOlApp.sharedPreferences
								.edit();
						editor.putString("locationPoint", lon + "," + lat);
						editor.commit();

						Log.v("upload", "上报轨迹监听");
						Log.v("testupdata", "判断是否大于三分钟");
						// The window closes on the first fix at least 180000 ms after it opened.
						// That fix is not queued itself; it only triggers the report.
						if (startTime != 0 && time - startTime >= 180000) {
							Log.v("testupdata",
									"=================大于三分钟");
							int distance = 0;
							String xulie = "";
							// Drains the whole queue, summing each point's distance from its
							// predecessor into the header total.
							while (RepPointQueue.isEmpty() == false) {
								ReportPoint p = RepPointQueue.poll();
								distance += p.getDisFromLastPoint();
								// A start entry is absolute: "S;" followed by date, lon, lat, alt,
								// bearing, speed and accuracy, then -1.
								if (p.isIs_start()) {
									xulie += "S;" + p.getData() + ","
											+ p.getLon() + "," + p.getLat()
											+ "," + p.getAlt() + ","
											+ p.getBearing() + ","
											+ p.getSpeed() + ","
											+ p.getAccuracy() + "," + (-1)
											+ ";";
								} else {
									// A following point stores lon, lat and alt as differences
									// from the previous drained point, while bearing, speed and
									// accuracy stay absolute. For example, a previous lon of
									// 116400000 and a current lon of 116400150 give 150.
									xulie += "0,";
									xulie += p.getLon() - headRP.getLon() + ",";
									xulie += p.getLat() - headRP.getLat() + ",";
									xulie += p.getAlt() - headRP.getAlt() + ",";
									xulie += p.getBearing()
											+ ","
											+ p.getSpeed()
											+ ","
											+ p.getAccuracy() + "," + (-1)
											+ ";";
								}
								// Each delta is taken from the point just before it. This works
								// only because the queue's head is a start point, which sets
								// headRP before the first delta.
								headRP = p;
							}

							// Header shape is "v1,<sys_version>,<uid>,3,10,<distance>;" with the
							// point entries appended directly after it.
							String lastUploadstr = "v1,";
							lastUploadstr += sys_version + ",";
							lastUploadstr += uid + ",";
							lastUploadstr += "3,";
							lastUploadstr += "10,";
							lastUploadstr += distance + ";";
							String ReportString = lastUploadstr + xulie;
							// Closes the window so the next fix opens a new one as a start point.
							startTime = 0;
							xulie_end = true;

							// The upload runs on its own looper thread, so the HTTP call stays off
							// the main thread; the thread quits after it. The reply comes back
							// through mHandler.
							HandlerThread uploadThread = new HandlerThread(
									"my_handler");
							uploadThread.start();
							MyHandle uploadHandler = new MyHandle(uploadThread
									.getLooper());
							Message msg = uploadHandler.obtainMessage();
							Bundle request = new Bundle();
							request.putString("repstr", ReportString);
							msg.setData(request);
							msg.sendToTarget();

							Log.v("upload",
									"上报轨迹=" + ReportString);

							Log.v("testupdata",
									"---------------------------上报--------------------------");
						} else {
							if (xulie_end) {
								ReportPoint rp = new ReportPoint(dataString,
										time, lon, lat, alt, bearing, speed,
										acc, true);
								GeoPoint thisPoint = new GeoPoint(rp.getLat(),
										rp.getLon());
								// An empty queue opens a new window at this time. Otherwise this
								// start belongs to the same window, and its distance spans the gap
								// since the last queued point.
								if (RepPointQueue.isEmpty()) {
									rp.setDisFromLastPoint(0);
									startTime = time;
								} else {
									rp.setDisFromLastPoint(CNCommon
											.calcFastDistance(lastReportPoint,
													thisPoint));
								}
								RepPointQueue.offer(rp);
								lastReportPoint = thisPoint;
								lastTime = time;
								xulie_end = false;
							} else {
								// Fixes less than 9000 ms after the last queued one are dropped
								// without moving lastTime, so at one fix per second roughly every
								// ninth or tenth is kept. Gaps of 9000 to 11000 ms are queued.
								// Because the first test already takes 10001 to 11000, gaps of
								// 11001 to 59999 ms end the segment, and the next fix starts a new
								// one.
								long duringTime = time - lastTime;
								if (duringTime >= 9000 && duringTime <= 11000) {
									ReportPoint rp = new ReportPoint(
											dataString, time, lon, lat, alt,
											bearing, speed, acc, false);
									GeoPoint thisPoint = new GeoPoint(
											rp.getLat(), rp.getLon());
									rp.setDisFromLastPoint(CNCommon
											.calcFastDistance(lastReportPoint,
													thisPoint));
									RepPointQueue.offer(rp);
									lastReportPoint = thisPoint;
									lastTime = time;
								} else if (duringTime > 10000
										&& duringTime < (6 * 10000)) {
									xulie_end = true;
								} else if (duringTime >= (6 * 10000)) {
									// A gap of a minute or more discards the unsent points and
									// closes the window.
									RepPointQueue.clear();
									xulie_end = true;
									startTime = 0;
								}
							}
						}
					}

				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	};

	/**
	 * On satellite-status events, copies the id, signal-to-noise ratio, azimuth and elevation of
	 * up to 12 satellites into local arrays.
	 */
	private GpsStatus.Listener gpsListener = new GpsStatus.Listener() {

		@Override
		public void onGpsStatusChanged(int event) {
			int numSatellite = 0;
			int id[] = new int[12];
			int snr[] = new int[12];
			int azim[] = new int[12];
			int elev[] = new int[12];

			if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				// Passing the previous object lets the platform refill it instead of allocating a
				// new one.
				gpsStatus = locationMgr.getGpsStatus(gpsStatus);
				if (gpsStatus != null) {
					// 卫星状态
					Iterator<GpsSatellite> iter = gpsStatus.getSatellites()
							.iterator();

					if (iter.hasNext() == false) {
						return;
					}
					// 遍历所有卫星
					while (iter.hasNext()) {

						// 卫星对象
						GpsSatellite gs = iter.next();

						// 伪随机数
						id[numSatellite] = gs.getPrn();

						// 信躁比CNR
						snr[numSatellite] = (int) gs.getSnr();
						// Satellites without signal are skipped without advancing the index, so
						// the next satellite overwrites that slot.
						if (snr[numSatellite] <= 0) {
							continue;
						}

						// 方位角
						azim[numSatellite] = (int) gs.getAzimuth();
						elev[numSatellite] = (int) gs.getElevation();
						++numSatellite;
						// Stops after 12 usable satellites so the 12-slot arrays are never
						// overrun.
						if (numSatellite > 11) {
							break;
						}
					}

					// 时间
					calendar.setTimeInMillis(gpsStatus.getTimeToFirstFix());
					int nYear = calendar.get(Calendar.YEAR);
					int nMonth = calendar.get(Calendar.MONTH) + 1;
					int nDay = calendar.get(Calendar.DAY_OF_MONTH);
					int nHour = calendar.get(Calendar.HOUR_OF_DAY);
					int nMinute = calendar.get(Calendar.MINUTE);
					int nSecond = calendar.get(Calendar.SECOND);

				}
			}
		}
	};

	/**
	 * The Looper constructor binds it to a per-report upload thread; the no-argument constructor
	 * binds it to the calling thread's looper.
	 */
	class MyHandle extends Handler {
		public MyHandle() {
			super();
		}

		public MyHandle(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Bundle request = msg.getData();
			GetXMLByHTTP http = new GetXMLByHTTP();
			String repStr = request.getString("repstr");
			// Blocking HTTP post of the report on the upload thread.
			String reportString = http.reportString(repStr);

			if (reportString != null && !"".equals(reportString)) {
				JSONObject replyJson = JSONObject.parseObject(reportString);

				JSONObject userInfo = replyJson.getJSONObject("userInfo");

				// The stored dictionary is replaced only when the reply carries a non-empty
				// userInfo.
				if (userInfo != null && !userInfo.isEmpty()) {
					MeController.userInfoDictionary = userInfo;
				}

				// Code 29 is the case mHandler forwards as a reward update. Nothing is sent when
				// the reply is null or empty.
				Message message = new Message();
				message.what = 29;
				Bundle reply = new Bundle();
				reply.putString("rstr", reportString);
				message.setData(reply);
				mHandler.sendMessage(message);
			}
			// Each upload has its own looper thread: it ends after its one message.
			getLooper().quit();

			Log.v("testlogin",
					"上报轨迹==MeController.getInstance().mid="
							+ MeController.getInstance().mId);
			Log.v("testlogin",
					"上报轨迹MeController.getInstance().getUserId(this)="
							+ MeController.getInstance().getUserId(TrafficeyeOlApp.this));// 用户id
			Log.v("testlogin", "上报轨迹MeController.getInstance().mPoints="
					+ MeController.getInstance().mPoints);
		}
	}

	/**
	 * Resetting returns the reused player to the idle state that setDataSource requires. An
	 * IOException, such as a missing file, is ignored and nothing plays.
	 */
	public void PlayVoice() {
		try {
			mMP.reset();
			mMP.setDataSource(Main.SDCARD_PATH
					+ "/trafficeye_ol/data/connect_effect.mp3");
			mMP.prepare();
			mMP.start();
		} catch (IOException e) {

		}
	}

	/**
	 * One player is created with the application and reused by every PlayVoice call.
	 */
	private MediaPlayer mMP = new MediaPlayer();

	public String getOptVer() {
		return "A_" + android.os.Build.VERSION.RELEASE;
	}

	public String getModel() {
		return android.os.Build.MODEL;
	}

	public String getModelVer() {
		return android.os.Build.BOARD;
	}

	/**
	 * A missing permission raises SecurityException, which is a RuntimeException, so it lands in
	 * the catch, and the ANDROID_ID fallback is then tried.
	 */
	public String getImeiCode() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		String sImei = null;
		try {
			sImei = tm.getDeviceId();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		// Android 10 and later give no device id to this app: the device's ANDROID_ID stands in.
		if (sImei == null)
			sImei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.v("sdk", "pid" + sImei);
		return sImei;
	}

	boolean isCreateCallResume = true;
	/**
	 * Latest Baidu fix in degrees; the push poll converts it to E6 units to choose a city.
	 */
	public static double lon02frombaidu = 0;
	public static double lat02frombaidu = 0;

	/**
	 * Written by doInBackground and read by onPostExecute of the same task.
	 */
	String json;
	public String lastUploadstr;

	public LocationClient mLocationClient = null;
	public BDLocationListener myListener = new MyLocationListener();

	long requestTime = 0;

	/**
	 * One private settings file holds the last location, the push ids and the push flags.
	 */
	public void getPreference() {
		 sharedPreferences = getSharedPreferences(
				"trafficeye_settings", Context.MODE_PRIVATE);
	}

	/**
	 * Polls every 3 s until a push upload is accepted, re-posting the push settings whenever the
	 * stored registration differs from the saved ids.
	 */
	private Runnable uploadPushStting = new Runnable() {

		public void run() {
			String response = sharedPreferences.getString(
					"pushStartResponse", null);
			if (response != null) {
				// Without a device id (getImeiCode returns null when no id can be read), polling
				// stops for good because the re-post below is skipped. A missing "response_params"
				// does the same. A missing stored response keeps polling.
				if ("".equals(GetXMLByHTTP.pid) || GetXMLByHTTP.pid == null) {
					return;
				}
				String savedChannelId = sharedPreferences.getString(
						"push_channleId", null);
				JSONObject res = JSONObject.parseObject(response);
				if (res == null || res.getJSONObject("response_params") == null) {
					return;
				}
				String savedUserId = sharedPreferences.getString(
						"push_userid", null);
				String channelID = res.getJSONObject("response_params")
						.getString("channel_id");
				String userID = res.getJSONObject("response_params")
						.getString("user_id");

				// Re-posts when either saved id is missing or differs from the registration reply.
				if (savedChannelId == null
						|| savedUserId == null
						|| (savedUserId != null && !savedUserId.equals(userID))
						|| (savedChannelId != null && !savedChannelId
								.equals(channelID))) {// 过时，需要重新推送一次
					// GeoPoint takes latitude first, both in E6 units.
					int lon = (int) (lon02frombaidu * 1E6);
					int lat = (int) (lat02frombaidu * 1E6);
					GeoPoint point = new GeoPoint(lat, lon);
					String city = getCityFromLoc(point);
					InformationActivity.city = city;
					// The task's network call runs off the main thread.
					new uploadPushSettingAsyncTask(channelID, userID, city).execute("");
				}
			}
			// Reached whenever the pid and response_params checks pass, so polling continues
			// whether or not an upload was started.
			mHandler.postDelayed(uploadPushStting, 3000);
		}
	};

	/**
	 * Posts push settings in the background, then saves the outcome to preferences on the main
	 * thread.
	 */
	private class uploadPushSettingAsyncTask extends
			AsyncTask<String, Void, Boolean> {
		String channleId;
		String userid;
		String city;

		public uploadPushSettingAsyncTask(String channleId, String userid,
				String city) {
			this.channleId = channleId;
			this.userid = userid;
			this.city = city;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP http = new GetXMLByHTTP();
			// Blocking call; its reply is kept in the shared json field.
			json = http.settingPush(city, channleId, userid);
			return (json != null && !"".equals(json));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				SharedPreferences.Editor share = sharedPreferences.edit();
				
				try {
					JSONObject replyJson = JSONObject.parseObject(json);
					String code = replyJson.getString("code");
					
					
					// With code "-1", isPush becomes true when the reply's isPushd is 0.
					if ("-1".equals(code)) {
						int isPushd = replyJson.getIntValue("isPushd");
						share.putBoolean("isPush", isPushd==0);
						share.putString("push_channleId", channleId);
						share.putString("push_userid", userid);
						share.putString("push_setting_city", replyJson.getString("city"));
					}
					// Any code except "0" saves the ids and removes the pending poll, so polling
					// ends and later comparisons match. With "0" the ids stay unsaved, so the next
					// running poll re-posts.
					if (!"0".equals(code)) {
						share.putString("push_channleId", channleId);
						share.putString("push_userid", userid);
						share.putString("push_setting_city", city);
						mHandler.removeCallbacks(uploadPushStting);
					}
				} catch (Exception e) {

				}

				
				// Commits even if parsing threw; entries put before the exception are still saved.
				share.commit();
			}
		}

	}

	/**
	 * Receives Baidu fixes, stores them in the static fields and forwards them to each open map
	 * screen.
	 */
	public class MyLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			Log.v("zc", "百度定位。。。。。");
			if (null != location) {
				mylatitude = location.getLatitude();
				mylongitude = location.getLongitude();

				GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));

				TrafficeyeOlApp.lon02frombaidu = mylongitude;
				TrafficeyeOlApp.lat02frombaidu = mylatitude;

				// Each screen is checked on its own and skipped when its static instance is null
				// or when both E6 coordinates are 0.
				if (MyMapActivity.mMyMapActivity != null
						&& (point.getLatitudeE6() != 0 || point
								.getLongitudeE6() != 0)) {

					MyMapActivity.mMyMapActivity.locationChanged(location);
				}
				if (TaxiMyMapActivity.mMyMapActivity != null
						&& (point.getLatitudeE6() != 0 || point
								.getLongitudeE6() != 0)) {

					TaxiMyMapActivity.mMyMapActivity.locationChanged(location);
				}
				if (ShareCarActivity.mMyMapActivity != null
						&& (point.getLatitudeE6() != 0 || point
								.getLongitudeE6() != 0)) {

					ShareCarActivity.mMyMapActivity.locationChanged(location);
				}
				if (RouteMapPointActivity.mMyMapActivity != null
						&& (point.getLatitudeE6() != 0 || point
								.getLongitudeE6() != 0)) {

					RouteMapPointActivity.mMyMapActivity
							.locationChanged(location);
				}
				if (RouteMapLineActivity.mMyMapActivity != null
						&& (point.getLatitudeE6() != 0 || point
								.getLongitudeE6() != 0)) {
					RouteMapLineActivity.mMyMapActivity
							.locationChanged(location);
				}

			}
		}

		public void onReceivePoi(BDLocation poiLocation) {

		}
	}
	
	/**
	 * Matches E6 longitude and latitude against fixed boxes with strict bounds. The first matching
	 * box wins and the default is "beijing". For example, lat 39900000 and lon 116400000 fall in
	 * the first box. Where boxes overlap, the earlier one wins: shenzhen is checked before
	 * dongwan.
	 */
	public String getCityFromLoc(GeoPoint point){
		String realCity = "beijing";
		if (point.lon > 115392052 && point.lon < 117499060
				&& point.lat > 39424408 && point.lat < 40975932) {
			realCity = "beijing";
		} else if (point.lon > 120769608 && point.lon < 121975220
				&& point.lat > 30681360 && point.lat < 31935224) {
			realCity = "shanghai";
		} else if (point.lon > 112881978 && point.lon < 113630080
				&& point.lat > 22836884 && point.lat < 23420917) {
			realCity = "guangzhou";
		} else if (point.lon > 113807381 && point.lon < 114379629
				&& point.lat > 22451668 && point.lat < 22753678) {
			realCity = "shenzhen";
		} else if (point.lon > 118315646 && point.lon < 120756790
				&& point.lat > 29115690 && point.lat < 30560901) {
			realCity = "hangzhou";
		} else if (point.lon > 118391486 && point.lon < 119942686
				&& point.lat > 25346446 && point.lat < 26668801) {
			realCity = "fuzhou";
		} else if (point.lon > 113687646 && point.lon < 115125734
				&& point.lat > 29909406 && point.lat < 31438166) {
			realCity = "wuhan";
		} else if (point.lon > 103056868 && point.lon < 104931940
				&& point.lat > 30093738 && point.lat < 31262107) {
			realCity = "chengdu";
		} else if (point.lon > 105250000
				&& point.lon < 110250000 && point.lat > 28083334 && point.lat < 32249999) {
			realCity = "chongqing";
		} else if (point.lon > 119375000 && point.lon < 121000000
				&& point.lat > 35416668 && point.lat < 37166668) {
			realCity = "qingdao";
		} else if (point.lon > 122375000 && point.lon < 123875000
				&& point.lat > 41166667 && point.lat < 43166668) {
			realCity = "shenyang";
		} else if (point.lon > 118250000 && point.lon < 119375000
				&& point.lat > 31166665 && point.lat < 32666667) {
			realCity = "nanjing";
		} else if (point.lon > 120875000 && point.lon < 122250000
				&& point.lat > 29000000 && point.lat < 30666666) {
			realCity = "ningbo";
		} else if (point.lon > 124500000 && point.lon < 127125000
				&& point.lat > 43250000 && point.lat < 45333332) {
			realCity = "changchun";
		} else if (point.lon > 113000000 && point.lon < 113625000
				&& point.lat > 22166666 && point.lat < 22833334) {
			realCity = "zhongshan";
		} else if (point.lon > 113500000 && point.lon < 115500000
				&& point.lat > 37333333 && point.lat < 38749999) {
			realCity = "shijiazhuang";
		} else if (point.lon > 111875000 && point.lon < 114375000
				&& point.lat > 27833334 && point.lat < 28833333) {
			realCity = "changsha";
		} else if (point.lon > 113500000 && point.lon < 114375000
				&& point.lat > 22583333 && point.lat < 23250000) {
			realCity = "dongwan";
		} else if (point.lon > 113000000 && point.lon < 113750000
				&& point.lat > 21833334 && point.lat < 22499999) {
			realCity = "zhuhai";
		}
		return realCity;
	}


	/**
	 * The no-argument Handler binds to the thread that constructs the application, which is the
	 * main thread, so replies from upload threads are handled there.
	 */
	public final Handler mHandler = new Handler() {
		// 其它线程处理控制界面显示
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {// 消息类型
			case 29:// 上报成就更新通知
				Bundle reply = msg.getData();
				String repStr = reply.getString("rstr");
				// Passes the raw server reply on unchanged.
				TransformController.getInstance().reportReward(repStr);
				break;
			}
			super.handleMessage(msg);
		}
	};
}
