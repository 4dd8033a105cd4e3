/*
 * Shows a bundled HTML information page in a WebView and gives it a city and an anchor value
 * through a JavaScript bridge named inforSetting. The city comes from the info_setting_city
 * preference, with beijing as the default; for logged-in users a background request may replace it
 * and store it there, after which the page reloads. onResume reloads the page on every return to
 * the foreground and shows a progress dialog that onPageFinished dismisses. It also logs a
 * statistics event for four known cities. Links tapped in the page go to the system as VIEW
 * intents, and JavaScript alerts appear as toasts, while confirm, prompt and unload dialogs are
 * confirmed without being shown.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.UserSettingBean;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class InformationActivity extends Activity {
	
	private static final String TAG = "InformationActivity";
	/**
	 * Static fallback that setInit uses when citys is empty or null, shared by every instance.
	 */
	public static String city;
	WebView  main;
	String citys;
	RelativeLayout content;
	private ProgressDialog mpDialog;
	String parms;//从上个页面传来的锚点参数，由setInit传给网页
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When logged in, the city comes from the server response in the background, and only if
		// it holds exactly one setting; the page then loads again with it.
		if(MeController.getInstance().mLogined){
			// On this path citys is not set here; onResume sets it before the page is loaded.
			new GetInfoCityAsyncTask().execute("infoCity");
		}else{
			citys = TrafficeyeOlApp.sharedPreferences.getString("info_setting_city", "beijing");
		}
		setContentView(R.layout.traffic_index_layout_new);
		content = (RelativeLayout)findViewById(R.id.traffic_index_content_test);
		main =  (WebView) findViewById(R.id.index_webview_test);
		parms = this.getIntent().getStringExtra("maodian");
		WebSettings setting=main.getSettings();
		setting.setSupportZoom(false);
		// JavaScript is needed both for the page's scripts and for the bridge methods added below.
		setting.setJavaScriptEnabled(true);
		setting.setDomStorageEnabled(true);
		setting.setBuiltInZoomControls(false);
		main.setHorizontalScrollBarEnabled(false);
		main.setHorizontalScrollbarOverlay(false);
		main.setVerticalScrollBarEnabled(false);
		main.setVerticalScrollbarOverlay(false);
		main.setWebViewClient(new InfromationWebClient());
		main.setWebChromeClient( new HarlanWebChromeClient() );
		// Exposed to the page as inforSetting, whose scripts call setting to open the city
		// settings screen, setInit to fetch the start values, and gotoPrePage to close this
		// screen.
		main.addJavascriptInterface(new Object(){
			public void setting(){
				Intent intent = new Intent();
				intent.setClass(InformationActivity.this, InformationCitySettingActivity.class);
				InformationActivity.this.startActivity(intent);
			}
			// Returns "city|anchor", for example "shanghai|abc"; with no maodian extra, parms is
			// null and the string ends in "|null".
			public String setInit(){
				if("".equals(citys) || citys == null){
					if(null == city){
						city = "beijing";
					}
					citys = city;
				}
				String info = citys+"|"+parms;
				Log.v("zc", "info is "+info);
				return info;
			}
			public void gotoPrePage(){
				InformationActivity.this.finish();
			}
		}, "inforSetting");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		// The city comes from this preference, where the server's city is stored when it
		// arrives.
		citys = TrafficeyeOlApp.sharedPreferences.getString("info_setting_city", "beijing");
		// The page loads on every resume, so a city changed on the settings screen shows on
		// return.
		main.loadUrl("file:///android_asset/informationIndex.html");
		showProgressDialog("正在请求数据.....");
		// Only these four city values log an event; any other city logs nothing.
		if("beijing".equals(citys)){
			StatisticsTool.onResume("107101", "北京");
		}else if("shanghai".equals(citys)){
			StatisticsTool.onResume("107101", "上海");
		}else if("guangzhou".equals(citys)){
			StatisticsTool.onResume("107101", "广州");
		}else if("shenzhen".equals(citys)){
			StatisticsTool.onResume("107101", "深圳");
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}
	private class GetInfoCityAsyncTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			GetXMLByHTTP xmlhttp = new GetXMLByHTTP();
			// params[0] is the "infoCity" string passed in onCreate.
			return xmlhttp.getRoads(params[0]);
		}

		@Override
		protected void onPostExecute(String json) {
			// A failed request gives null, and a reply without settings no list.
			JSONObject reply = JSONObject.parseObject(json);
			String settingJson = reply == null ? null : reply.getString("setting");
			List<UserSettingBean> userSettings = JSON.parseObject(settingJson,
					new TypeReference<List<UserSettingBean>>() {
					});
			if(userSettings != null && userSettings.size() ==1){
				citys = userSettings.get(0).getFavroads();
				// Storing it makes later resumes read the server's city from the preference.
				TrafficeyeOlApp.sharedPreferences.edit().putString("info_setting_city", citys).commit();
				// Reloading lets the page call setInit again and pick up the new city.
				main.reload();
			}
		}
	}
	class InfromationWebClient extends WebViewClient{
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(TAG, "shouldOverrideUrlLoading");
			Log.v("index", url);
			// Every link is handed to the system as a VIEW intent; returning true keeps the
			// WebView from loading it.
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setData(Uri.parse(url));
			startActivity(  intent  );
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Dismisses the dialog most recently made by showProgressDialog.
			disMissProgressDialog();
		}
	}
	public void showProgressDialog(String message){
		// Each call makes a new dialog and replaces the reference, so only the latest one can be
		// dismissed through mpDialog.
		mpDialog=new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);		//设置风格为圆形进度条
		mpDialog.setIndeterminate(false);								//设置进度条是否为不明确
		mpDialog.setCancelable(true);									//设置进度条是否可以按退回键取消
		mpDialog.setMessage(message);
		mpDialog.show();
	}
	
	public void disMissProgressDialog() {
		mpDialog.dismiss();
	}
	
	class HarlanWebChromeClient extends WebChromeClient {
	@Override
	public boolean onJsAlert(WebView view, String url, String message,
	final JsResult result) {
		// The alert text is shown as a long toast, then confirmed so the page's script goes on.
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	Log.d(TAG, "弹出了提示框");
	Log.d(TAG, message);
	result.confirm();
	return true;
	}
	
	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
	final JsResult result) {
	Log.d(TAG, "弹出了确认框");
	// Answers yes without showing a dialog.
	result.confirm();
	return true;
	}
	
	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
	String defaultValue, JsPromptResult result) {
	Log.d(TAG, "弹出了输入框");
	// Answers the prompt without showing anything or supplying a typed value.
	result.confirm();
	return true;
	}
	
	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message,
	JsResult result) {
	Log.d(TAG, "弹出了离开确认框");
	// Lets the page unload without asking the user.
	result.confirm();
	return true;
	}
	}
}
