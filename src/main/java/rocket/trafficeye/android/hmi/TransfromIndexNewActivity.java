/*
 * Shows a traffic-index page, loaded from a local HTML asset into a WebView, and feeds it a JSON
 * parameter string built from the user's favourite routes and the screen size in dip.
 * initcityRount builds the route list from one of three sources: the static routeList shared with
 * TransformFavoritesNewActivity, the stored favroads preference, or a server reply that
 * GetTrandfromSettingAsyncTask fetches when the user is logged in and nothing is stored. The
 * result is cached in initparmas and returned to the page through the initTransfrom bridge; it is
 * rebuilt in onResume when the static needReload flag is set. The share bridge saves a screenshot
 * of the layout with a footer image and passes the text and image path to SNSHandler, and a
 * completed share is reported to MeController.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.vallavia.DensityUtil;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.Road;
import com.vallavia.TransformBuffer;
import com.vallavia.UserSettingBean;
import com.vallavia.prase.InitialCityAndRoute;
import com.vallavia.prase.Route;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.CommonUtil;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class TransfromIndexNewActivity extends Activity {

	private static final String TAG = "TransfromIndexNewActivity";

	/**
	 * City name passed in the launch extras. While it is non-empty, initcityRount moves that
	 * city's route to the front, then resets it to "" so later rebuilds keep the stored order.
	 */
	public String citynameFromRefactor = "";
	public String firstRoad = ""; // 首选路况：城市代码,路况id,路况名称（以逗号分隔）
	WebView webView;
	/**
	 * Display size in pixels, captured in onCreate and read by initmethod. These are static, so
	 * the last activity created sets them.
	 */
	public static int nowWidth = 0;
	public static int nowHeight = 0;
	/**
	 * Static map from city code to a timep value for each RouteItem. The shown code only reads it,
	 * and a missing key gives null.
	 */
	static Map<String, String> timep = new HashMap<String, String>();
	private ProgressDialog mpDialog;
	private RelativeLayout mWeiboLayout;

	/**
	 * JSON array text from initcityRount. initmethod inserts it unquoted as the "area" value, so
	 * it must stay valid JSON.
	 */
	String initparmas;
	/**
	 * When true at resume, the parameters are rebuilt and the page reloaded, then the flag is
	 * cleared so this happens once for each setting.
	 */
	public static boolean needReload = false;
	Handler handler = new Handler();
	/**
	 * Share text and saved image path, kept in fields because the share listener's onComplete
	 * reads them after shareMethod's runnable has returned.
	 */
	String des;
	String picPath;
	private IWXAPI iwxapi;
	GetXMLByHTTP gx = new GetXMLByHTTP();
	/**
	 * True only when the server fetch was started. It tells initcityRount that json holds a reply
	 * wrapping a "setting" list rather than a plain road array.
	 */
	boolean isAction = false;
	String json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			citynameFromRefactor = bundle.getString("citynameFromRefactor");
			firstRoad = bundle.getString("firstRoad");
		}
		// 初始化城市和路况
		if (InitialCityAndRoute.cityList == null
				|| InitialCityAndRoute.cityList.size() == 0) {
			InitialCityAndRoute ini = new InitialCityAndRoute();
			ini.praseCityList(TransfromIndexNewActivity.this);
		}
		// 读用户设置的时候，优先从用户设置中读取
		json = TrafficeyeOlApp.sharedPreferences.getString("favroads", null);
		// The fetch runs only for a logged-in user with nothing stored; in every other case the
		// parameters are computed right away from local data.
		if (MeController.getInstance().mLogined
				&& json == null) {
			isAction = true;
			new GetTrandfromSettingAsyncTask().execute("");
		}
		// Computed before the page loads so initmethod can return it as soon as the page asks; while
		// the server's routes are fetched, onPostExecute computes it and reloads the page.
		if (!isAction)
			initparmas = initcityRount();
		
		setContentView(R.layout.traffic_index_layout_new);
		webView = (WebView) findViewById(R.id.index_webview_test);
		mWeiboLayout = (RelativeLayout) findViewById(R.id.traffic_index_content_test);
		WebSettings webSettings = webView.getSettings();
		// JavaScript must be on for the page to call the two bridges registered below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setHorizontalScrollbarOverlay(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setVerticalScrollbarOverlay(false);
		// Pixel metrics are taken once here; initmethod queries the metrics again only for
		// density.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nowWidth = dm.widthPixels;
		nowHeight = dm.heightPixels;
		Log.v(TAG, dm+"");
		webView.setWebChromeClient(new HarlanWebChromeClient());
		webView.setWebViewClient(new HarlanWebViewClient());
		// Methods on this object can be called by the page's JavaScript under the name
		// initTransfrom. WebView runs such calls on its own bridge thread, not the UI thread.
		webView.addJavascriptInterface(new Object() {
			public String initmethod() {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The top bar height is a pixel dimension, converted with DensityUtil.px2dip so it
				// can be subtracted in the same unit as the screen height.
				float top_bar_height = DensityUtil.px2dip(TransfromIndexNewActivity.this, TransfromIndexNewActivity.this.getResources().getDimension(R.dimen.top_bar_height));
				// Example: if the screen height converts to 640 and the top bar to 48, offset is
				// 65 + 48 = 113 and height is (int)(640 − 113) = 527. On a display exactly 800
				// pixels wide the offset becomes 120 + 48 = 168, giving 472.
				float offset = 65 + top_bar_height;
				if (nowWidth==800) {
					offset = 120 + top_bar_height;
				}
				int height = (int)(DensityUtil.px2dip(TransfromIndexNewActivity.this, nowHeight) - offset);
				String URL = "http://mobile.trafficeye.com.cn:8088/GraphicService_trafficeye/v1/getPic/";
	    		// Built by string concatenation. area is inserted raw because initparmas is
	    		// already a JSON array, and density is quoted as a string. If initparmas is still
	    		// null, the text "null" is inserted.
	    		String param = "{"+
	    		"\"area\":"+initparmas+","+
	    		"\"width\":"+DensityUtil.px2dip(TransfromIndexNewActivity.this, nowWidth)+","+
	    		"\"height\":"+height+","+
	    		"\"url\":"+"\""+URL+"\""+","+
	    		"\"density\":"+"\""+dm.density+"\""+"}";
	    		Log.v("zc", "param:"+param);
				return param;
			}
			// Opens TransformFavoritesNewActivity so the user can edit the routes shown on the
			// page.
			public void goFavorite() {
				Log.v("transfrom", "进入分享页面跳转中");
				Intent intent = new Intent();
				intent.setClass(TransfromIndexNewActivity.this,
						TransformFavoritesNewActivity.class);
				startActivity(intent);
			}
			public void gotoPrePage() {
				finish();
			}
		}, "initTransfrom");
		// Exposed to the page as "share". shareMethod receives the page's text and posts all work
		// to the UI thread through handler, because toasts, the drawing cache and the share dialog
		// must not be touched from the bridge thread.
		webView.addJavascriptInterface(new Object() {
			public void shareMethod(final String textStr) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Calendar now = Calendar.getInstance();
						String text = "#路况交通眼#";
						// Calendar.MONTH is zero-based, hence the + 1. Example: on March 5 at
						// 08:07 with textStr "X", the text gets " 03月05日 08:07 X" appended.
						text += String.format(" %02d月%02d日 %02d:%02d %s",
								now.get(Calendar.MONTH) + 1,
								now.get(Calendar.DAY_OF_MONTH),
								now.get(Calendar.HOUR_OF_DAY),
								now.get(Calendar.MINUTE), textStr);
						// Each occurrence of the doubled word is deleted outright, not reduced to
						// a single copy.
						text = text.replace("路况路况", "");
						des = text;
						Toast.makeText(getApplicationContext(), "正在分享，请稍后...",
								Toast.LENGTH_SHORT).show();
						// The listener is set before shareSNS so that this share's callbacks reach
						// it.
						SNSHandler.setShareListener(new PlatformActionListener() {
							@Override
							public void onError(Platform platform, int action,
									Throwable t) {
								Log.v("zc", "分享失败" + t.getMessage());
							}
							@Override
							public void onComplete(Platform platform, int type,
									HashMap<String, Object> res) {
								Log.v("sns", "分享成功" + res.toString());
								// Platform index for MeController: 0 through 4 in the order tested
								// below. An unrecognised platform keeps 0, the same as the first
								// one.
								int no = 0;
								if (platform.getName().equals(SinaWeibo.NAME)) {
									no = 0;
								} else if (platform.getName().equals(
										TencentWeibo.NAME)) {
									no = 1;
								} else if (platform.getName()
										.equals(Wechat.NAME)) {
									no = 2;
								} else if (platform.getName().equals(
										WechatMoments.NAME)) {
									no = 3;
								} else if (platform.getName().equals(QZone.NAME)) {
									no = 4;
								}
								// Uploads the same text and image path that were handed to
								// shareSNS, then shows the reward notice.
								MeController.getInstance().weiboUpdateNew(no, des, picPath);
								MeController.getInstance().startRewardTishi(TransfromIndexNewActivity.this);
							}
							@Override
							public void onCancel(Platform platform, int action) {
								Log.v("zc", "分享取消");
							}
						});
						// Must run before shareSNS so picPath points to a fresh screenshot. If the
						// capture or save fails, picPath keeps its earlier value, which is null
						// before the first success.
						saveimg();
						SNSHandler.shareSNS(TransfromIndexNewActivity.this, des, picPath);
					}
				});
			}
		}, "share");
		// Once loaded, the page pulls its parameters by calling initmethod.
		webView.loadUrl("file:///android_asset/transfromIndex.html");
		Log.v("zc", "加载页面");
		// Dismissed in onPageFinished. The dialog is cancelable, so back also closes it.
		showProgressDialog("加载数据中......");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (needReload) {
			initparmas = initcityRount();
			webView.reload();
			Log.v("zc", "reload");
			needReload = false;
		}
	}

	@Override
	protected void onPause() {
		// Pairs with the StatisticsTool.onResume call that every initcityRount run makes.
		StatisticsTool.onPause();
		super.onPause();
	}
	
	/**
	 * Scales width and height by the same factor with filtering on, and returns a bitmap of the
	 * scaled size.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap,float scale) {
		Matrix matrix = new Matrix();
       	matrix.postScale(scale, scale); //长和宽放大缩小的比例
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix,true);
	}

	/**
	 * Stacks secondBitmap under firstBitmap, scaled to firstBitmap's width with its aspect ratio
	 * kept. Example: first 720×1000, second 360×100 gives scale 2.0 and height 720/360×100 = 200,
	 * so the result is 720×1200 with the second image drawn at y = 1000.
	 */
	private Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap) {  
        int width = firstBitmap.getWidth();  
        int height = (int) ((float)width / secondBitmap.getWidth() * secondBitmap.getHeight());
        float scale = (float)width / secondBitmap.getWidth();
        Log.v("zc", "scale is"+scale);
        Log.v("zc", "secondBitmap.width is" + secondBitmap.getWidth());
        Log.v("zc", "secondBitmap.height is" + secondBitmap.getHeight());
        Bitmap secondBitmap_scale = scaleBitmap(secondBitmap, scale);
        
        Log.v("zc", "width is" + width);
        Bitmap bitmap = Bitmap.createBitmap(width, firstBitmap.getHeight() + height, firstBitmap.getConfig());  
        Canvas canvas = new Canvas(bitmap);  
        canvas.drawBitmap(firstBitmap, new Matrix(), null);  
        canvas.drawBitmap(secondBitmap_scale, 0, firstBitmap.getHeight(), null);  
        return bitmap;  
    }

	/**
	 * Captures mWeiboLayout through its drawing cache, appends the share_footer drawable, and
	 * writes the result to a fixed file name under Main.getIconPath(). Every share therefore
	 * overwrites the same file.
	 */
	public void saveimg() {
		// Records whether the cache was already on so that only a setting changed here is switched
		// back.
		boolean bIsCacheEnabled = mWeiboLayout.isDrawingCacheEnabled();
		if (!bIsCacheEnabled) {
			mWeiboLayout.setDrawingCacheEnabled(true);
		}
		Bitmap screenBmp = mWeiboLayout.getDrawingCache();
		// The drawing cache can be null, for example before layout. Nothing is saved then, and
		// picPath is unchanged.
		if (screenBmp != null) {
			Bitmap footerBmp = BitmapFactory.decodeResource(getResources(), R.drawable.share_footer);
			Bitmap doneBmp = mergeBitmap(screenBmp, footerBmp);
			String share_path = Main.getIconPath();
			
			share_path += "icon_search_black.png";
			try {
				CommonUtil.saveMyBitmap(share_path, doneBmp);
			} catch (IOException e) {

				// A failed write leaves picPath pointing at the previous image, if there was one.
				return;
			}
			if (!bIsCacheEnabled) {
				mWeiboLayout.setDrawingCacheEnabled(false);
			}
			if (screenBmp != null && !screenBmp.isRecycled()) {
				screenBmp.recycle();
			}
			if (footerBmp != null && !footerBmp.isRecycled()) {
				footerBmp.recycle();
			}
			if (doneBmp != null && !doneBmp.isRecycled()) {
				doneBmp.recycle();
			}
			// Set only after a successful write, so shareSNS never receives a path to a
			// half-written file from this run.
			picPath = share_path;
		}
	}

	/**
	 * Builds the JSON array of RouteItem the page draws, and fills prams with "cityCode,routeId;"
	 * pairs for statistics. Sources, in order: the in-memory routeList if it is non-empty,
	 * otherwise json (stored favroads or the server reply), and on any exception four fixed
	 * cities. Removing one index from both items and routeList relies on the two holding the same
	 * routes in the same order.
	 */
	String initcityRount() {

		// Reset on each call so pairs from earlier rebuilds do not pile up in the statistics
		// string.
		prams = new StringBuffer();
		JSONArray items = new JSONArray();
		RouteItem item;
		// routeList entries store the city code in their city field (see item_fav below), which is
		// why the name is looked up with getCityByCode.
		if (TransformFavoritesNewActivity.routeList.size() > 0) {
			Log.v("transfrom", "进入第一个判断：routeList.size()="
					+ TransformFavoritesNewActivity.routeList.size());
			for (int i = 0; i < TransformFavoritesNewActivity.routeList.size(); i++) {
				RouteItem item1 = new RouteItem();
				String roadid = TransformFavoritesNewActivity.routeList.get(i).route_id;
				String city = TransformFavoritesNewActivity.routeList.get(i).city;
				String cityName = InitialCityAndRoute.getCityByCode(city)
						.getCityName();
				// The stored route_id is mapped to a position and back to a Route, so the id and
				// name sent to the page come from the route table, not from routeList.
				int id = TransformBuffer.getRoadPos(roadid);
				Route route = InitialCityAndRoute.getRouteByID(id);
				item1.route_id = route.getImgid();
				item1.route_name = route.getImgname();
				item1.city = cityName;
				item1.city_code = city;
				item1.timep = timep.get(city);
				items.add(item1);
				prams.append(city + "," + route.getImgid() + ";");
			}
		} else {

			// Any exception thrown in this block, such as one from a parse or a lookup, switches
			// to the four fixed routes in the catch block.
			try {
				// The server reply wraps the settings under "setting". Only a list of exactly one
				// entry replaces json and is saved as favroads, so later launches skip the fetch.
				// Otherwise json still holds the whole reply for the parse below.
				if (isAction) {
					JSONObject reply = JSONObject.parseObject(json);
					List<UserSettingBean> list = JSON.parseObject(reply.getString("setting"),
							new TypeReference<List<UserSettingBean>>() {
					});
					if (list.size() == 1) {
						json = list.get(0).getFavroads();
						SharedPreferences.Editor editor = TrafficeyeOlApp.sharedPreferences.edit();
						editor.putString("favroads", json);
						editor.commit();
					}
				}
				Log.v("time", "用户的设置是transform jsonString="+json);
				Log.v("transfrom", "进入第二个判断：从临时文件中获取参数" + json);
				List<Road> routes = JSON.parseObject(json, new TypeReference<List<Road>>() {
				});
				// routeList is replaced before filling so that it matches items entry for entry,
				// which the index removal further down depends on.
				TransformFavoritesNewActivity.routeList = new ArrayList<TransformFavoritesNewActivity.RouteItem>();
				for (Road road : routes) {
					String city = road.getCity();
					String roadid = road.getRoad();
					String cityCode = InitialCityAndRoute.getCityByCode(city)
							.getCityCode();
					String cityName = road.getCity_name();
					String rountName = road.getRoad_name();
					int roadPos = TransformBuffer.getRoadPos(roadid);
					// Roads whose position is not positive, including 0, are left out of items,
					// routeList and prams alike.
					if (roadPos > 0) {
						RouteItem item1 = new RouteItem();
						item1.route_id = roadid;
						item1.route_name = rountName;
						item1.city = cityName;
						item1.timep = timep.get(cityCode);
						item1.city_code = cityCode;
						items.add(item1);
						TransformFavoritesNewActivity.AddRouteItem(roadid,
								item1.route_name, cityCode);
						prams.append(cityCode + "," + roadid + ";");
					}
				}
			} catch (Exception e) {
				// Fallback with four fixed routes. prams gets nothing here, so the statistics call
				// receives "".
				Log.v("transfrom", "进入异常处理" + e.toString());
				item = new RouteItem();
				item.route_id = "0010_103_001";
				item.route_name = "全市路况";
				item.city = "北京";
				item.timep = timep.get("101010100");
				item.city_code = "101010100";
				items.add(item);
				TransformFavoritesNewActivity.AddRouteItem(
						item.route_id, item.route_name,
						"101010100");
				RouteItem item1 = new RouteItem();
				item1.route_id = "0021_103_001";
				item1.route_name = "全市路况";
				item1.city = "上海";
				item1.timep = timep.get("101020100");
				item1.city_code = "101020100";
				items.add(item1);
				TransformFavoritesNewActivity.AddRouteItem(
						item1.route_id, item1.route_name,
						"101020100");
				RouteItem item2 = new RouteItem();
				item2.route_id = "0020_103_001";
				item2.route_name = "全市路况";
				item2.city = "广州";
				item2.timep = timep.get("101280101");
				item2.city_code = "101280101";
				items.add(item2);
				TransformFavoritesNewActivity.AddRouteItem(
						item2.route_id, item2.route_name,
						"101280101");
				RouteItem item3 = new RouteItem();
				item3.route_id = "0755_103_001";
				item3.route_name = "全市路况";
				item3.city = "深圳";
				item3.timep = timep.get("101280601");
				item3.city_code = "101280601";
				items.add(item3);
				TransformFavoritesNewActivity.AddRouteItem(
						item3.route_id, item3.route_name,
						"101280601");
			}
		}
		// Puts the route of the city from the launch extras first, falling back to that city's
		// default route when firstRoad is empty.
		if (!citynameFromRefactor.equals("")) {
			item = new RouteItem();
			if (firstRoad.equals("")) {
				item = defaultDicByCityname(citynameFromRefactor);
			} else {
				// Example: "101010100,0010_103_001,全市路况" splits into a city code, a route id and a
				// name. With any other field count, item keeps null fields.
				String fields[] = firstRoad.split(",");
				if (fields.length == 3) {
					String citycode = fields[0];
					String roadcode = fields[1];
					String roadname = fields[2];
					
					item.route_id = roadcode;
					item.route_name = roadname;
					item.city = citynameFromRefactor;
					item.timep = timep.get(citycode);
					item.city_code = citycode;
				}
			}
			// A route already in the list is removed at the same index from both lists, so it
			// appears only once, at the front.
			int index = isInFavList(item.route_id);
			if (index != -1) {
				TransformFavoritesNewActivity.routeList.remove(index);
				items.remove(index);
			}
			TransformFavoritesNewActivity.RouteItem item_fav = new TransformFavoritesNewActivity.RouteItem();
			// The city code goes into city here, matching what the first branch reads back.
			item_fav.city = item.city_code;
			item_fav.route_id = item.route_id;
			item_fav.route_name = item.route_name;
			TransformFavoritesNewActivity.routeList.add(0, item_fav);
			items.add(0, item);
			citynameFromRefactor = "";
		}

		Log.v(TAG, items.toJSONString());
		Log.v("zc", prams.toString());
		// Drops the trailing ";". Example: "101010100,0010_103_001;" becomes
		// "101010100,0010_103_001".
		if (prams != null && prams.length() > 0) {
			String pairs = prams.toString();
			StatisticsTool.onResume("102101",
					pairs.substring(0, pairs.length() - 1));
		} else {
			StatisticsTool.onResume("102101", "");
		}
		return items.toJSONString();
	}

	/**
	 * Creates a new dialog on each call and replaces the reference, so disMissProgressDialog
	 * reaches only the latest one.
	 */
	public void showProgressDialog(String str) {
		mpDialog = new ProgressDialog(TransfromIndexNewActivity.this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(true);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setMessage(str);
		mpDialog.show();
	}

	class HarlanWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d(TAG, "onPageStarted");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs after every load, including reloads from onResume and onPostExecute.
			disMissProgressDialog();
		};

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			Log.d(TAG, "onLoadResource");
		};
		/**
		 * 网页加载失败
		 * 
		 * @param view
		 * @param errorCode
		 *            错误编码，请查看常量
		 * @param description
		 *            错误描述字符串
		 * @param failingUrl
		 *            出错的url地址
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Shows the error text, stops and clears the view, and goes back when there is history
			// to return to.
			Toast toast = Toast.makeText(getBaseContext(), "Oh no! "
					+ description, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
			toast.show();
			try {
				webView.stopLoading();
			} catch (Exception e) {
			}
			try {
				webView.clearView();
			} catch (Exception e) {
			}

			if (webView.canGoBack()) {
				webView.goBack();
			}
		}
	}

	/**
	 * Replaces the page's dialogs. Alerts become toasts, while confirm, prompt and before-unload
	 * dialogs are confirmed at once with no UI, so the page always sees the positive answer.
	 */
	class HarlanWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			Toast.makeText(TransfromIndexNewActivity.this.getApplicationContext(), message,
					Toast.LENGTH_LONG).show();
			Log.d(TAG, "弹出了提示框");
			Log.d(TAG, message);
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			Log.d(TAG, "弹出了确认框");
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			Log.d(TAG, "弹出了输入框");
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			Log.d(TAG, "弹出了离开确认框");
			result.confirm();
			return true;

		}
	}

	/**
	 * Null check because the dialog may never have been created.
	 */
	public void disMissProgressDialog() {
		if (mpDialog != null) {
			mpDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.removeAllViews();
	}

	/**
	 * Serialised by fastjson into the array sent to the page. The JSON keys come from the getters:
	 * route_id, route_name, city, timep and city_code.
	 */
	public static class RouteItem {
		String route_id;
		String route_name;
		String city;
		String timep;
		String city_code;

		public String getCity_code() {
			return city_code;
		}

		public void setCity_code(String city_code) {
			this.city_code = city_code;
		}

		public String getTimep() {
			return timep;
		}

		public void setTimep(String timep) {
			this.timep = timep;
		}

		public String getRoute_name() {
			return route_name;
		}

		public void setRoute_name(String route_name) {
			this.route_name = route_name;
		}

		public String getRoute_id() {
			return route_id;
		}

		public void setRoute_id(String route_id) {
			this.route_id = route_id;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}
	}

	private View.OnTouchListener itemsOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	/**
	 * Rebuilt on each initcityRount run as "cityCode,routeId;" pairs for statistics.
	 */
	StringBuffer prams;

	/**
	 * Maps a city name to that city's fixed route. An unknown name gets the same values as the
	 * first branch, so the result is never empty.
	 */
	public RouteItem defaultDicByCityname(String name) {
		RouteItem item = new RouteItem();
		if (name.equals("北京")) {
			item.route_id = "0010_103_001";
			item.route_name = "全市路况";
			item.city = "北京";
			item.timep = timep.get("101010100");
			item.city_code = "101010100";
		} else if (name.equals("上海")) {
			item.route_id = "0021_103_001";
			item.route_name = "全市路况";
			item.city = "上海";
			item.timep = timep.get("101020100");
			item.city_code = "101020100";
		} else if (name.equals("广州")) {
			item.route_id = "0020_103_001";
			item.route_name = "全市路况";
			item.city = "广州";
			item.timep = timep.get("101280101");
			item.city_code = "101280101";
		} else if (name.equals("深圳")) {
			item.route_id = "0755_103_001";
			item.route_name = "全市路况";
			item.city = "深圳";
			item.timep = timep.get("101280601");
			item.city_code = "101280601";
		} else if (name.equals("杭州")) {
			item.route_id = "0571_103_001";
			item.route_name = "全市路况";
			item.city = "杭州";
			item.timep = timep.get("101210101");
			item.city_code = "101210101";
		} else if (name.equals("福州")) {
			item.route_id = "0591_103_001";
			item.route_name = "全市路况";
			item.city = "福州";
			item.timep = timep.get("101230101");
			item.city_code = "101230101";
		} else if (name.equals("武汉")) {
			item.route_id = "0027_103_001";
			item.route_name = "全市路况";
			item.city = "武汉";
			item.timep = timep.get("101200101");
			item.city_code = "101200101";
		} else if (name.equals("成都")) {
			item.route_id = "0028_103_001";
			item.route_name = "全市路况";
			item.city = "成都";
			item.timep = timep.get("101270101");
			item.city_code = "101270101";
		} else if (name.equals("重庆")) {
			item.route_id = "0023_103_001";
			item.route_name = "全市路况";
			item.city = "重庆";
			item.timep = timep.get("101040100");
			item.city_code = "101040100";
		} else if (name.equals("青岛")) {
			item.route_id = "0532_103_001";
			item.route_name = "全市路况";
			item.city = "青岛";
			item.timep = timep.get("101120201");
			item.city_code = "101120201";
		} else if (name.equals("沈阳")) {
			item.route_id = "0024_103_001";
			item.route_name = "全市路况";
			item.city = "沈阳";
			item.timep = timep.get("101070101");
			item.city_code = "101070101";
		} else if (name.equals("南京")) {
			item.route_id = "0025_103_001";
			item.route_name = "全市路况";
			item.city = "南京";
			item.timep = timep.get("101190101");
			item.city_code = "101190101";
		} else if (name.equals("宁波")) {
			item.route_id = "0574_103_001";
			item.route_name = "全市路况";
			item.city = "宁波";
			item.timep = timep.get("101210401");
			item.city_code = "101210401";
		} else if (name.equals("长春")) {
			item.route_id = "0431_103_001";
			item.route_name = "全市路况";
			item.city = "长春";
			item.timep = timep.get("101060101");
			item.city_code = "101060101";
		} else if (name.equals("中山")) {
			item.route_id = "0760_103_001";
			item.route_name = "全市路况";
			item.city = "中山";
			item.timep = timep.get("101281701");
			item.city_code = "101281701";
		} else if (name.equals("石家庄")) {
			item.route_id = "0311_103_001";
			item.route_name = "全市路况";
			item.city = "石家庄";
			item.timep = timep.get("101090101");
			item.city_code = "101090101";
		} else if (name.equals("长沙")) {
			item.route_id = "0731_103_001";
			item.route_name = "全市路况";
			item.city = "长沙";
			item.timep = timep.get("101250101");
			item.city_code = "101250101";
		} else if (name.equals("东莞")) {
			item.route_id = "0769_103_001";
			item.route_name = "全市路况";
			item.city = "东莞";
			item.timep = timep.get("101281601");
			item.city_code = "101281601";
		} else if (name.equals("珠海")) {
			item.route_id = "0756_103_001";
			item.route_name = "全市路况";
			item.city = "珠海";
			item.timep = timep.get("101280701");
			item.city_code = "101280701";
		} else if (name.equals("佛山")) {
			item.route_id = "0757_103_001";
			item.route_name = "全市路况";
			item.city = "佛山";
			item.timep = timep.get("101280800");
			item.city_code = "101280800";
		} else if (name.equals("天津")) {
			item.route_id = "0022_103_001";
			item.route_name = "全市路况";
			item.city = "天津";
			item.timep = timep.get("101030100");
			item.city_code = "101030100";
		} else if (name.equals("无锡")) {
			item.route_id = "0510_103_001";
			item.route_name = "全市路况";
			item.city = "无锡";
			item.timep = timep.get("101190201");
			item.city_code = "101190201";
		} else if (name.equals("苏州")) {
			item.route_id = "0512_103_001";
			item.route_name = "全市路况";
			item.city = "苏州";
			item.timep = timep.get("101190401");
			item.city_code = "101190401";
		} else if (name.equals("温州")) {
			item.route_id = "0577_103_001";
			item.route_name = "全市路况";
			item.city = "温州";
			item.timep = timep.get("101210701");
			item.city_code = "101210701";
		} else if (name.equals("金华")) {
			item.route_id = "0579_103_001";
			item.route_name = "全市路况";
			item.city = "金华";
			item.timep = timep.get("101210901");
			item.city_code = "101210901";
		} else if (name.equals("厦门")) {
			item.route_id = "0592_103_001";
			item.route_name = "全市路况";
			item.city = "厦门";
			item.timep = timep.get("101230201");
			item.city_code = "101230201";
		} else {
			item.route_id = "0010_103_001";
			item.route_name = "全市路况";
			item.city = "北京";
			item.timep = timep.get("101010100");
			item.city_code = "101010100";
		}
		return item;
	}

	/**
	 * Linear search that returns the index of the first routeList entry whose route_id equals
	 * roadid, or -1 when none matches or the list is empty. roadid must not be null.
	 */
	public int isInFavList(String roadid) {

		int i = 0;
		while (i < TransformFavoritesNewActivity.routeList.size()) {
			if (roadid
					.equals(TransformFavoritesNewActivity.routeList.get(i).route_id)) {
				break;
			}
			i++;
		}
		if (i >= TransformFavoritesNewActivity.routeList.size()) {
			i = -1;
		}
		return i;
	}

	/**
	 * Fetches the user's route settings in the background. onPostExecute runs on the UI thread,
	 * updates json only for a non-empty reply, then rebuilds the page parameters and reloads.
	 */
	private class GetTrandfromSettingAsyncTask extends
			AsyncTask<String, Void, Boolean> {
		/**
		 * Raw reply, written on the worker thread and read in onPostExecute.
		 */
		String jsonStr;

		@Override
		protected Boolean doInBackground(String... params) {
			// The network call runs on the background thread. Success means a non-null, non-empty
			// reply.
			GetXMLByHTTP gx = new GetXMLByHTTP();
			jsonStr = gx.getRoads("transform");
			return jsonStr != null && !"".equals(jsonStr);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				json = jsonStr;
			}
			// Runs even when the fetch failed, so the page always reloads with whatever
			// initcityRount builds from the current json.
			initparmas = initcityRount();
			webView.reload();
		}
	}

}
