/*
 * Lets the user change the password by entering the old and the new one. The submit button's touch
 * listener sends both texts as typed to MeController.modifyUserPassword on ACTION_UP. A true
 * result returns RESULT_OK and closes the screen; false keeps it open.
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

public class MeModifyPasswordActivity extends Activity {
	private EditText metOldPassword;
	private EditText metNewPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initLayout();
	}

	public void initLayout() {
		setContentView(R.layout.me_modify_password_layout);
		ImageButton btnReturn = (ImageButton) findViewById(R.id.me_modify_password_back);
		// Returning true consumes the touches: the pressed image shows on ACTION_DOWN and the
		// screen closes on ACTION_UP.
		btnReturn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (view.getId()) {
				case R.id.me_modify_password_back:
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

		// 用户输入框
		metOldPassword = (EditText) findViewById(R.id.et_old_password);
		metNewPassword = (EditText) findViewById(R.id.et_new_password);

		// 修改密码按钮
		Button btnModify = (Button) findViewById(R.id.btn_modify_password);
		btnModify.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (view.getId()) {
				case R.id.btn_modify_password:
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						// The "submitting" toast appears when the finger goes down, before
						// anything is sent.
						Toast.makeText(MeModifyPasswordActivity.this,
								"正在提交，请稍候···", Toast.LENGTH_LONG).show();
						view.setBackgroundResource(R.drawable.button_green_dn);
						break;
					case MotionEvent.ACTION_UP:
						view.setBackgroundResource(R.drawable.button_green_up);
						// No checks run here; empty or equal passwords go to the controller as
						// they are.
						String strOldPassword = metOldPassword.getText()
								.toString();
						String strNewPassword = metNewPassword.getText()
								.toString();
						// 用户修改
						if (MeController.getInstance().modifyUserPassword(
								MeModifyPasswordActivity.this, strOldPassword,
								strNewPassword)) {
							// Only a true result closes the screen; on false the fields keep their
							// text for another try.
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
		StatisticsTool.onResume("901112", "");
		// Keeps the screen on while visible; statistics start here and stop in onPause.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
