/*
 * Shows a traffic index page from the app's local assets inside a WebView, and gives the page
 * three JavaScript bridges: sharing, opening favorites, and fetching startup parameters. onCreate
 * reads an optional city name, configures the WebView, and calls setData. setData moves that city
 * to the front of the comma-separated favorites kept in shared preferences, before index.html
 * loads. A share request builds a caption and, one second later on the main thread, saves a
 * screenshot with a footer and passes both to SNSHandler; success is reported to MeController.
 * onResume reloads the favorites and the page when the static needReload flag is set.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.vallavia.DensityUtil;
import com.vallavia.GetXMLByHTTP;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.CommonUtil;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class TrafficIndexNewActivity extends Activity {
	private static final String TAG = "WebviewActivity";
	/**
	 * Screen size in pixels, recorded in onCreate and read by indexIntMethod; being static, it is
	 * shared by every instance.
	 */
	public static int nowWidth = 0;
	public static int nowHeight = 0;
	/**
	 * Checked in onResume, which re-reads the favorites, reloads the page and clears the flag;
	 * nothing in this class sets it to true.
	 */
	public static boolean needReload = false;
	Button btn;
	/**
	 * Share caption, written by shareMethod and read later by the delayed runnable and by the
	 * onComplete callback.
	 */
	String des;

	private IWXAPI iwxapi;
	private RelativeLayout mWeiboLayout;

	/**
	 * Path of the last saved share image; set only when saveimg writes the file, so it stays null
	 * until the first successful save.
	 */
	String picPath;
	WebView webView;
	/**
	 * Created on the activity's main thread, so the runnables posted to it from the JavaScript
	 * bridge run on the UI thread rather than the WebView's bridge thread.
	 */
	Handler handler = new Handler();

	/**
	 * Comma-separated favorites in which each entry is a dash-separated city record; it is sent to
	 * the page through indexInt and to the statistics call in onResume.
	 */
	String settingArea = "";
	// 收藏城市列表
	ArrayList<String> indexSel = null;
	/**
	 * City from the launching intent; setData empties it once it has been saved as the top
	 * favorite.
	 */
	public String cityname = "";
	private ProgressDialog mpDialog;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate onCreate onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.traffic_index_layout_new);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			cityname = bundle.getString("cityname");
		}
		webView = (WebView) findViewById(R.id.index_webview_test);
		mWeiboLayout = (RelativeLayout) findViewById(R.id.traffic_index_content_test);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setBuiltInZoomControls(false);

		// 启用本地写入系统，WEB存储功能才能起作用
		webView.getSettings().setDomStorageEnabled(true);

		webView.setHorizontalScrollBarEnabled(false);// 水平不显示
		webView.setHorizontalScrollbarOverlay(false); // 水平覆盖

		webView.setVerticalScrollBarEnabled(false);// 垂直不显示
		webView.setVerticalScrollbarOverlay(false);// 垂直覆盖

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		nowWidth = dm.widthPixels;
		nowHeight = dm.heightPixels;

		Log.v(TAG, "dm=" + dm.toString());

		// Must run before the page loads, because indexIntMethod reads settingArea when the page
		// asks for its parameters.
		this.setData();
		// Answers every page dialog at once so page scripts never block waiting for a user reply.
		class HarlanWebChromeClient extends WebChromeClient {

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				// Alerts appear only as a long Toast; the page itself shows no dialog.
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_LONG).show();

				Log.d(TAG, "弹出了提示框");

				// 若不调用confirm函数的话，则网页上的JS代码会一直处于等待状态
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {

				Log.d(TAG, "弹出了确认框");

				// Confirm dialogs are accepted without asking the user.
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				Log.d(TAG, "弹出了输入框");

				// Prompts are confirmed without showing any input field.
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsBeforeUnload(WebView view, String url,
					String message, JsResult result) {

				Log.d(TAG, "弹出了离开确认框");

				// Leave-page prompts are accepted, so navigation away is never held up.
				result.confirm();
				return true;
			}
		}

		webView.setWebChromeClient(new HarlanWebChromeClient());

		class HarlanWebViewClient extends WebViewClient {

			@Override
			// shouldOverrideUrlLoading方法用来拦截url
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading");
				if (url.indexOf("www") > -1) {
					Log.v("index", url);
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					intent.setData(Uri.parse(url));
					// 用系统自带浏览器打开外部链接
					intent.setClassName("com.android.browser",
							"com.android.browser.BrowserActivity");
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// no stock browser: the link opens in any app that views it
						startActivity(intent.setComponent(null));
					}
				} else {
					view.loadUrl(url);
				}

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Log.d(TAG, "onPageStarted");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the spinner that onCreate shows; this also fires for every later page
				// finish, including reloads.
				super.onPageFinished(view, url);
				// 去除等待图标
				disMissProgressDialog();
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				Log.d(TAG, "onLoadResource");
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		webView.setWebViewClient(new HarlanWebViewClient());

		/******************************************************************************************************************/
		// 为了js调用Android 原生的分享功能，在此添加方法，方便在javascript的代码中调用
		webView.addJavascriptInterface(new Object() {
			public void shareMethod(String textStr) { // 必须为public方法
				Log.d(TAG, "js调用了Android方法");
				Log.d(TAG, "textStr=" + textStr);

				// Example: textStr "北京" at 08:07 on 5 March gives "#路况交通眼# 03月05日 08:07 北京交通指数";
				// the replace then rewrites any "路况路况" that textStr brought in.
				Calendar now = Calendar.getInstance();
				String text = "#路况交通眼#";

				text+=String.format(" %02d月%02d日 %02d:%02d %s交通指数",now.get(Calendar.MONTH)+1,now.get(Calendar.DAY_OF_MONTH),
						now.get(Calendar.HOUR_OF_DAY),now.get(Calendar.MINUTE),textStr);
				text = text.replace("路况路况","交通指数");

				// Kept in a field so the delayed runnable and the success callback both see the
				// caption.
				des =  text;

				// One second later on the main thread, the Toast, the drawing-cache capture and
				// the share all run there.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						System.out.println("调用了分享方法");
						Toast.makeText(
								getApplicationContext(),
								"正在分享，请稍后...", Toast.LENGTH_SHORT)
								.show();

						// 分享回调方法
						SNSHandler.setShareListener(new PlatformActionListener() {
							@Override
							public void onError(Platform platform, int action,
									Throwable t) {
								Log.v("zc", "分享失败");
							}

							@Override
							public void onComplete(Platform platform, int action,
									HashMap<String, Object> res) {
								Log.v("sns", "分享成功" + res.toString());
								// Platform codes for weiboUpdateNew are 0 Sina Weibo, 1 Tencent
								// Weibo, 2 WeChat, 3 WeChat Moments and 4 QZone; any other
								// platform name keeps 0.
								int no = 0;
								if (platform.getName().equals(SinaWeibo.NAME)) {
									no = 0;
								} else if (platform.getName().equals(
										TencentWeibo.NAME)) {
									no = 1;
								} else if (platform.getName().equals(Wechat.NAME)) {
									no = 2;
								} else if (platform.getName().equals(
										WechatMoments.NAME)) {// 微信朋友圈
									no = 3;
								} else if (platform.getName().equals(QZone.NAME)) {
									no = 4;
								}
								MeController.getInstance().weiboUpdateNew(no,
										des, picPath);
								// 分享奖励提示框

								MeController.getInstance()
										.startRewardTishi(TrafficIndexNewActivity.this);
							}

							@Override
							public void onCancel(Platform platform, int action) {
								Log.v("zc", "分享取消");
							}
						});
						// Runs before shareSNS so that picPath names the image just taken; if the
						// save fails, picPath keeps its earlier value.
						TrafficIndexNewActivity.this.saveimg();

						SNSHandler.shareSNS(TrafficIndexNewActivity.this, des,
								picPath);
					}
				}, 1000);
			}
		}, "share"); // js通过 share 调用分享方法

		/*****************************************************************************************************************/

		Log.v(TAG, "indexSetMethod befoere");
		// 为了js调用Android 原生的路况收藏功能，在此添加方法，方便在javascript的代码中调用
		webView.addJavascriptInterface(new Object() {
			// Stores "current" = 0 in shared preferences, then opens the favorites screen.
			public void indexSetMethod() { // 必须为public方法
				Log.v(TAG, "indexSetMethod-----");
				SharedPreferences.Editor edt = TrafficeyeOlApp.sharedPreferences
						.edit();
				edt.putInt("current", 0);
				edt.commit();
				Intent intent = new Intent();
				intent.setClass(TrafficIndexNewActivity.this,
						TrafficIndexFavoritesActivity.class);
				startActivity(intent);
			}
			
			// Lets the page close this screen, as a back button would.
			public void gotoPrePage() { // 必须为public方法
				TrafficIndexNewActivity.this.finish();
			}
		}, "indexSet"); // js通过 indexSet 调用收藏设置方法

		Log.v(TAG, "indexSetMethod befoere");
		// 为了js获取页面初始化参数（区域、宽高、服务地址、屏幕密度），在此添加方法
		webView.addJavascriptInterface(new Object() {
			// Builds the page's startup JSON from the favorites, the width and page height
			// converted by px2dip, the server endpoint and the display density. Example: a
			// converted screen height of 533 minus a 48 top bar minus the 65 menu bar gives a
			// height of 420.
			public String indexIntMethod() { // 必须为public方法
                
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				Log.v(TAG, "indexSetMethod-----");
				float top_bar_height = DensityUtil.px2dip(
						TrafficIndexNewActivity.this, getResources()
								.getDimension(R.dimen.top_bar_height));
				float menu_bar_height = 65;
				// 800*480特殊处理
				if (nowWidth == 800) {
					menu_bar_height = 120;
				}

				// The cast to int drops the fraction of the computed page height.
				int pageHeight = (int) (DensityUtil
						.px2dip(TrafficIndexNewActivity.this, nowHeight)
						- top_bar_height - menu_bar_height);
				String initJson = "{\"area\":\"" + settingArea + "\",\"width\":"
						+ DensityUtil.px2dip(TrafficIndexNewActivity.this,
								nowWidth)
						+ ","
						+ "\"height\":"
						+ pageHeight
						+ ",\"url\":\""
						+ GetXMLByHTTP.endpoints
						+ "\","
						+ "\"density\":\""
						+ dm.density + "\"}";
				Log.v(TAG, "indexSetMethod-----" + initJson);
				return initJson;
			}
		}, "indexInt"); // js通过 indexInt 调用查询本地存储的配置的方法
		Log.v(TAG, "indexSetMethod end");

		webView.loadUrl("file:///android_asset/index.html");
		showProgressDialog("加载数据中........");
	}

	/**
	 * Loads the favorites (a single Beijing entry when none is stored), splits them on commas and
	 * trims each entry. If a city was passed in, it moves that city to the front without
	 * duplicating it and saves the joined result back. Example: stored "上海…,北京…" with city 广州
	 * becomes "广州…,上海…,北京…"; with city 上海, the entry is removed from index 0 and re-added there,
	 * so the order is unchanged.
	 */
	public void setData() {
		settingArea = TrafficeyeOlApp.sharedPreferences.getString(
				"indexFavNew2", "北京-110000-市中心-110098-2-市中心");

		String[] indexArr = settingArea.split(",");

		indexSel = new ArrayList<String>();
		for (String entry : indexArr) {
			indexSel.add(entry.trim());
		}
        
		Log.v("zc", "cityname is " + cityname);
		// 实时保存交通指数的推荐城市，并更新收藏
		if (!this.cityname.equals("")) {
			// 加到最前面之前，先看看有没有添加过，若添加过，要先移除
			int index = this.isInFavList(indexStringByCityName(cityname));
			if (index != -1) {
				indexSel.remove(index);
			}
			indexSel.add(0, indexStringByCityName(cityname));

			String stringToSave = indexSel.get(0);
			// Rejoins the list with commas, with no trailing separator.
			for (int i = 1; i < indexSel.size(); i++) {

				stringToSave += ("," + indexSel.get(i));
			}
			// 更新交通指数收藏
			settingArea = stringToSave;
			// 局部保存收藏
			SharedPreferences.Editor edt = TrafficeyeOlApp.sharedPreferences.edit();
			edt.putString("indexFavNew2", stringToSave);
			edt.commit();

			// 保存完后清空城市名
			this.cityname = "";
		}
	}

	@Override
	protected void onResume() {
		// Records the statistics event with the favorites as they stand before any reload.
		StatisticsTool.onResume("103101", settingArea);
		super.onResume();
		if (needReload) {
			this.setData();
			webView.reload();
			Log.v("zc", "reload");
			needReload = false;
		}
	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		// Calls the page's own timerStop function when the screen leaves the foreground.
		webView.loadUrl("javascript:timerStop();");
		super.onPause();
	}

	/**
	 * Scales both axes by the same ratio, with filtering turned on during resampling.
	 */
	private Bitmap scaleBitmap(Bitmap origin, float ratio) {
		int width = origin.getWidth();
		int height = origin.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(ratio, ratio);
		return Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
				true);
	}

	/**
	 * Stacks the second bitmap under the first, scaled to the same width. Example: a first bitmap
	 * 720 wide and a second 360×100 give a scale of 2 and a height of 200, so the result is 720 ×
	 * (first height + 200) in the first bitmap's pixel config.
	 */
	private Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap) {
		int width = firstBitmap.getWidth();
		int height = (int) ((float) width / secondBitmap.getWidth() * secondBitmap
				.getHeight());
		float scale = (float) width / secondBitmap.getWidth();
		Log.v("zc", "scale is" + scale);
		Log.v("zc", "secondBitmap.width is" + secondBitmap.getWidth());
		Log.v("zc", "secondBitmap.height is" + secondBitmap.getHeight());
		secondBitmap = scaleBitmap(secondBitmap, scale);
		Log.v("zc", "width is" + width);
		// 创建一个空的Bitmap(内存区域),宽度等于第一张图片的宽度，高度等于两张图片高度总和
		Bitmap bitmap = Bitmap.createBitmap(width, firstBitmap.getHeight()
				+ height, firstBitmap.getConfig());
		// 将bitmap放至到画布(内存区域)
		Canvas canvas = new Canvas(bitmap);
		// 在 0，0坐标开始画入第一张图
		canvas.drawBitmap(firstBitmap, new Matrix(), null);
		// 在第一张图下方画入缩放后的第二张图
		canvas.drawBitmap(secondBitmap, 0, firstBitmap.getHeight(), null);
		return bitmap;
	}

	/**
	 * Captures the layout that holds the WebView through its drawing cache, turning the cache on
	 * only for this capture, adds the footer image, and writes the result to a file. If the cache
	 * returns null, nothing is saved; if the write throws, the method returns early and picPath is
	 * unchanged.
	 */
	public void saveimg() {
		// 保存截图到本地
		boolean bIsCacheEnabled = mWeiboLayout.isDrawingCacheEnabled();
		if (!bIsCacheEnabled) {
			mWeiboLayout.setDrawingCacheEnabled(true);
		}
		Bitmap screenBmp = mWeiboLayout.getDrawingCache();

		if (screenBmp != null) {
			String share_path = "";
			Bitmap footerBmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.share_footer);
			Bitmap doneBmp = mergeBitmap(screenBmp, footerBmp);

			// The file name is fixed, so each share overwrites the previous image at the same
			// path.
			share_path = Main.getIconPath();
			share_path += "icon_search_black.png";
			try {
				CommonUtil.saveMyBitmap(share_path, doneBmp);
			} catch (IOException e) {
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

			// The merged bitmap can be freed here because the share reads the saved file through
			// picPath.
			if (doneBmp != null && !doneBmp.isRecycled()) {
				doneBmp.recycle();
			}
			picPath = share_path;
		}
	}

	/**
	 * Creates a new dialog on each call; it is cancelable, so the back key can close it before the
	 * page finishes.
	 */
	public void showProgressDialog(String content) {
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(true);
		mpDialog.setMessage(content);
		mpDialog.show();

	}

	/**
	 * The null check covers a call made before showProgressDialog has ever run.
	 */
	public void disMissProgressDialog() {
		if (mpDialog != null) {
			mpDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches the WebView from its layout and drops its child views before destroying it.
		super.onDestroy();
		mWeiboLayout.removeView(webView);
		webView.removeAllViews();
		webView.destroy();
	}

	/**
	 * Maps a city name to its favorites entry using a fixed table; any unknown name, including an
	 * empty one, falls back to the Beijing entry. Some entries have six dash-separated fields and
	 * others five, and isInFavList compares these exact strings.
	 */
	public String indexStringByCityName(String cityname) {
		String returnStr = "北京-110000-市中心-110098-2-市中心";
		if (cityname.equals("北京")) {
			returnStr = "北京-110000-市中心-110098-2-市中心";
		} else if (cityname.equals("上海")) {
			returnStr = "上海-310000-市中心-310098-2";
		} else if (cityname.equals("广州")) {
			returnStr = "广州-440100-市中心-440198-2";
		} else if (cityname.equals("深圳")) {
			returnStr = "深圳-440300-市中心-440398-2-市中心";
		} else if (cityname.equals("天津")) {
			returnStr = "天津-120000-市中心-120098-2";
		} else if (cityname.equals("杭州")) {
			returnStr = "杭州-330100-市中心-330198-2-市中心";
		} else if (cityname.equals("苏州")) {
			returnStr = "苏州-320500-市中心-320598-2";
		} else if (cityname.equals("南京")) {
			returnStr = "南京-320100-市中心-320198-2";
		} else if (cityname.equals("重庆")) {
			returnStr = "重庆-500000-市中心-500098-2";
		} else if (cityname.equals("青岛")) {
			returnStr = "青岛-370200-市中心-370298-2";
		} else if (cityname.equals("宁波")) {
			returnStr = "宁波-330200-市中心-330298-2";
		} else if (cityname.equals("厦门")) {
			returnStr = "厦门-350200-市中心-350298-2";
		} else if (cityname.equals("珠海")) {
			returnStr = "珠海-440400-市中心-440498-2";
		} else if (cityname.equals("中山")) {
			returnStr = "中山-442000-市中心-442098-2";
		} else if (cityname.equals("东莞")) {
			returnStr = "东莞-441900-市中心-441998-2";
		} else if (cityname.equals("无锡")) {
			returnStr = "无锡-320200-市中心-320298-2";
		} else if (cityname.equals("温州")) {
			returnStr = "温州-330300-市中心-330398-2";
		} else if (cityname.equals("金华")) {
			returnStr = "金华-330700-市中心-330798-2";
		} else if (cityname.equals("成都")) {
			returnStr = "成都-510100-市中心-510198-2";
		} else if (cityname.equals("沈阳")) {
			returnStr = "沈阳-210100-市中心-210198-2";
		} else if (cityname.equals("武汉")) {
			returnStr = "武汉-420100-市中心-420198-2";
		} else if (cityname.equals("长春")) {
			returnStr = "长春-220100-市中心-220198-2";
		} else if (cityname.equals("长沙")) {
			returnStr = "长沙-430100-市中心-430198-2";
		} else if (cityname.equals("福州")) {
			returnStr = "福州-350100-市中心-350198-2";
		} else if (cityname.equals("石家庄")) {
			returnStr = "石家庄-130100-市中心-130198-2";
		}

		return returnStr;
	}

	/**
	 * Linear search that returns the first index whose entry equals routeName, or -1 when none
	 * does; the loop stops on a match, leaving i at that index.
	 */
	public int isInFavList(String routeName) {

		int i = 0;
		for (; i < indexSel.size(); i++) {
			if (routeName.equals(indexSel.get(i))) {
				break;
			}
		}
		if (i >= indexSel.size()) {
			i = -1;
		}
		return i;

	}

	/**
	 * Returns true, so every touch on a view using it counts as handled.
	 */
	private View.OnTouchListener itemsOnTouch = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};
	/**
	 * Click handler with an empty body.
	 */
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
}
