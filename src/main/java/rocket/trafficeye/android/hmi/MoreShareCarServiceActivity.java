/*
 * Shows the car-share terms page from a bundled HTML asset in a WebView and closes when the single
 * confirm button is released. While resumed it keeps the screen on and reports visits to the
 * statistics tools.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.umeng.analytics.MobclickAgent;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class MoreShareCarServiceActivity  extends Activity implements View.OnTouchListener
{
	ImageButton ok;
	WebView webview;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_share_car_service_layout);
		ok =(ImageButton)findViewById(R.id.imagebutton_share_car_service);
		ok.setOnTouchListener(this);
		
		webview = (WebView) findViewById(R.id.webview_share_car_service);
		WebSettings webSettings = webview.getSettings();
		// Password and form-data saving are off; JavaScript and zoom are on for the local page.
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webview.loadUrl("file:///android_asset/term_of_service_pinche.html");
	}

	/**
	 * The button shows its pressed drawable on down, then restores it and finishes on up.
	 * Returning true consumes every event, including those for ids outside the switch.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		
		switch (v.getId()) {	
		case R.id.imagebutton_share_car_service:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.refactor_complete_h);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.refactor_complete);
				this.finish();
				break;
			}
			break;
		default:
			break;
		}
		
		return true;
	}
	/**
	 * Records two statistics events on each resume, one before and one after super.onResume. The
	 * keep-screen-on flag is re-added each time and lasts for this window.
	 */
	@Override
	public void onResume() {
		StatisticsTool.onResume("902105", "");
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onResume();
		MobclickAgent.onResume(this);
		StatisticsTool.onResume("902110", "");
	}
	@Override
	public void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}	
}
