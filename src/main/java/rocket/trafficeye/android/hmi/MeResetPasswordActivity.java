/*
 * Lets the user request a password reset by email. The back button closes the screen. Releasing
 * the submit button sends the typed address to the server on a background task and shows the JSON
 * reply as a toast. onResume and onPause report the screen to two analytics tools, and the screen
 * is kept on while it is visible.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.umeng.analytics.MobclickAgent;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class MeResetPasswordActivity extends Activity {
	// 重置密码页面信息
	private EditText metNewPassword;// 新密码输入框
	/**
	 * Read only when the submit button is released, so its text at that moment is the address that
	 * gets sent.
	 */
	private EditText resetEmail;
	
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		super.onCreate(savedInstanceState);
		initLayout();
	}

	public void initLayout() {
		setContentView(R.layout.me_reset_password_layout);
		// 返回按钮
		ImageButton btnReturn = (ImageButton) findViewById(R.id.me_reset_password_back);
		// Returning true consumes every touch, so the press image and finish() here take the place
		// of the button's normal click handling.
		btnReturn.setOnTouchListener(new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (v.getId()) {
				case R.id.me_reset_password_back:
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.icon_back_pressed);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.icon_back);
						finish();
						break;
					}
					break;
				}
				return true;
			}
		});
		
		resetEmail = (EditText) findViewById(R.id.reset_email);
		Button btnModify = (Button) findViewById(R.id.btn_reset_password);

		btnModify.setOnTouchListener(new Button.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				switch (v.getId()) {
				case R.id.btn_reset_password:
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						// The waiting toast appears on press, before the request is started on
						// release.
						Toast.makeText(MeResetPasswordActivity.this,
								"正在提交，请稍候···", Toast.LENGTH_LONG).show();

						v.setBackgroundResource(R.drawable.button_green_dn);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.button_green_up);
						String email = resetEmail.getText()
								.toString();
						// The request runs off the UI thread; its reply is judged back on it.
						new AsyncTask<String, Void, String>() {
							protected String doInBackground(String... params) {
								GetXMLByHTTP gx = new GetXMLByHTTP();
								return gx.resetPassword(params[0]);
							}

							protected void onPostExecute(String jsonString) {
								// There are three outcomes: a null or empty reply means the
								// request failed, a parsed code of 0 means the reset mail was
								// sent, and any other code is shown as a problem with the email
								// address.
								if (jsonString != null && !"".equals(jsonString)) {
									JSONObject jo = JSON.parseObject(jsonString);
									Log.v("time", "重置密码返回=" + jo.getInteger("code"));
									if (jo.getInteger("code") == 0) {
										Toast.makeText(getApplicationContext(),
												"密码重置成功，请到填写的邮箱查收",
												Toast.LENGTH_LONG).show();
									}else{
								
										Toast.makeText(getApplicationContext(),
												"密码重置失败，请检查填写的邮箱",
												Toast.LENGTH_LONG).show();
									}
								}else{
									Toast.makeText(getApplicationContext(),
											"网络请求失败", Toast.LENGTH_LONG).show();
								}
							}
						}.execute(email);
						break;
					}
					break;
				}
				return true;
			}
		});

	}

	// 重写onResume和onPause函数 计算 退出时间
	public void onResume() {
		// Each visible period is reported to StatisticsTool here and closed by
		// StatisticsTool.onPause in onPause, so the two calls stay paired.
		StatisticsTool.onResume("901103", "");
	
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onResume();

		MobclickAgent.onResume(this);
	}

	public void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);

	}
}
