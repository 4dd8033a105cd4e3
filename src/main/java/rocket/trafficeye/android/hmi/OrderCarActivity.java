/*
 * Hosts a WebView page for booking cars and, when that page asks, records the device's GPS track
 * and uploads it in segments. The page calls the JSAndroidBridge object to start or stop
 * recording. The location listener turns each fix into a ReportPoint and adds it to a static queue
 * only when it arrives about 10 s after the previous one. A segment is flushed into a text record
 * when it reaches three minutes or when the page stops recording. An AsyncTask then sends that
 * record together with uid and carid.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import vallavia.cenmapsdk.android.CNCommon;
import vallavia.cenmapsdk.android.GeoPoint;

import com.vallavia.GetXMLByHTTP;
import com.vallavia.ReportPoint;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Queue;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * Recording must be started through the page bridge: startUpload registers the listener, and
 * stopUpload or the three-minute check drain RepPointQueue into uploadString.
 */
public class OrderCarActivity extends Activity {
	
	WebView webview;
	LocationManager locationMgr = null;
	/**
	 * 上一个上报点的时间，相邻两点间隔9到11秒才记入队列，否则断开序列
	 */
	public long lastTime = 0;
	/**
	 *对这一段轨迹计时，大于3分钟就结束上报 
	 */
	public long startTime = 0;
	/**
	 * Position of the last queued point, used to work out each new point's distance in
	 * calcFastDistance.
	 */
	public GeoPoint lastReportPoint = null;
	/**
	 * Static, so the queue outlives this Activity instance and is shared by every instance of it;
	 * isUploadData starts recording only while it is empty.
	 */
	public static Queue<ReportPoint> RepPointQueue = new LinkedList<ReportPoint>();//上报队列
	/**
	 * While the queue is being encoded, this holds the point polled just before, so each non-start
	 * point is written as an offset from its predecessor.
	 */
	public ReportPoint headRP = null;//轨迹头部
	/**
	 * True means the next accepted fix opens a new segment, marked is_start and written with
	 * absolute values.
	 */
	public boolean xulie_end = true;
	
