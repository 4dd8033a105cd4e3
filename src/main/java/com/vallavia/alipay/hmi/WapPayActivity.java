/*
 * Shows the web payment page for an order inside a WebView. onCreate reads the order id, cost,
 * info and paytype, and paytype picks the base URL built the same way as the in-app route. Links
 * under the same endpoint stay in the view, and other links go to an external viewer. JavaScript
 * dialogs are confirmed at once. The page can call goShopping or goMap on the "wapPay" object, and
 * the handler moves these calls onto the main thread.
 */
package com.vallavia.alipay.hmi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Toast;

import com.vallavia.GetXMLByHTTP;
import com.vallavia.alipay.PartnerConfig;

import rocket.trafficeye.android.hmi.Main;
import rocket.trafficeye.android.hmi.R;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * @description webview
 */
public class WapPayActivity extends Activity {

	String orderid;
	String cost;
	String info; 
	String paytype;
	/**
	 * Created on the main thread with the activity, so posted runnables run there. WebView calls
	 * JavaScript interface methods on a background thread.
	 */
	Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bun = getIntent().getExtras();
		orderid = bun.getString("orderid");
		cost = bun.getString("cost");
		info = bun.getString("info");
		paytype = bun.getString("paytype");
		setContentView(R.layout.alipay_wap_pay_layout);
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webview.getSettings().setDefaultTextEncodingName("utf-8");
		// Only "alipay" and "tenpay" load a page; any other paytype leaves the WebView empty.
		if ("alipay".equals(paytype)) {
			webview.loadUrl(getOrderInfo(PartnerConfig.APIWAP_URL, info));
		} else if ("tenpay".equals(paytype)) {
			webview.loadUrl(getOrderInfo(PartnerConfig.APITenWAP_URL, info));
		}

		ImageButton close = (ImageButton) findViewById(R.id.wap_pay_close);
		close.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.icon_close_pressed);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.icon_close);
					Intent intent = new Intent();
					intent.setClass(WapPayActivity.this, Main.class);
					startActivity(intent);
					break;
				}
				// Returns false, so the touch is not consumed; on up it starts Main without
				// finishing this activity.
				return false;
			}
		});

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the pay host's pages open here with the wapPay bridge; other sites go to the browser.
				if (!url.startsWith(GetXMLByHTTP.endpoints)) {
					try {
						// If no app can open the link, the exception is ignored; returning true
						// still keeps the WebView from loading it.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
					return true;
				}
				// Loading the URL here and returning true keeps same-endpoint pages in this
				// WebView, where the wapPay object is attached.
				view.loadUrl(url);
				return true;
			}
		});

		// Answers every JavaScript dialog with confirm. Alert text is shown as a long toast, while
		// confirm, prompt and before-unload dialogs are accepted without being shown.
		class HarlanWebChromeClient extends WebChromeClient {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				Toast.makeText(WapPayActivity.this.getApplicationContext()
						, message, Toast.LENGTH_LONG).show();
				result.confirm();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					JsResult result) {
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

		webview.setWebChromeClient(new HarlanWebChromeClient());
		// Registered under the name "wapPay"; each method posts to handler so that startActivity
		// runs on the main thread.
		webview.addJavascriptInterface(new Object() {

			public void goShopping() {
				handler.post(new Runnable() {
					public void run() {
						Intent inte = new Intent();
						inte.setClass(WapPayActivity.this,
								ProductListActivity.class);
						startActivity(inte);
					}
				});
			}

			public void goMap() {
				handler.post(new Runnable() {
					public void run() {
						Intent inte = new Intent();
						// Resets the static mCurTab to 0 before Main is started.
						Main.mCurTab = 0;
						inte.setClass(WapPayActivity.this, Main.class);
						startActivity(inte);
					}
				});
			}

		}, "wapPay");
	}

	/**
	 * Same URL construction as ProductOrderActivity.getOrderInfo, but here orderid and cost come
	 * from the intent.
	 */
	String getOrderInfo(String url, String info) {

		String strOrderInfo = GetXMLByHTTP.endpoints + url + "?out_trade_no=" + orderid;
		strOrderInfo += info;
		strOrderInfo += "&total_fee=" + cost;
		Log.v("alipay", "订单信息是：" + strOrderInfo);
		return strOrderInfo;
	}

	@Override
	protected void onResume() {

		// The statistics id depends on paytype, and other paytypes skip the call; onPause always
		// calls StatisticsTool.onPause.
		if ("alipay".equals(paytype)) {
			StatisticsTool.onResume("201104","");
		} else if ("tenpay".equals(paytype)) {
			StatisticsTool.onResume("201105","");
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
	}

}
