/*
 * Settings hub screen: each menu row opens another activity or the Umeng feedback screen. A
 * booking row is shown only to logged-in users in user group 1. Some targets are set up through
 * static fields, such as MoreTermOfServiceActivity.mNeedOpenMain or WebLevel1Activity.entryHTML,
 * which are assigned just before startActivity. onCreate first starts GetCityAsyncTask so the city
 * list gets loaded, then builds the layout. onResume and onPause pair StatisticsTool calls with
 * MobclickAgent reporting in the lifecycle.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vallavia.prase.InitialCityAndRoute;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * The activity is the click listener for every menu row; the back button uses its own touch
 * listener instead.
 */
public class MoreActivity extends Activity implements View.OnClickListener{
	private RelativeLayout mSwitchIndex,mSwitchWeibo,mModifaPersonInfo,mModifaMainInterfacr,mFeedback,mAboutUs,
	mServiceItems,mShareCarServiceItems,mPushSetting,mSwitchInfo,mQuestion,mSNSAuth;
	private LinearLayout mOrdercar;
	private final int RET_CHANGE_CITY = 101;
	private static int mCurCityID = 0;
	public static boolean cityChange = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new GetCityAsyncTask().execute("");
		initLayout();
	}

	@Override
	public void onResume(){
		// StatisticsTool gets this screen's code on resume and a matching onPause when the screen
		// pauses, alongside the MobclickAgent calls.
		StatisticsTool.onResume("902101","");
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause(){
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	ImageButton button_back;
	public void initLayout(){
		// setContentView must come before the findViewById calls below. Otherwise every lookup
		// returns null and the setOnClickListener calls throw.
		setContentView(R.layout.more_layout);
		
		mSwitchIndex = (RelativeLayout)findViewById(R.id.switch_index);
		mSwitchWeibo = (RelativeLayout)findViewById(R.id.switch_weibo);
		mModifaPersonInfo = (RelativeLayout)findViewById(R.id.modify_person_info);
		mFeedback = (RelativeLayout)findViewById(R.id.feedback);
		mAboutUs = (RelativeLayout)findViewById(R.id.about_us);
		mServiceItems = (RelativeLayout)findViewById(R.id.services_items);
		mShareCarServiceItems = (RelativeLayout)findViewById(R.id.sharecar_services_items);
		mPushSetting = (RelativeLayout)findViewById(R.id.push_setting);
		mSwitchInfo = (RelativeLayout)findViewById(R.id.switch_info);
		mQuestion = (RelativeLayout)findViewById(R.id.about_question);
		mSNSAuth = (RelativeLayout)findViewById(R.id.sns_auth_setting);
		mOrdercar = (LinearLayout)findViewById(R.id.order_car);
		
		mModifaPersonInfo.setOnClickListener(this);
		mFeedback.setOnClickListener(this);
		mAboutUs.setOnClickListener(this);
		mServiceItems.setOnClickListener(this);
		mShareCarServiceItems.setOnClickListener(this);
		mSwitchWeibo.setOnClickListener(this);
		mSwitchIndex.setOnClickListener(this);
		mPushSetting.setOnClickListener(this);
		mSwitchInfo.setOnClickListener(this);
		mQuestion.setOnClickListener(this);
		mSNSAuth.setOnClickListener(this);
		mOrdercar.setOnClickListener(this);
		
		//处理back逻辑
		button_back = (ImageButton)findViewById(R.id.button_back);
		
		// Back is handled by touch, not click. ACTION_DOWN shows the pressed icon, and ACTION_UP
		// restores the normal icon and closes the screen. Returning true consumes every event on
		// this button.
		button_back.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					button_back.setImageResource(R.drawable.icon_web_back_on);

					break;
				case MotionEvent.ACTION_MOVE:

					break;
				case MotionEvent.ACTION_UP:
					button_back.setImageResource(R.drawable.icon_web_back);

					finish();
					break;
				default:

					break;
				}
				return true;
			}
		});
		
		// Booking row visibility: isLogin 0 hides the row. isLogin 1 reads userGroup, hiding the
		// row for 0 and showing it for 1. Any other isLogin or userGroup value leaves the
		// visibility the layout declares.
		if(MeController.isLogin == 0){
			mOrdercar.setVisibility(View.GONE);
		}else if(MeController.isLogin == 1){
			int userGroup = MeController.userInfoDictionary.getIntValue("userGroup");
			if(userGroup == 0){
				mOrdercar.setVisibility(View.GONE);
			}else if(userGroup == 1){
				mOrdercar.setVisibility(View.VISIBLE);
			}
		}
		
	}
	
	@Override
	public void onClick(View v){
		switch ( v.getId()) {
		case R.id.switch_index:
			goSetIndexInterface();
			break;
		case R.id.switch_weibo:
			goSetWweiBoInterface();
			break;
		case R.id.switch_info:
			goInfoSettingItems();
			break;
		case R.id.modify_person_info:
			// Users with mLogined set go to the profile web page; everyone else is sent to
			// UserWebviewActivity.
			if(MeController.getInstance().mLogined){
				goPersionMgr();
			}else{
				Intent intent = new Intent(MoreActivity.this,UserWebviewActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.push_setting:
			goPushSettingItems();
			break;
		case R.id.sns_auth_setting:
			snsAuthSetting();
			break;
		case R.id.feedback:
			// Before opening feedback, the tap is reported to StatisticsTool under its own code as
			// a resume followed at once by a pause.
			StatisticsTool.onResume("902104","");
			StatisticsTool.onPause();
			gofeedback();
			break;
		case R.id.services_items:
			goServiceItems();
			break;
		case R.id.sharecar_services_items:
			goShareCarServiceItems();
			break;
		case R.id.about_us:
			goAboutUs();
			break;
		case R.id.order_car:
			Intent intent = new Intent(MoreActivity.this,OrderCarActivity.class);
			startActivity(intent);
			break;
		case R.id.about_question:
			
			goQuestion();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {}

	/**
	 * Clears the static flag before launching, so MoreEntranceSetting shows its back button and
	 * its row taps leave Main.mCurTab alone. The flag stays false until something sets it back.
	 */
	public void goSetMainInterface(){
		MoreEntranceSetting.mNeedOpenMainActivityGroup = false;
		Intent intent=new Intent();
		intent.setClass(MoreActivity.this, MoreEntranceSetting.class);
		startActivity(intent);
	}
	
	public void goQuestion(){
		Intent intent=new Intent();
		intent.setClass(MoreActivity.this, MoreQuestionActivity.class);
		startActivity(intent);
	} 
	public void goSetIndexInterface(){
		Intent intent=new Intent();
		intent.setClass(MoreActivity.this, TrafficIndexFavoritesActivity.class);
		startActivity(intent);
	}
	public void goSetWweiBoInterface(){
		MoreSettingIndexAndWBActivity.TabName = "WEIBO";
		Intent intent=new Intent();
		intent.setClass(MoreActivity.this, MoreSettingIndexAndWBActivity.class);
		startActivity(intent);
	}
	public void goPersionMgr() {
		Intent intent = new Intent(this,WebLevel1Activity.class);
		// The start page goes through a static field set before startActivity. isLogin 1 picks the
		// info page; any other value picks the login page.
		if(MeController.isLogin == 1){
			WebLevel1Activity.entryHTML = "pre_info.html";	
		}else{
			WebLevel1Activity.entryHTML = "pre_login.html";
		}
		startActivity(intent);
	}
	
	public void gofeedback() {
		// FeedbackAgent from the Umeng feedback library opens its own feedback screen for this
		// activity.
		FeedbackAgent agent = new FeedbackAgent(this);
		agent.startFeedbackActivity();
	}

	
	public void goAboutUs(){
		Intent intent=new Intent();
		intent.setClass(MoreActivity.this, MoreAboutActivity.class);
		startActivity(intent);
	}
	
	public void goServiceItems(){
		// The static flag on the terms screen is cleared before that screen is launched.
		MoreTermOfServiceActivity.mNeedOpenMain = false;
		Intent intent=new Intent();
		intent.setClass(MoreActivity.this, MoreTermOfServiceActivity.class);
		startActivity(intent);
	}
	
	public void goShareCarServiceItems(){
		Intent intent=new Intent();
		intent.setClass(MoreActivity.this, MoreShareCarServiceActivity.class);
		startActivity(intent);
	}
	
	public void goPushSettingItems(){
		MoreTermOfServiceActivity.mNeedOpenMain = false;
		Intent intent = new Intent();
		intent.setClass(MoreActivity.this, MorePushSettingActivity.class);
		startActivity(intent);
	}
	
	public void goInfoSettingItems(){
		MoreTermOfServiceActivity.mNeedOpenMain = false;
		Intent intent = new Intent();
		intent.setClass(MoreActivity.this, InformationCitySettingActivity.class);
		startActivity(intent);
	}
	public void snsAuthSetting() {
		MoreTermOfServiceActivity.mNeedOpenMain = false;
		Intent intent = new Intent();
		intent.setClass(MoreActivity.this, MoreSNSAuthActivity.class);
		startActivity(intent);
	}
	
	
	/**
	 * Only onPreExecute does work. It runs on the UI thread before doInBackground and parses the
	 * city list for this activity when the static list is null or empty, so a list already loaded
	 * is reused. doInBackground just returns true, and onPostExecute does nothing with the result.
	 */
	private class GetCityAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute(){

			if(null == InitialCityAndRoute.cityList || InitialCityAndRoute.cityList.size() == 0){
				InitialCityAndRoute ini = new InitialCityAndRoute();
				ini.praseCityList(MoreActivity.this);
			}

		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			
		}

	}
}
