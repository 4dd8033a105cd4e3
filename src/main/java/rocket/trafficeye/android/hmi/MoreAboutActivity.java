/*
 * Shows the about page: a back button that closes it, and a web view filled with an HTML heading
 * of the app name and installed version, followed by the about text.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

/**
 * The about page: the app's name, version and what it offers.
 */
public class MoreAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about_layout);
		findViewById(R.id.more_about_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Stays empty if the package lookup fails, so the heading then shows only the name.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		WebView about = (WebView) findViewById(R.id.about_webview);
		// The strings go into the HTML as they are, so markup inside about_info is rendered rather
		// than shown.
		about.loadDataWithBaseURL(null, "<h3>" + getString(R.string.app_name) + " " + version + "</h3><p>"
				+ getString(R.string.about_info) + "</p>", "text/html", "utf-8", null);
	}
}
