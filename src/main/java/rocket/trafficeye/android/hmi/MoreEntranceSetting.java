/*
 * Lets the user choose which page the app opens first, stored as a number in the "setting" entry
 * that FileIOUtils reads and writes. The numbers are 0 for the map row, 1 for the transform row, 5
 * for weibo and 7 for index. The saved value sets the check marks at start, and tapping a row only
 * changes the pending choice and its mark. The OK button closes at once if the choice equals the
 * saved one. Otherwise, like the set button, it saves locally when not logged in, or posts the
 * value through uploadPushSettingAsyncTask and saves it only if the server answers code "0". The
 * static mNeedOpenMainActivityGroup decides whether the back button is shown and whether row taps
 * also set Main.mCurTab.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.FileIOUtils;
import com.vallavia.GetXMLByHTTP;
import com.umeng.analytics.MobclickAgent;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class MoreEntranceSetting extends Activity implements View.OnTouchListener{
	TextView m_TextView_title;
	RelativeLayout index,transform,weibo,map;
	ImageView button_index,button_transform,button_weibo,button_map;
	Button  choose_ok;
	ImageButton  settiing_ok,choose_back;
	private ProgressDialog mpDialog;
	/**
	 * select is the pending choice: row taps change it, and confirming sends it. selected is the
	 * value loaded from storage at start and is what onResume reports.
	 */
	int select=1;
	int selected = 1;
	SharedPreferences sharedPreferences;
	/**
	 * Being static, the flag outlives this activity. When true, the back button is hidden and row
	 * taps also set Main.mCurTab. MoreActivity sets it to false before opening this screen.
	 */
	public static boolean mNeedOpenMainActivityGroup = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = TrafficeyeOlApp.sharedPreferences;
		setContentView(R.layout.more_entrance_setting_layout);
		m_TextView_title = (TextView)findViewById(R.id.more_entrance_setting_title);
		index=(RelativeLayout)findViewById(R.id.entrance_index);
		weibo=(RelativeLayout)findViewById(R.id.entrance_weibo);
		map=(RelativeLayout)findViewById(R.id.entrance_map);
		transform=(RelativeLayout)findViewById(R.id.entrance_transform);
		
		button_map=(ImageView)findViewById(R.id.button_map);
		button_transform=(ImageView)findViewById(R.id.button_transform);
		button_weibo=(ImageView)findViewById(R.id.button_weibo);
		button_index=(ImageView)findViewById(R.id.button_index);
		
		choose_ok = (Button)findViewById(R.id.more_entrance_setting_ok);
		choose_ok.setOnTouchListener(this);
		
		settiing_ok = (ImageButton)findViewById(R.id.more_entrance_setting_set);
		settiing_ok.setOnTouchListener(this);
		choose_back = (ImageButton)findViewById(R.id.more_entrance_setting_back);
		// When the flag is true, the back button is hidden and never gets a listener.
		if(mNeedOpenMainActivityGroup){
			choose_back.setVisibility(View.GONE);
		}else{
			choose_back.setOnTouchListener(this);
		}
		
		index.setOnTouchListener(this);
		map.setOnTouchListener(this);//地图
		weibo.setOnTouchListener(this);//微博
		transform.setOnTouchListener(this);//路况
		// This must run after the four mark ImageViews are found, because initSelected changes
		// their visibility.
		String text = FileIOUtils.readFromSDSetting("setting");//初始化page信息
		initSelected(text);

		
	}
	
	/**
	 * A null or empty text keeps the current selected value. Other text must be a decimal integer,
	 * or Integer.valueOf throws NumberFormatException. Only the mark for the saved value is made
	 * visible; the others are hidden. A value other than 0, 1, 5 or 7 shows no mark but is still
	 * copied into select.
	 */
	void initSelected(String text){
		if(text!=null&&!"".equals(text)){
			selected=Integer.valueOf(text);
		}
		button_map.setVisibility(View.GONE);
		button_transform.setVisibility(View.GONE);
		button_index.setVisibility(View.GONE);
		button_weibo.setVisibility(View.GONE);
		switch (selected) {
		
		case 1:
			button_transform.setVisibility(View.VISIBLE);
			
			break;
		case 0:
			button_map.setVisibility(View.VISIBLE);
			break;
		case 7:
			button_index.setVisibility(View.VISIBLE);
			break;
		case 5:
			button_weibo.setVisibility(View.VISIBLE);
			break;
		}
		select=selected;

	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		switch (view.getId()) {
		
		case R.id.more_entrance_setting_back:
			switch (action){
			  case MotionEvent.ACTION_DOWN: 		  
				  view.setBackgroundResource(R.drawable.icon_back_pressed);
	              break; 
		      case MotionEvent.ACTION_UP:	         
			       view.setBackgroundResource(R.drawable.icon_back);
			       finish();
	               break;
		   }
			break;
		case R.id.more_entrance_setting_set:
			switch (action){
			  case MotionEvent.ACTION_DOWN: 		  
				  view.setBackgroundResource(R.drawable.icon_ok_pressed);
	              break; 
		      case MotionEvent.ACTION_UP:	         
			       view.setBackgroundResource(R.drawable.icon_ok);
			      
			       // A logged-in user waits for the upload, which saves and closes only on
			       // success. Otherwise the choice is written straight to storage and the screen
			       // closes with RESULT_OK. The set button does this even when the choice is
			       // unchanged.
			       if(MeController.getInstance().mLogined){
						showProgressDialog("正在设置，请稍候......");
						new uploadPushSettingAsyncTask().execute("");
					}else{
						Log.v("zc","没登陆直接关闭");
						FileIOUtils.writeFileToSDSetting(select+"", "setting");
						 setResult(RESULT_OK);
						 finish();
					}
			       
	               break;
		   }
			break;
		case R.id.entrance_map:
			select = 0;
			// Main.mCurTab gets the same number as select only while the static flag is true.
			if(mNeedOpenMainActivityGroup){
				Main.mCurTab = 0;
			}
			button_map.setVisibility(View.VISIBLE);
			button_transform.setVisibility(View.GONE);
			button_weibo.setVisibility(View.GONE);
			button_index.setVisibility(View.GONE);
			break;
		case R.id.entrance_transform:
			select = 1;
			if(mNeedOpenMainActivityGroup){
				Main.mCurTab = 1;
			}
			button_transform.setVisibility(View.VISIBLE);
			button_weibo.setVisibility(View.GONE);
			button_map.setVisibility(View.GONE);
			button_index.setVisibility(View.GONE);
			break;
		case R.id.entrance_index:
			select = 7;
			if(mNeedOpenMainActivityGroup){
				Main.mCurTab = 7;
			}
			button_index.setVisibility(View.VISIBLE);
			button_map.setVisibility(View.GONE);
			button_transform.setVisibility(View.GONE);
			button_weibo.setVisibility(View.GONE);
			break;
		case R.id.entrance_weibo:
			select = 5;
			if(mNeedOpenMainActivityGroup){
				Main.mCurTab = 5;
			}
			button_weibo.setVisibility(View.VISIBLE);
			button_map.setVisibility(View.GONE);
			button_index.setVisibility(View.GONE);
			button_transform.setVisibility(View.GONE);
			break;
		case R.id.more_entrance_setting_ok:
			switch (action){
			  case MotionEvent.ACTION_DOWN: 		  
				  view.setBackgroundResource(R.drawable.button_green_dn);
	              break; 
		      case MotionEvent.ACTION_UP:	         
			       view.setBackgroundResource(R.drawable.button_green_up);
			       
			       String text = FileIOUtils.readFromSDSetting("setting");
			       // The null and empty checks stop parsing of a missing value; a saved value that
			       // is not a number makes Integer.valueOf throw. Example: saved "7" with select 7
			       // closes at once, while saved "7" with select 0 goes on to save or upload.
			       if(text!=null&&!"".equals(text)&&select==Integer.valueOf(text)){
			    	   setResult(RESULT_OK);
			    	   finish();
			       }else{
			    	   if(MeController.getInstance().mLogined){
							showProgressDialog("正在设置，请稍候......");
							new uploadPushSettingAsyncTask().execute("");
						}else{
							Log.v("zc","没登陆直接关闭");
							FileIOUtils.writeFileToSDSetting(select+"", "setting");
							setResult(RESULT_OK);
							finish();
						}
			       }
			       
	               break;
		   }
			break;

		}
		return true;
	}

	/**
	 * doInBackground writes this field and onPostExecute reads it. AsyncTask runs them in that
	 * order, so the UI thread sees the response.
	 */
	String json;
	/**
     	 * Posts the selected first page to the server and saves it locally on success.
     	 * */
    	private class uploadPushSettingAsyncTask extends AsyncTask<String, Void, Boolean> {

    		@Override
    		protected Boolean doInBackground(String... params) {
    			// This runs off the UI thread. A null or empty response is treated as a network
    			// failure and returns false.
    			GetXMLByHTTP gx = new GetXMLByHTTP();
    			
    			json = gx.postSetting("firstPage", select + "");
    			if(null == json || "".equals(json)){	
    				return false;
    			}
    			
    			return true;
    		}

    		@Override
    		protected void onPostExecute(Boolean result) {
    			
    			disMissProgressDialog();
    			
    			if(result){
    				// Success needs a response that parses as JSON with code "0". A parse failure
    				// leaves root null, giving a null code, which goes to the failure branch like
    				// any other code.
    				com.alibaba.fastjson.JSONObject root = null;
    				try {
    					root = JSONObject.parseObject(json);
    				} catch (Exception e) {
    				}
    				String code = root == null ? null : root.getString("code");
    				if ("0".equals(code)) {
    					Log.v("zc","home1");
    					Toast.makeText(MoreEntranceSetting.this, "设置成功！",
    							Toast.LENGTH_LONG).show();
    					FileIOUtils.writeFileToSDSetting(select+"", "setting");
    					 setResult(RESULT_OK);
    					 finish();
						
    				}else{
    					Log.v("zc","home1");
    					Toast.makeText(MoreEntranceSetting.this,
    							"设置失败，请稍候再试！",
    							Toast.LENGTH_LONG).show();
    					// On failure the stored value is reread and initSelected restores the
    					// marks and select from it. Example: saved "7", user picked map (select
    					// 0), server answers another code; the index mark returns and select
    					// becomes 7. If the stored value is empty, select goes back to the
    					// selected value loaded at start.
    					String text = FileIOUtils.readFromSDSetting("setting");
						initSelected(text);
    				}
    			}else{
    				Log.v("zc","home1");
    				Toast.makeText(MoreEntranceSetting.this,
    						"网络不太给力，设置失败！",
							Toast.LENGTH_LONG).show();
    				String text = FileIOUtils.readFromSDSetting("setting");
					initSelected(text);
    			}

    			
    		}
    	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		// Reports the value loaded at start, not the pending choice.
		StatisticsTool.onResume("902102",selected+"");
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	public void showProgressDialog(String str) {

		// Each call creates a new cancelable spinner. Cancelling it only closes the dialog; the
		// upload keeps running and its result is still handled.
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(true);
		mpDialog.setMessage(str);
		mpDialog.show();
	}

	public void disMissProgressDialog() {
		// The null check covers the case where no dialog was ever shown.
		if (mpDialog != null) {
			mpDialog.dismiss();
		}
	}
}