	/**
	 * Written just before each UploadOrderCarString runs and read in its background thread, so the
	 * task sends whatever this field holds when it runs.
	 */
	public String uploadString = "";
	public String uid = "";
	public String carid = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ordercar_layout);		
		
		webview = (WebView)findViewById(R.id.webview_ordercar);
		uid = MeController.getInstance().getuid();
		
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);//JavaScript支持
		webSettings.setSupportZoom(false);//不支持缩放
		webSettings.setBuiltInZoomControls(false);//不显示缩放按钮
		webSettings.setDomStorageEnabled(true);//使用localStorage则必须打开
		
		webview.setWebChromeClient(new HarlanWebChromeClient());
		
		webview.setWebViewClient(new HarlanWebViewClient());
		
		// Methods of this anonymous object are what the loaded page can call as JSAndroidBridge.
		webview.addJavascriptInterface(new Object() {
			
			//0:上报轨迹 其他:结束上报
			public void isUploadData(int isUpload,String vehicleId) {
				// carid is stored even when recording is already running, so a later upload
				// carries the latest vehicleId.
				carid = vehicleId;
				if (isUpload == 0) {
					Log.v("zc","开始上报"+carid);
					if(RepPointQueue.isEmpty())
					{
						startUpload();
					}
				}else {
					Log.v("zc","结束上报"+carid);
					stopUpload();
				}
			}

			public void goBack() {
				finish();
			}
	    }, "JSAndroidBridge");

		Log.v("zc","uid  is "+uid);
		webview.loadUrl(GetXMLByHTTP.endpoints+"/vehicleManage/v1/loadPage?uid="+uid);
		
	}
	
	
	class HarlanWebChromeClient extends WebChromeClient {

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// A page alert becomes a long toast and is confirmed at once; returning true stops the
			// WebView from showing its own dialog.
			Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
					.show();
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			// Confirm, prompt and before-unload requests are all answered as accepted with no UI,
			// so the page never waits on the user.
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			result.confirm();
			return true;
		}

	}
	
	/**
	 * Every override only defers to the base class; having a client set makes link loads stay
	 * inside this WebView.
	 */
	class HarlanWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

	}
	
	public void startUpload(){
		locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (locationMgr != null) {
			SharedPreferences sharedPreferences = getSharedPreferences("trafficeye_settings", Context.MODE_PRIVATE);
			boolean isstart = sharedPreferences.getBoolean("isStartUploadLoc", false);
				// Asks for a GPS fix every 1000 ms with no minimum distance; the listener itself
				// thins these fixes to about one every 10 s.
				locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
				Log.v("zc","开启上报轨迹-------------------------");
		}
	}
	
	public void stopUpload(){
		int distance = 0;
		String xulie="";
		if (locationMgr != null) {
			locationMgr.removeUpdates(locationListener);
			locationMgr = null;
		}
		if(!RepPointQueue.isEmpty())
		{
			while(!RepPointQueue.isEmpty())
			{
				// Points come out in insertion order, and the running sum of their stored
				// distances becomes the distance field of the header.
				ReportPoint rp = RepPointQueue.poll();//取出节点
				distance += rp.getDisFromLastPoint();
				if(rp.isIs_start())
				{
					// A start point is written as "S;" followed by its absolute time, lon, lat,
					// alt, bearing, speed and accuracy grade.
					xulie = xulie+"S;"+rp.getData()+","+rp.getLon()+","+rp.getLat()+","+rp.getAlt()+","+rp.getBearing()+","+rp.getSpeed()+","+rp.getAccuracy()+","+"-1"+";";
				}else{
				//上报的序列：第一个是原始点,后面的是相比于上一点的偏移量
				xulie = xulie+"0"+","
											+(rp.getLon()-headRP.getLon())+","
											+(rp.getLat()-headRP.getLat())+","
											+(rp.getAlt()-headRP.getAlt())+","
											+rp.getBearing()+","
											+rp.getSpeed()+","
											+rp.getAccuracy()+","
											+"-1"+";";
				}
				// Must follow the append, because the next point's offsets are measured from this
				// one.
				headRP = rp;
			}
			String head = "v1,";
			head = head +"4,";
			head = head +uid+",";//id
			head = head +"3,";//车/人状态
			head = head +"10,";//轨迹的时间间隔
			head = head +distance+";";//轨迹的移动距离
			// The record is the header "v1,4,uid,3,10,distance;" followed by all the point
			// entries, so its total distance covers every segment flushed together.
			uploadString =   head+xulie;//发送命令
			
			startTime = 0;
			xulie_end = true;
			new UploadOrderCarString().execute("");
			
			TrafficeyeOlApp.mTrafficeyeApp.PlayVoice();
			Toast.makeText(getApplicationContext(), "上报一段轨迹（内部约车）",Toast.LENGTH_SHORT).show();
		}
	}

	private LocationListener locationListener = new LocationListener() {

		long nPreTick = 0;

		@Override
		public void onLocationChanged(Location location) {

			if (location == null) {
				return;
			}
			float accuracy = location.getAccuracy();
			int acc = 0;
			// Fixes with 200 m accuracy or worse are dropped; the rest are graded 5 (≤50 m) down
			// to 1 (160–200 m), e.g. 70 m gives 4.
			if (accuracy >= 200) {
				return;
			} else {
				if (accuracy <= 50)
					acc = 5;
				else if (accuracy > 50 && accuracy <= 80)
					acc = 4;
				else if (accuracy > 80 && accuracy < 120)
					acc = 3;
				else if (accuracy > 120 && accuracy < 160)
					acc = 2;
				else if (accuracy > 160 && accuracy < 200)
					acc = 1;
			}

			long data = location.getTime();

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(data);

			int y = calendar.get(Calendar.YEAR);
			// Calendar months count from 0, so one is added; the string is
			// year-month-day-hour-minute-second with a leading space.
			int m = calendar.get(Calendar.MONTH) + 1;
			int d = calendar.get(Calendar.DATE);
			int h = calendar.get(Calendar.HOUR_OF_DAY);
			int mm = calendar.get(Calendar.MINUTE);
			int s = calendar.get(Calendar.SECOND);

			String gps_data = String.format(" %d-%02d-%02d-%02d-%02d-%02d", y, m, d, h, mm, s);

			// Gap and age checks use the device clock, while the text time comes from the fix.
			long timestamp = System.currentTimeMillis();
			// Degrees are scaled to integer micro-degrees, e.g. 39.9 becomes 39900000, and the
			// fraction beyond that is cut off.
			int lat = (int) (location.getLatitude() * 1e6);
			int lon = (int) (location.getLongitude() * 1e6);
			int alt = (int) (location.getAltitude());
			int bear = (int) (location.getBearing());
			int speed = (int) location.getSpeed();
			
			SharedPreferences.Editor editor= TrafficeyeOlApp.sharedPreferences.edit();
			// Every accepted fix updates the saved "lon,lat", even when no point is queued.
			editor.putString("locationPoint", "" + lon + "," + lat); //保存当前位置经纬度
			editor.commit();
			Log.v("upload","上报轨迹监听");
			
			//-------------------------------------------------------------------//
			//约每隔10秒记录一个轨迹点
			Log.v("testupdata","判断是否大于三分钟");
			// The fix that crosses three minutes flushes the queue but is not queued itself; the
			// next fix opens a new segment because startTime is reset.
			if(startTime != 0 && timestamp-startTime>=3*60*1000)//大于3分钟
			{
				Log.v("testupdata","=================大于三分钟");
				int distance = 0;
				String xulie="";
				//上报列表
				while(!RepPointQueue.isEmpty())
				{
					ReportPoint rp = RepPointQueue.poll();//取出节点
					distance += rp.getDisFromLastPoint();
					if(rp.isIs_start())
					{
						xulie = xulie+"S;"+rp.getData()+","+rp.getLon()+","+rp.getLat()+","+rp.getAlt()+","+rp.getBearing()+","+rp.getSpeed()+","+rp.getAccuracy()+","+"-1"+";";
					}else{
					//上报的序列：第一个是原始点,后面的是相比于上一点的偏移量
					xulie = xulie+"0"+","
												+(rp.getLon()-headRP.getLon())+","
												+(rp.getLat()-headRP.getLat())+","
												+(rp.getAlt()-headRP.getAlt())+","
												+rp.getBearing()+","
												+rp.getSpeed()+","
												+rp.getAccuracy()+","
												+"-1"+";";
					}
					headRP = rp;
				}
				String head = "v1,";
				head = head +"4,";
				head = head +uid+",";//id
				head = head +"3,";//车/人状态
				head = head +"10,";//轨迹的时间间隔
				head = head +distance+";";//轨迹的移动距离
				uploadString =   head+xulie;//发送命令
				
				startTime = 0;
				xulie_end = true;
				new UploadOrderCarString().execute("");
				
				TrafficeyeOlApp.mTrafficeyeApp.PlayVoice();
				Toast.makeText(getApplicationContext(), "上报一段轨迹（内部约车）",Toast.LENGTH_SHORT).show();
			}else{
				if(xulie_end)
				{
					//开启一段新的序列
					ReportPoint rp = new ReportPoint(gps_data, timestamp, lon, lat, alt, bear, speed, acc, true);
					GeoPoint newPoint = new GeoPoint(rp.getLat(), rp.getLon());
					//当前节点和上一节点之间的距离
					if(RepPointQueue.isEmpty())
					{
						// startTime is set only by a point that enters an empty queue, so a
						// segment opened after a break keeps the earlier start time.
						rp.setDisFromLastPoint(0);
						startTime = timestamp;//记录开始时间点
					}
					else
						rp.setDisFromLastPoint(CNCommon.calcFastDistance(lastReportPoint, newPoint));
					RepPointQueue.offer(rp);//加队
					
					lastReportPoint = newPoint;
					lastTime = timestamp;
					xulie_end = false;
				}
				else
				{
					long duringTime = timestamp-lastTime;
					// Examples: a fix 10.5 s after lastTime is queued; one 8 s after is ignored
					// and lastTime stays; one 30 s after ends the segment; one 70 s after discards
					// everything queued.
					if(duringTime>=9*1000 && duringTime<=11*1000)
					{
						ReportPoint rp = new ReportPoint(gps_data, timestamp, lon, lat, alt, bear, speed, acc, false);
						GeoPoint newPoint = new GeoPoint(rp.getLat(), rp.getLon());
						rp.setDisFromLastPoint(CNCommon.calcFastDistance(lastReportPoint, newPoint));
						RepPointQueue.offer(rp);//加队
						lastReportPoint = newPoint;
						lastTime = timestamp;
					}
					//间隔在1分钟内，断开当前序列
					else if(duringTime>10*1000 && duringTime<60*1000)
					{
						// In practice this branch takes gaps above 11 s, since 9 to 11 s is
						// handled above.
						xulie_end = true;
					}//间隔超过1分钟，清空队列
					else if(duringTime>=60*1000)
					{
						RepPointQueue.clear();
						xulie_end = true;
						startTime = 0;
					}
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {}

		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

	};
	
	@Override
	public void onResume() {
		super.onResume();
		// Keeps the screen on while this page is in the foreground.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MobclickAgent.onResume(this);
		StatisticsTool.onResume("902109", "");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// A track still recording when the page goes stops taking fixes.
		if (locationMgr != null) {
			locationMgr.removeUpdates(locationListener);
			locationMgr = null;
		}
		super.onDestroy();
	}

	
	/**
	 * 异步上报轨迹
	 */
	private class UploadOrderCarString extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The result is always true and onPostExecute ignores it, so a failed send looks the
			// same as a successful one.
			GetXMLByHTTP http = new GetXMLByHTTP();
			http.reportString4ordercar(uploadString,uid,carid);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
}
