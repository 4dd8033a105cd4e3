/*
 * Shows a WebView page loaded from the app's personal assets folder and lets that page drive
 * native navigation through a JavaScript bridge. Each bridge method stores its argument in a field
 * (myCityCode, myPageName or firstRoad) and posts a Runnable to mHandler, which reads that field
 * on the UI thread to update the city label or start another activity. In the other direction,
 * jsCallbackMethod runs JavaScript in the page. When the entry page finishes loading, it gets
 * either the location, city-code list and client info, or the user's avatar and name. The top-bar
 * buttons trigger a refresh or a city-settings round trip that re-sends the city list. The static
 * entryHTML must be set before the activity is created, and needReload asks the next resume to
 * reload the page.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavia.GetXMLByHTTP;

import rocket.trafficeye.android.hmi.controller.MeController;

/**
 * Implements OnTouchListener so the two top-bar buttons share one handler that swaps their pressed
 * and normal backgrounds itself.
 */
public class RefactorTrafficActivity  extends Activity implements View.OnTouchListener{
	
	private RelativeLayout topbar;
	private ImageButton button_setting;
	private ImageButton button_share;
	private TextView label_city;
	private WebView webview;

	/**
	 * Created with the activity on the main thread, so work posted to it runs there; the bridge
	 * methods post through it because WebView calls JavaScript interface methods on a separate
	 * thread, where views must not be touched.
	 */
	public Handler mHandler = new Handler();
	private String myCityCode = "";
	
