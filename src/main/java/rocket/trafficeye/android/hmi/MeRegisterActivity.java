/*
 * Registers a new account from an email, a nickname and a password. On ACTION_UP of the submit
 * button the three texts are checked in a fixed order, first for being empty and then against
 * MeController's format checks. The first failing check shows its toast and ends the handling.
 * Only when all pass is registerUser called, and only a return of 0 sets RESULT_OK and closes the
 * screen.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class MeRegisterActivity extends Activity {
	private EditText metEmail;
	private EditText metNickname;
	private EditText metPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initLayout();
	}

	public void initLayout() {
		setContentView(R.layout.me_register_layout);
		ImageButton ibReturn = (ImageButton) findViewById(R.id.me_register_back);
		// Returning true consumes the touches: the pressed image shows while held and the screen
		// closes on ACTION_UP.
		ibReturn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (view.getId()) {
				case R.id.me_register_back:
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						view.setBackgroundResource(R.drawable.icon_back_pressed);
						break;
					case MotionEvent.ACTION_UP:
						view.setBackgroundResource(R.drawable.icon_back);

						finish();
						break;
					}
					break;
				}
				return true;
			}
		});

		metEmail = (EditText) findViewById(R.id.et_email);
		metNickname = (EditText) findViewById(R.id.et_nickname);
		metPassword = (EditText) findViewById(R.id.et_password);

		// 注册按钮 
		Button btnRegisterOk = (Button) findViewById(R.id.btn_register_ok);
		btnRegisterOk.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (view.getId()) {
				case R.id.btn_register_ok:
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						// This toast appears on press, before any check, so a failing check's
						// message follows it.
						Toast.makeText(MeRegisterActivity.this, "正在提交，请稍候···", Toast.LENGTH_LONG)
								.show();
						view.setBackgroundResource(R.drawable.button_green_dn);
						break;
					case MotionEvent.ACTION_UP:
						view.setBackgroundResource(R.drawable.button_green_up);
						// 上传邮箱、昵称和密码信息，注册
						String strEmail = metEmail.getText().toString();
						String strNickname = metNickname.getText().toString();
						String strPassword = metPassword.getText().toString();
						// 用户注册
						if (strEmail == null || strEmail.length() == 0) {
							Toast.makeText(MeRegisterActivity.this, "邮箱不能为空", Toast.LENGTH_LONG).show();
							break;
						}
						if (strNickname == null || strNickname.length() == 0) {
							Toast.makeText(MeRegisterActivity.this, "昵称不能为空", Toast.LENGTH_LONG).show();
							break;
						}
						if (strPassword == null || strPassword.length() == 0) {
							Toast.makeText(MeRegisterActivity.this, "密码不能为空", Toast.LENGTH_LONG).show();
							break;
						}
						// Format checks run only after all three fields are non-empty.
						if (!MeController.checkEMail(strEmail))
						{
							Toast.makeText(MeRegisterActivity.this, "邮箱错误", Toast.LENGTH_LONG).show();
							break;
						}
						if (!MeController.checkNikeName(strNickname))
						{
							// The message states the nickname rule; the check itself is in
							// MeController.
							Toast.makeText(MeRegisterActivity.this, "昵称不符合规范，应为4-30个字节，支持中英文、数字、下划线和减号", Toast.LENGTH_LONG).show();
							break;
						}
						if (!MeController.checkPasswordValid(strPassword))
						{
							Toast.makeText(MeRegisterActivity.this, "密码错误", Toast.LENGTH_LONG).show();
							break;
						}
						
						// Any result other than 0 keeps the screen and the entered text.
						if (MeController.getInstance().registerUser(MeRegisterActivity.this, strEmail, strNickname,
								strPassword) == 0) {
							setResult(RESULT_OK);
							finish();
						}
						break;
					}
					break;
				}
				return true;
			}
		});
	}

	@Override
	public void onResume() {
		StatisticsTool.onResume("901102", "");
		super.onResume();
		// Keeps the screen on while visible; statistics start here and stop in onPause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
