/*
 * Entry screen for a prize survey, whose main button changes target with the user's state.
 * `onResume` derives the button label and `flage` from login state and starts `GetInfoDesc`. That
 * task fetches a description and link; clicking the description opens the link. Releasing the
 * button routes by `flage` to the survey, a personal-info page or a login page. When the survey
 * returns `RESULT_OK`, `CheckUser` asks the server about the user's status and resets `flage`, the
 * label, and the info text to match.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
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

/**
 * 有奖调查入口界面
 *
 */
public class MainQuestionActivity extends Activity{
	ImageButton button_back;
	Button button;
	TextView info;
	TextView info_desc;
	/**
	 * Button mode read on release: 0 opens the survey, 1 opens the personal-info page, 2 opens the
	 * login page; set by `onResume` and by `CheckUser`.
	 */
	int flage = 0;
	private final int RET_INFO = 101;
	/**
	 * Request code for the survey launch; `onActivityResult` does not test it and reacts to any OK
	 * result.
	 */
	private final int RET_QUESTION = 102;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_question_layout);

		button = (Button)findViewById(R.id.question_button);
		info = (TextView)findViewById(R.id.user_info);
		info_desc = (TextView)findViewById(R.id.info_desc);
		Log.v("time", "登录信息是"+MeController.isLogin);

		button_back = (ImageButton)findViewById(R.id.button_back);
		button_back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					button_back.setImageResource(R.drawable.icon_web_back_on);
					break;
				case MotionEvent.ACTION_UP:
					button_back.setImageResource(R.drawable.icon_web_back);
					finish();
					break;
				}
				// Returning true consumes every event on the back button.
				return true;
			}

		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
		StatisticsTool.onResume("110101", "");
		// A login flag of 0 means logged out, so the button offers login (mode 2); any other value
		// enables the survey (mode 0).
		if(MeController.isLogin == 0){
			button.setText("注册/登录");
			flage = 2;
		}else{
			button.setText("进入有奖调查");
			flage = 0;
		}
		// A new task is started on each resume, so the description and link are refreshed every
		// time the screen returns.
		new GetInfoDesc().execute("");
		// `url` is read when clicked, not when registered, so it is the empty string until
		// `GetInfoDesc` has succeeded.
		info_desc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent inte = new Intent(MainQuestionActivity.this,MoreQuestionActivity.class);
				Bundle bun = new Bundle();
				bun.putString("url", url);
				inte.putExtras(bun);
				startActivity(inte);
			}
		});
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch(action){
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundResource(R.drawable.button_green_dn);
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundResource(R.drawable.button_green_up);
					Intent intent = new Intent();
					// The mode is taken at release time, so a change made by `CheckUser` while the
					// screen is open applies to the next press.
					switch(flage){
					case 0:
						intent.setClass(MainQuestionActivity.this,MoreQuestionActivity.class);
						startActivityForResult(intent, RET_QUESTION);
						break;
					case 1:
						// Modes 1 and 2 open the same web activity and differ only in the static
						// `entryHTML` page assigned just before starting it.
						Intent baseInfoIntent = new Intent(MainQuestionActivity.this,WebLevel1Activity.class);
						WebLevel1Activity.entryHTML = "pre_baseinfo.html";
						startActivity(baseInfoIntent);
						break;
					case 2:
						Intent loginIntent = new Intent(MainQuestionActivity.this,WebLevel1Activity.class);
						WebLevel1Activity.entryHTML = "pre_login.html";
						startActivity(loginIntent);
						break;
					}

					break;
				}
				// Returning false lets the button's normal handling continue after the background
				// swap.
				return false;
			}
		});

	}
	private class GetInfoDesc extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP http=new GetXMLByHTTP();
			json = http.getQuestionDesc();
			if(json != null && !"".equals(json)){
				return true;
			}else{
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				try {
					// Any parse failure or missing key ends in the empty catch, leaving the
					// description and link as they were.
					JSONObject js = JSONObject.parseObject(json);
					info_desc.setText(js.getString("desc"));
					info_desc.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
					// The server's relative path is appended to `GetXMLByHTTP.endpoints` with a
					// fixed query; a path "q.html" becomes endpoints + "q.html?app=android".
					url = GetXMLByHTTP.endpoints + js.getString("url") + "?app=android";
				} catch (Exception e) {
				}
			}
		}
	};
	
	String json;
	String checkUserJson;
	String url = "";
	private class CheckUser extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP http=new GetXMLByHTTP();
			// The numeric user id is turned into a string by concatenation with "".
			checkUserJson = http.checkUser(MeController.getInstance().mId+"");
			if(checkUserJson != null && !"".equals(checkUserJson)){
				return true;
			}else{
				return false;
			}
		}
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				if(result){
					JSONObject js = JSONObject.parseObject(checkUserJson);			
					// Codes "1" and "3" ask for personal info and "2" for survey info; both set
					// mode 1 and toast the server's `desc`, while any other code counts as
					// complete.
					if("1".equals(js.getString("code")) || "3".equals(js.getString("code"))){
						button.setText("补充个人信息");
						flage = 1;
						Toast.makeText(MainQuestionActivity.this,js.getString("desc"),Toast.LENGTH_LONG).show();
					}else if("2".equals(js.getString("code"))){
						button.setText("补充有奖调查信息");
						flage = 1;
						Toast.makeText(MainQuestionActivity.this,js.getString("desc"),Toast.LENGTH_LONG).show();
					}else{
						String str = "您参加有奖调查的个人信息如下：";
						JSONObject userInfo = MeController.userInfoDictionary;
						// Builds the summary from the stored user dictionary: name and mobile
						// joined by a comma on one line, then "男," or "女," plus birthdate for
						// gender M or F, case-insensitive; any other gender adds nothing after the
						// second line break.
						str +="\n"+userInfo.getString("realName")+","+userInfo.getString("mobile")+"\n";
						if(userInfo.getString("gender").equalsIgnoreCase("M")){
							str += "男,"+userInfo.getString("birthdate");

						}else if(userInfo.getString("gender").equalsIgnoreCase("F")){
							str += "女,"+userInfo.getString("birthdate");
						}
						info.setVisibility(View.VISIBLE);
						info.setText(str);
						button.setText("进入有奖调查");
						flage = 0;
					}
				}
			} catch (Exception e) {
			}

		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any child activity finishing with `RESULT_OK` triggers a fresh status check.
		if(resultCode == RESULT_OK){
			new CheckUser().execute("");
		}
	}
}