	/**
	 * Road name received from the page by gotoSigraPage and forwarded as the "firstRoad" extra.
	 */
	String firstRoad;
	/**
	 * Asset file name under personal/ that onCreate loads and onPageFinished compares against; it
	 * must be set and non-null before launch, because onPageFinished calls equals on it.
	 */
	public static String entryHTML;
	/**
	 * onResume clears this after reloading once, so each request causes a single reload.
	 */
	public static boolean needReload = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refactor_traffic_layout);

		topbar = (RelativeLayout) findViewById(R.id.refactor_traffic_topbar);
		button_setting = (ImageButton) findViewById(R.id.refactor_traffic_button_setting);
		button_share = (ImageButton) findViewById(R.id.refactor_traffic_button_share);
		label_city = (TextView) findViewById(R.id.refactor_traffic_label_city);

		webview = (WebView) findViewById(R.id.refactor_webview);
		button_setting.setOnTouchListener(this);
		button_share.setOnTouchListener(this);
		
		// With any selected index other than 0, the top bar is hidden together with the city label
		// and both buttons.
		if (Main.selectedIndex != 0)
		{
			//不要显示topbar
			topbar.setVisibility(View.GONE);
		}

		// JavaScript must be enabled for bridge calls in both directions; zoom and all scroll bars
		// are switched off.
		WebSettings setting = webview.getSettings();
		setting.setSupportZoom(false);
		setting.setJavaScriptEnabled(true);
		setting.setDomStorageEnabled(true);
		setting.setBuiltInZoomControls(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setHorizontalScrollbarOverlay(false);
		webview.setVerticalScrollBarEnabled(false);
		webview.setVerticalScrollbarOverlay(false);
		webview.setWebViewClient(new UserWebClient());
		webview.setWebChromeClient(new HarlanWebChromeClient());
		// Exposed to page scripts as window.JSAndroidBridge; each method only records its argument
		// and hands the UI work to mHandler.
		webview.addJavascriptInterface(new Object()
		{
			/* JS回调接口 */

			public void setCurrentCity(String citycode)
			{
				// Read later by runnableUiSetText; a code missing from cityNameFromCode's table
				// ends up showing 北京 on the label.
				myCityCode = citycode;
				Log.v("zc", "setCurrentCity" + cityNameFromCode(citycode));

				// The new thread only posts to mHandler, so the label update itself always happens
				// on the UI thread.
				new Thread () {
					public void run () {
						mHandler.post(runnableUiSetText);
					}
				}.start();
			}

			// pageName is expected to be one of the keys handled in gotoNativePage; any other name
			// is stored but leads to no navigation.
			public void gotoPage(String pageName) {
				Log.v("zc", pageName);
				myPageName = pageName;
				new Thread () {
					public void run () {
						mHandler.post(runnableUiGotoPage);
					}
				}.start();

			}



			// Unlike the "sigra" key of gotoPage, this path passes the current city label and the
			// road name to the analysis screen.
			public void gotoSigraPage(String firstRoadName){
				firstRoad = firstRoadName;
				Log.v("zc", "gotosigrapage is " + firstRoadName);

				new Thread () {
					public void run () {
						mHandler.post(runnableUiGotoSigraPage);
					}
				}.start();
			}
			
		}, "JSAndroidBridge");
		webview.loadUrl("file:///android_asset/personal/" + RefactorTrafficActivity.entryHTML);
	}

	/**
	 * onResume also follows onCreate, so if needReload is already true at launch, the page load
	 * that just started is reloaded at once.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		Log.v("zc", "refactor resume");
		if (needReload)
		{
			//重新刷新页面
			webview.reload();
			needReload = false;
		}
	}
	
	/**
	 * param must be a complete JavaScript expression; for example "window.callbackRefresh()"
	 * becomes the URL "javascript:window.callbackRefresh();", which runs in the current page.
	 */
	private void jsCallbackMethod(String param) {
		Log.v("zc", "----jsCallbackMethod----" + "param is " + param);
		webview.loadUrl("javascript:" + param + ";");
	}

	// Escapes a value placed inside a single-quoted JS string literal
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added for quotes and line breaks are
		// not doubled again; for example O'Neil becomes O\'Neil.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Written by the bridge's gotoPage and read by runnableUiGotoPage.
	 */
	private String myPageName = "";
	/**
	 * These Runnables are posted to mHandler, so they run on the UI thread and read the fields the
	 * bridge wrote before posting.
	 */
	Runnable runnableUiGotoPage = new Runnable() {
		@Override
		public void run() {
			//update ui here
			gotoNativePage(myPageName);
		}
	};

	Runnable runnableUiSetText = new Runnable() {
		@Override
		public void run() {
			//update ui here
			label_city.setText(cityNameFromCode(myCityCode));
		}
	};
	/**
	 * Reads the label text when it runs, so the extra holds whichever city is shown at that
	 * moment.
	 */
	Runnable runnableUiGotoSigraPage = new Runnable() {
		@Override
		public void run() {

			Intent intent = new Intent();
			intent.setClass(RefactorTrafficActivity.this, TransfromIndexNewActivity.class);
			Bundle bundle = new Bundle(); 
			bundle.putString("citynameFromRefactor", label_city.getText().toString());
			bundle.putString("firstRoad", firstRoad);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	};


	/**
	 * Dispatches on an exact, case-sensitive match; a name that matches no branch does nothing.
	 * Branches that open WebLevel1Activity set its static entryHTML before startActivity, passing
	 * the page name through that field instead of an extra.
	 */
	private void gotoNativePage(String pageName) {

		//map 路面信息
		//sigra 交通分析
		//index 城市指标
		//taxi 出租车
		//community 群组
		//survey 调查
		//bus 公交
		//sharecar 拼车
		//weibo 官方微博
		//news 精彩瞬间
		//personal 个人中心
		//message 消息
		//setting 设置
		//weixin 微信

		if (pageName.equals("map")) {
			// "map" switches a tab of Main.mInstance instead of starting an activity.
			Main.mInstance.showTabIndex(1);
		} else if (pageName.equals("sigra")) {
			Intent intent = new Intent();
			intent.setClass(RefactorTrafficActivity.this,
					TransfromIndexNewActivity.class);
			startActivity(intent);
		} else if (pageName.equals("index")) {
			Intent intent = new Intent();
			intent.setClass(RefactorTrafficActivity.this,
					TrafficIndexNewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("cityname", label_city.getText().toString());
			intent.putExtras(bundle);
			startActivity(intent);
		} else if (pageName.equals("taxi")) {
			Intent intent = new Intent();
			intent.setClass(RefactorTrafficActivity.this, TaxiMyMapActivity.class);
			startActivity(intent);
		} else if (pageName.equals("community")) {
			// community and message check MeController.getInstance().mLogined, while personal
			// checks MeController.isLogin == 1.
			if (MeController.getInstance().mLogined) {
				
				Intent intent = new Intent(this, WebLevel1Activity.class);
				WebLevel1Activity.entryHTML = "com_index.html";
				startActivity(intent);
				
			} else {
				// Not logged in: a toast is shown and the login page opens instead of the
				// community page.
				Toast.makeText(RefactorTrafficActivity.this, "请您登录后再操作！", Toast.LENGTH_LONG).show();

				Intent intent = new Intent(RefactorTrafficActivity.this, WebLevel1Activity.class);
				WebLevel1Activity.entryHTML = "pre_login.html";
				startActivity(intent);
			}
		} else if (pageName.equals("survey")) {
			Intent intent = new Intent();
			intent.setClass(RefactorTrafficActivity.this, MainQuestionActivity.class);
			startActivity(intent);
		} else if (pageName.equals("bus")) {
			Intent intent = new Intent();
			intent.setClass(RefactorTrafficActivity.this, BusQueryActivity.class);
			startActivity(intent);
		} else if (pageName.equals("sharecar")) {
			// 进入我的拼车网页
			Intent intent = new Intent(this, WebLevel1Activity.class);
			WebLevel1Activity.entryHTML = "pcar_index.html";
			startActivity(intent);
		}  else if (pageName.equals("weibo")) {
			Intent intent = new Intent();
			intent.setClass(RefactorTrafficActivity.this, WeiboActivity.class);
			startActivity(intent);
		} else if (pageName.equals("news")) {
			Intent intent = new Intent();
			intent.setClass(RefactorTrafficActivity.this, InformationActivity.class);
			startActivity(intent);
		} else if (pageName.equals("personal")) {
			Intent intent = new Intent(this, WebLevel1Activity.class);
			if (MeController.isLogin == 1) {
				WebLevel1Activity.entryHTML = "pre_info.html";
			} else {
				WebLevel1Activity.entryHTML = "pre_login.html";
			}
			startActivity(intent);
		} else if (pageName.equals("message")) {
			if (MeController.getInstance().mLogined) {
				// 进入我的消息通知网页
				Intent intent = new Intent(this, WebLevel1Activity.class);
				WebLevel1Activity.entryHTML = "com_message.html";
				startActivity(intent);
			} else {
				// For messages, the logged-out fallback opens UserWebviewActivity instead of
				// pre_login.html.
				Toast.makeText(RefactorTrafficActivity.this, "请您登录后再操作！", Toast.LENGTH_LONG).show();

				Intent intent = new Intent(RefactorTrafficActivity.this, UserWebviewActivity.class);
				startActivity(intent);
			}
		} else if (pageName.equals("setting")) {
			Intent intent = new Intent(RefactorTrafficActivity.this, MoreActivity.class);
			startActivity(intent);
		} else if (pageName.equals("weixin")) {
			Intent intent = new Intent(RefactorTrafficActivity.this, QucodeActivity.class);
			startActivity(intent);
		} else if (pageName.equals("trips")) {
			Intent intent = new Intent(this, WebLevel1Activity.class);
			WebLevel1Activity.entryHTML = "trip_collection.html";
			startActivity(intent);
		} 
	}

	/**
	 * Answers confirm, prompt and before-unload dialogs from the page without showing anything:
	 * each result is confirmed, and returning true tells the WebView the dialog was handled.
	 */
	class HarlanWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			result.confirm();
			return true;
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			result.confirm();
			return true;
		}
	}

	class UserWebClient extends WebViewClient {
		@Override
		public void onLoadResource(WebView view, String url) {

			super.onLoadResource(view, url);
		}

		/**
		 * Acts only when the finished URL ends with the configured entryHTML, so later navigation
		 * to other pages inside the WebView sends no init callback.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);

			if (RefactorTrafficActivity.entryHTML.equals("traffic_group.html"))
			{
				if (url.endsWith("traffic_group.html"))
				{
					initTrafficPage();
				}
			}
			else if (RefactorTrafficActivity.entryHTML.equals("traffic_personal.html"))
			{
				if (url.endsWith("traffic_personal.html"))
				{
					String jsparam = "";
					if (MeController.isLogin == 1)
					{
						String userName = MeController.userInfoDictionary.getString("username");
						String head = MeController.userInfoDictionary.getString("avatarUrl");
						// Arguments go avatar first, then name; both are escaped because they sit
						// inside single-quoted literals, and a null value would be concatenated as
						// the text null.
						jsparam = "window.callbackInitMePage('" + escapeJsString(head) + "','" + escapeJsString(userName) + "')";
					}
					else
					{
						// Logged-out users get two empty strings.
						jsparam = "window.callbackInitMePage('','')";
					}
					jsCallbackMethod(jsparam);
				}
			}

		}
	}

	/**
	 * Turns the comma-separated "myCity" preference into an underscore-joined code list and passes
	 * it, with longitude, latitude and client info, to window.callbackInitTrafficPage. Example:
	 * "上海,杭州" becomes "101020100_101210101".
	 */
	public void initTrafficPage()
	{
		String citycodelist = "";
		String myCityList = TrafficeyeOlApp.sharedPreferences.getString("myCity", null);
		// With no saved preference, the list is just 101010100, the code cityCodeFromName returns
		// for 北京; saved names not in its table also map to that code.
		if (myCityList != null)
		{
			String[] cityNames = myCityList.split(",");
			citycodelist = this.cityCodeFromName(cityNames[0]);
			for (int i = 1; i < cityNames.length; i++)
			{
				citycodelist += "_" + this.cityCodeFromName(cityNames[i]);
			}
		}
		else
		{
			citycodelist = "101010100";
		}

		// Each value is wrapped in single quotes, so the page receives four strings in the order
		// longitude, latitude, code list, client info.
		String jsparam = "window.callbackInitTrafficPage(" + "'" + TrafficeyeOlApp.lon02frombaidu + "'" + "," + "'" + TrafficeyeOlApp.lat02frombaidu + "'" + "," + "'" + citycodelist + "'" + "," + "'" + GetXMLByHTTP.clientInfo + "'" + ")";
		jsCallbackMethod(jsparam);
	}

	/**
	 * Returning true consumes every event, so the pressed and normal backgrounds are set here and
	 * each button's action fires on ACTION_UP.
	 */
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		switch (v.getId()) {

		case R.id.refactor_traffic_button_setting:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.refactor_shouy_h);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.refactor_shouy);

				Intent intent = new Intent();
				intent.setClass(RefactorTrafficActivity.this, TrafficCitySettingActivity.class);
				// 765 is the request code that onActivityResult matches.
				startActivityForResult(intent, 765);
				break;
			}
			break;
		case R.id.refactor_traffic_button_share:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.icon_refresh_pressed);
				break;
			// On release, this button asks the page to refresh through window.callbackRefresh
			// instead of sharing.
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.icon_refresh);
				//刷新
				jsCallbackMethod("window.callbackRefresh()");

				break;
			}

		}
		return true;
	}

	/**
	 * Only request 765 with RESULT_OK is handled; if the settings screen returns any other result,
	 * the page is left as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		switch (requestCode) {
		case 765:
			// 从城市设置页面回来

			if (resultCode == RESULT_OK) {

				// After 1000 ms, a new Handler on the main thread re-reads the city list from
				// preferences and sends it to the page again.
				new Handler().postDelayed(new Runnable() {
					public void run() {

						initTrafficPage();

					}
				},1000);
			} 
			break;
		}
	}


	/**
	 * Checks the codes one by one; any unknown code falls back to 北京, and code must be non-null
	 * because equals is called on it.
	 */
	public String cityNameFromCode(String code)
	{
		if (code.equals("101010100"))
			return "北京";				
		if (code.equals("101230101"))
			return "福州";
		if (code.equals("101210101"))
			return "杭州";				
		if (code.equals("101190101"))
			return "南京";
		if (code.equals("101210401"))			
			return "宁波";
		if (code.equals("101120201"))
			return "青岛";						
		if (code.equals("101020100"))
			return "上海";
		if (code.equals("101280601"))	
			return "深圳";			
		if (code.equals("101070101"))
			return "沈阳";					
		if (code.equals("101090101"))
			return "石家庄";
		if (code.equals("101200101"))				
			return "武汉";
		if (code.equals("101060101"))
			return "长春";								
		if (code.equals("101250101"))
			return "长沙";
		if (code.equals("101040100"))				
			return "重庆";
		if (code.equals("101280701"))
			return "珠海";								
		if (code.equals("101280101"))	
			return "广州";
		if (code.equals("101270101"))			
			return "成都";
		if (code.equals("101281701"))				
			return "中山";
		if (code.equals("101281601"))
			return "东莞";								
		if (code.equals("101280800"))
			return "佛山";
		if (code.equals("101210901"))			
			return "金华";
		if (code.equals("101230201"))				
			return "厦门";
		if (code.equals("101190401"))
			return "苏州";								
		if (code.equals("101030100"))
			return "天津";
		if (code.equals("101210701"))				
			return "温州";
		if (code.equals("101190201"))
			return "无锡";				
		return "北京";
	}

	/**
	 * Reverse of cityNameFromCode over the same cities; an unknown name returns the 北京 code, so a
	 * name-to-code-to-name round trip of an unknown value ends at 北京.
	 */
	public String cityCodeFromName(String name)
	{
		if (name.equals("北京"))			
			return "101010100";
		if (name.equals("福州"))
			return "101230101";
		if (name.equals("杭州"))			
			return "101210101";
		if (name.equals("南京"))
			return "101190101";
		if (name.equals("宁波"))		
			return "101210401";
		if (name.equals("青岛"))
			return "101120201";				
		if (name.equals("上海"))
			return "101020100";
		if (name.equals("深圳"))		
			return "101280601";
		if (name.equals("沈阳"))			
			return "101070101";
		if (name.equals("石家庄"))
			return "101090101";
		if (name.equals("武汉"))		
			return "101200101";
		if (name.equals("长春"))
			return "101060101";					
		if (name.equals("长沙"))
			return "101250101";
		if (name.equals("重庆"))		
			return "101040100";
		if (name.equals("珠海"))
			return "101280701";					
		if (name.equals("广州"))
			return "101280101";
		if (name.equals("成都"))			
			return "101270101";
		if (name.equals("中山"))
			return "101281701";			
		if (name.equals("东莞"))
			return "101281601";
		if (name.equals("佛山"))		
			return "101280800";
		if (name.equals("金华"))	
			return "101210901";
		if (name.equals("厦门"))		
			return "101230201";
		if (name.equals("苏州"))
			return "101190401";					
		if (name.equals("天津"))
			return "101030100";
		if (name.equals("温州"))		
			return "101210701";
		if (name.equals("无锡"))
			return "101190201";		
		return "101010100";
	}

}
