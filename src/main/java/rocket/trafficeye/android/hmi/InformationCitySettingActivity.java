/*
 * Lets the user choose which of four cities supplies their information feed, and saves that
 * choice. The selection lives in `pushCity`. `onCreate` seeds it from shared preferences and shows
 * the check mark for it. Row clicks change it and move the mark. Releasing the confirm button
 * stores it locally, posts it to the server when logged in, and closes with `RESULT_OK`. Releasing
 * the back button closes the screen without storing anything.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vallavia.GetXMLByHTTP;
import com.umeng.analytics.MobclickAgent;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * 资讯城市设置界面
 *
 */
public class InformationCitySettingActivity extends Activity  implements
		android.view.View.OnTouchListener, View.OnClickListener {

	private ImageButton pushSettingBack;
	private ImageButton pushSettingSet;
	private RelativeLayout city_bj;
	private RelativeLayout city_sz;
	private RelativeLayout city_gz;
	private RelativeLayout city_sh;
	
	private ImageView butn_bj;
	private ImageView butn_sz;
	private ImageView butn_gz;
	private ImageView butn_sh;
	/**
	 * Current selection, one of "beijing", "shanghai", "guangzhou" or "shenzhen"; it is written to
	 * preferences only on confirm release, so leaving by the back button discards any change made
	 * here.
	 */
	String pushCity = "beijing";
	String code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.information_setting_layout);

		pushSettingBack = (ImageButton) findViewById(R.id.info_back);

		butn_bj = (ImageView)findViewById(R.id.info_butn_bj);
		butn_sz = (ImageView)findViewById(R.id.info_butn_sz);
		butn_gz = (ImageView)findViewById(R.id.info_butn_gz);
		butn_sh = (ImageView)findViewById(R.id.info_butn_sh);
		
		city_bj = (RelativeLayout)findViewById(R.id.info_city_bj);
		city_sz = (RelativeLayout)findViewById(R.id.info_city_sz);
		city_gz = (RelativeLayout)findViewById(R.id.info_city_gz);
		city_sh = (RelativeLayout)findViewById(R.id.info_city_sh);
		
		pushSettingSet = (ImageButton) findViewById(R.id.info_set);
		pushSettingSet.setOnTouchListener(this);
		city_bj.setOnClickListener(this);
		city_sz.setOnClickListener(this);
		city_gz.setOnClickListener(this);
		city_sh.setOnClickListener(this);
		pushSettingBack.setOnTouchListener(this);
		// A missing key yields "beijing"; a stored empty string instead falls back to
		// `InformationActivity.city`.
		pushCity = TrafficeyeOlApp.sharedPreferences.getString("info_setting_city", "beijing");
		if("".equals(pushCity) || pushCity == null){
			pushCity = InformationActivity.city;
		}
		// Only the mark matching the selection is made visible; the rest keep their layout
		// visibility, and a value outside the four cities shows no mark.
		if ("beijing".equals(pushCity)) {
			butn_bj.setVisibility(View.VISIBLE);
		}else if("shanghai".equals(pushCity)){
			butn_sh.setVisibility(View.VISIBLE);
		}else if("guangzhou".equals(pushCity)){
			butn_gz.setVisibility(View.VISIBLE);
		}else if("shenzhen".equals(pushCity)){
			butn_sz.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		 MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		// On the first resume this reports the saved city, and on later resumes whatever the user
		// has clicked since.
		StatisticsTool.onResume("107102",pushCity);
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onClick(View v) {
		// Each row shows exactly its own mark and hides the other three, so the visible mark
		// always agrees with `pushCity`; any other view id changes nothing.
		switch (v.getId()) {
		case R.id.info_city_bj:
			butn_bj.setVisibility(View.VISIBLE);
			butn_sz.setVisibility(View.GONE);
			butn_gz.setVisibility(View.GONE);
			butn_sh.setVisibility(View.GONE);
			pushCity = "beijing";
			break;
		case R.id.info_city_sh:
			butn_bj.setVisibility(View.GONE);
			butn_sz.setVisibility(View.GONE);
			butn_gz.setVisibility(View.GONE);
			butn_sh.setVisibility(View.VISIBLE);
			pushCity = "shanghai";
			break;
		case R.id.info_city_gz:
			butn_bj.setVisibility(View.GONE);
			butn_sz.setVisibility(View.GONE);
			butn_gz.setVisibility(View.VISIBLE);
			butn_sh.setVisibility(View.GONE);
			pushCity = "guangzhou";
			break;
		case R.id.info_city_sz:
			butn_bj.setVisibility(View.GONE);
			butn_sz.setVisibility(View.VISIBLE);
			butn_gz.setVisibility(View.GONE);
			butn_sh.setVisibility(View.GONE);
			pushCity = "shenzhen";
			break;
		default:
			break;
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		// Action down shows the pressed drawable and action up restores it before acting; move and
		// other actions are ignored.
		if (v.getId() == R.id.info_back) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.icon_web_back_on);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.icon_web_back);
				finish();
				break;
			}
		} else if (v.getId() == R.id.info_set) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.refactor_complete_h);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.refactor_complete);
				// The server post depends on login, but the local save below happens either way.
				if (MeController.getInstance().mLogined == true) {
					GetXMLByHTTP gx = new GetXMLByHTTP();
					gx.postSetting("infoCity", pushCity);	
				}
				SharedPreferences.Editor share = TrafficeyeOlApp.sharedPreferences.edit();
				share.putString("info_setting_city",pushCity);
				// `commit` writes synchronously, so the value is stored before the screen finishes
				// and the caller sees the result.
				share.commit();
				// Only the confirm path sets a result, so a caller can tell a saved choice from a
				// back press, which leaves the default cancelled result.
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
		}
		// Returning false leaves the event to the view's own handling.
		return false;
	}

}
