/*
 * Shows the terms of service from a bundled HTML asset in a WebView and closes on the confirm
 * button. It reports RESULT_OK to the caller when the static flag asks for it, and keeps the
 * screen on and logs visits while in front.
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

public class MoreTermOfServiceActivity extends Activity  implements View.OnTouchListener
{
	ImageButton ok;
	WebView webview;
	/**
	 * Static, so one value is shared by every instance. When false, the activity finishes without
	 * setting a result, so the caller gets the default RESULT_CANCELED.
	 */
	public static boolean mNeedOpenMain = true;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_term_of_service_layout);
		ok =(ImageButton)findViewById(R.id.more_term_of_service_ok);
		ok.setOnTouchListener(this);
		
		webview = (WebView) findViewById(R.id.webview);
		WebSettings webSettings = webview.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webview.loadUrl("file:///android_asset/term_of_service.html");
	}

	/**
	 * Shows the pressed drawable on down. On up it restores the drawable, sets the result if
	 * needed and then finishes; setResult has to come before finish for the caller to receive it.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		
		switch (v.getId()) {	
		case R.id.more_term_of_service_ok:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.refactor_complete_h);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.refactor_complete);
				if (mNeedOpenMain) {
					setResult(RESULT_OK);
				}				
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
	 * Keeps the screen on while this page is in front and records the visit with both statistics
	 * tools; onPause closes both.
	 */
	@Override
	public void onResume() {
		StatisticsTool.onResume("902105", "");
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}	
}
