/*
 * Loads the static svgURL into a WebView with JavaScript on and a plain WebViewClient, so links
 * open inside the view rather than in a browser. Refresh reloads the page, and any other click
 * closes it.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the highway traffic page at svgURL in a WebView.
 */
public class HighwayActivity extends Activity implements View.OnClickListener {
	/** Set by Main from the online parameter "spring_svg_url". */
	public static String svgURL;

	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highway_layout);
		findViewById(R.id.index_csj_back).setOnClickListener(this);
		findViewById(R.id.index_csj_refresh).setOnClickListener(this);
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		// svgURL is read once here, so changing it later affects only pages opened afterwards.
		webview.loadUrl(svgURL);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.index_csj_refresh) {
			webview.reload();
		} else {
			finish();
		}
	}
}
