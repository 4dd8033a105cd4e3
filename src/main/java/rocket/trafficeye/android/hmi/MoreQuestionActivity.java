/*
 * Shows a questionnaire web page in a WebView, loading either a URL passed in the intent's "url"
 * extra or one built from the signed-in user's profile. onCreate configures the WebView and
 * registers a JavaScript object under the name "question", whose goBack closes the screen with
 * RESULT_OK. It then loads the page. HandlerWebChormClent shows a spinner dialog when each page
 * starts and dismisses it when it finishes. HarlanWebChromeClient turns JavaScript dialogs into a
 * toast or an automatic confirm.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.umeng.analytics.MobclickAgent;

import rocket.trafficeye.android.hmi.controller.MeController;

public class MoreQuestionActivity extends Activity {
	private static final String TAG = "MoreQuestionActivity";
	private WebView webview;
	/**
	 * Stays null when the intent has no extras or no "url" entry, which selects the built profile
	 * URL.
	 */
	String url = null;
	private ProgressDialog mpDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bun = getIntent().getExtras();
		if (bun != null) {
			url = bun.getString("url");
		}

		setContentView(R.layout.traffic_index_layout_new);
		webview = (WebView) findViewById(R.id.index_webview_test);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webview.setHorizontalScrollBarEnabled(false);// 水平不显示
		webview.setHorizontalScrollbarOverlay(false);// 水平不显示
		webview.setVerticalScrollBarEnabled(false); // 垂直不显示
		webview.setVerticalScrollbarOverlay(false); // 垂直不显示
		webview.setWebViewClient(new HandlerWebChormClent());
		webview.setWebChromeClient(new HarlanWebChromeClient());
		// Pages call question.goBack() to end the activity and hand RESULT_OK to the caller.
		webview.addJavascriptInterface(new Object() {
			public void goBack() {
				setResult(RESULT_OK);
				finish();
			}

		}, "question");
		// Starts from GetXMLByHTTP.endpoints, then appends a fixed path and query parameters with
		// no URL encoding.
		StringBuilder sb = new StringBuilder(String.valueOf(GetXMLByHTTP.endpoints));
		sb.append("/api2/v3/answerQualifications_v2?");
		// An empty JSONObject stands in when no profile is loaded, so each getString returns null
		// and StringBuilder appends the text "null".
		JSONObject json = MeController.userInfoDictionary == null ? new JSONObject() : MeController.userInfoDictionary;
		String gerder = "";
		// Gender "M" or "F", in either case, maps to the Chinese words for male and female; any
		// other value sends an empty gender.
		if ("M".equalsIgnoreCase(json.getString("gender"))) {
			gerder = "男";
		} else if ("F".equalsIgnoreCase(json.getString("gender"))) {
			gerder = "女";
		}
		sb.append("uid=").append(MeController.getInstance().getuid());
		sb.append("&pid=").append(GetXMLByHTTP.pid);
		// Latitude and longitude go into one location parameter, separated by a space.
		sb.append("&location=").append(TrafficeyeOlApp.mylatitude).append(" ")
				.append(TrafficeyeOlApp.mylongitude);
		sb.append("&phone=").append(json.getString("mobile"));
		sb.append("&username=").append(json.getString("username"));
		sb.append("&realName=").append(json.getString("realName"));
		sb.append("&gender=").append(gerder);
		sb.append("&version=").append("3.0.4");
		sb.append("&birthday=").append(json.getString("birthdate"));
		sb.append("&type=").append("android");

		Log.v("time", "question-----" + sb.toString());
		// A passed-in URL wins, though the profile URL is still built and logged either way.
		if (url == null) {
			webview.loadUrl(sb.toString());
		} else {
			webview.loadUrl(url);
		}
	}

	class HarlanWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			// Alerts become a long toast and are confirmed at once, so page scripts never wait on
			// a dialog.
			Toast toast = Toast.makeText(getApplicationContext(), message,
					Toast.LENGTH_LONG);
			toast.show();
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

	// 页面加载开始时显示进度框，结束时关闭
	private class HandlerWebChormClent extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			disMissProgressDialog();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Each start creates a new dialog stored in mpDialog, and onPageFinished dismisses
			// whichever dialog mpDialog holds at that moment.
			showProgressDialog("正在努力加载中......");
		}

	}

	public void showProgressDialog(String str) {
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(true);
		mpDialog.setCanceledOnTouchOutside(false);
		mpDialog.setMessage(str);
		mpDialog.show();
	}

	public void disMissProgressDialog() {
		// Covers a finish arriving before any page start has created a dialog.
		if (mpDialog != null) {
			mpDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

}
