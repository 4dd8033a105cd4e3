/*
 * Lets the user change their nickname and submits it together with the account fields passed in
 * the intent extras. Touch-up on the save button checks the text, first for emptiness and then
 * with MeController.checkNikeName. If both checks pass, it starts UnitLoginAsyTask, which calls
 * GetXMLByHTTP.unitLogin off the main thread. On a reply whose state code is "0", the screen
 * closes and the reply is stored through MeController.setUsetInfo; any other outcome only shows a
 * toast.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.umeng.analytics.MobclickAgent;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class SettingNickNameActivity extends Activity {
	private ImageButton close;
	private TextView nickname;
	private Button submit;
	String json;
	/**
	 * Copied from the intent extras in onCreate; username is later overwritten with the edited
	 * text on each save attempt.
	 */
	String type,unitId,sex,username,headurl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bund=this.getIntent().getExtras();
		type= bund.getString("type");
		unitId= bund.getString("unitId");
		sex= bund.getString("sex");
		username= bund.getString("username");
		headurl= bund.getString("headurl");
		setContentView(R.layout.me_setting_nickname_layout);
		nickname = (TextView) findViewById(R.id.setting_nickname);
		submit = (Button) findViewById(R.id.btn_save);
		close = (ImageButton) findViewById(R.id.close);
		
		//点击修改更新nickname
		submit.setOnTouchListener(new Button.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN :
					v.setBackgroundResource(R.drawable.button_green_dn);
					break;
				case MotionEvent.ACTION_UP :
					v.setBackgroundResource(R.drawable.button_green_up);
					username=nickname.getText().toString();
					if("".equals(username)){
						Toast.makeText(SettingNickNameActivity.this, "用户昵称不能为空", Toast.LENGTH_LONG).show();
					}else if(nickname!=null&&nickname.length()!=0&&!MeController.checkNikeName(username)){
						Toast.makeText(SettingNickNameActivity.this, "昵称不符合规范，应为4-30个字节，支持中英文、数字、下划线和减号", Toast.LENGTH_LONG).show();
					}else{
						Toast.makeText(SettingNickNameActivity.this, "正在提交请稍候......", Toast.LENGTH_SHORT).show();
						// Each passing touch-up starts a new task; nothing here blocks a second
						// submission while one is still running.
						new UnitLoginAsyTask(type, unitId, sex, nickname.getText().toString(), headurl).execute("");
					}
					
					break;
				}
				
				
				// Returning false leaves the button's own touch handling in place.
				return false;
			}
			
		});
		
		close.setOnTouchListener(new ImageButton.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean result = false;
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN :
					v.setBackgroundResource(R.drawable.icon_close_pressed);
					break;
				case MotionEvent.ACTION_UP :
					v.setBackgroundResource(R.drawable.icon_close);
					finish();
					break;
				}
				
				return result;
			}
			
		});
		
		
	}
	
	
	/**
	 * Takes the account fields as constructor copies, so later edits to the text field do not
	 * change a request already running.
	 */
	private class UnitLoginAsyTask extends AsyncTask<String, Void, Boolean> {
		String type;
		String unitId;
		String sex;
		String username;
		String headurl;
		/**
		 * Holds this task's reply for onPostExecute; it is separate from the activity's json
		 * field.
		 */
		String json;
		
		public UnitLoginAsyTask(String type, String unitId, String sex,String username, String headurl) {
			this.type = type;
			this.unitId = unitId;
			this.sex = sex;
			this.username = username;
			this.headurl = headurl;
		};

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gt = new GetXMLByHTTP();
			// The reply is kept in this task's field so onPostExecute can parse it.
			json = gt.unitLogin(unitId, type, sex, username, headurl);
			Log.v("sina", "获取用户信息返回："+json);
			// A null or empty reply, or one that is no JSON with a state, is treated as a network
			// failure.
			if (json == null || "".equals(json)) {
				return false;
			}

			try {
				// Success here means only that the reply parses and has a "state" object; the
				// state code itself is checked on the main thread in onPostExecute.
				return JSONObject.parseObject(json).getJSONObject("state") != null;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			
			if (isSuccess) {
			// The reply is parsed a second time here; a code of "0" counts as success, and any
			// other code is reported to the user as a duplicate nickname.
			if ("0".equals(JSONObject.parseObject(json).getJSONObject("state")
						.getString("code"))) {//成功
				
					finish();
					// finish() only schedules the close, so the activity is still a usable context
					// for storing the returned user info.
					MeController.setUsetInfo(SettingNickNameActivity.this, json);
				} else {//返回的状态码不是0:成功
					Toast.makeText(SettingNickNameActivity.this, "昵称还是重复了，请您再重新选择一个。", Toast.LENGTH_LONG).show();
				}
				} else {//异常处理
				Toast.makeText(SettingNickNameActivity.this, "网速不给了，休息一会在设置把！", Toast.LENGTH_LONG).show();
			}
		}
	}
	
	
	
	
	
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	};

	protected void onResume() {
		// The statistics call always uses "901113", adding "unitId|type" when the type extra was
		// present.
		if (type == null) {
			StatisticsTool.onResume("901113", "");
		} else {
			StatisticsTool.onResume("901113", unitId + "|"
					+ type);
		}
		super.onResume();
		MobclickAgent.onResume(this);
	};

	
	
}
