/*
 * Lets the user turn push messages on or off and pick one of four cities, then uploads the choice
 * and saves it only if the server accepts it. onCreate reads the saved flag and city from the
 * app's shared preferences to draw the switch, the city list and the check mark. The toggle
 * listener and onClick change only the in-memory fields isPush and pushCity. Releasing the set
 * button builds a query string from those two fields and starts uploadPushSettingAsyncTask. Its
 * onPostExecute either commits both values and closes the screen, or reloads the saved flag to
 * undo the unsaved toggle.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.umeng.analytics.MobclickAgent;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * 
 * description: 更多--消息推送设置界面
 */
public class MorePushSettingActivity extends Activity implements
		View.OnTouchListener, View.OnClickListener {
	private ImageButton pushSettingBack;
	/**
	 * Working copy of the push flag; it can differ from the saved "isPush" preference until an
	 * upload succeeds or fails.
	 */
	boolean isPush = true;
	private ToggleButton pushSetting;
	private ImageButton pushSettingSet;
	private LinearLayout setCity;
	private ImageView butn_bj;
	private ImageView butn_sz;
	private ImageView butn_gz;
	private ImageView butn_sh;
	private RelativeLayout city_bj;
	private RelativeLayout city_sz;
	private RelativeLayout city_gz;
	private RelativeLayout city_sh;
	private ProgressDialog mpDialog;
	/**
	 * Working copy of the chosen city; only "beijing", "shanghai", "guangzhou" and "shenzhen" ever
	 * get a check mark.
	 */
	String pushCity = "beijing";
	/**
	 * Server reply body, written by the background task and read later in onPostExecute on the UI
	 * thread.
	 */
	String json;
	String code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_push_setting_layout);
		pushSettingBack = (ImageButton) findViewById(R.id.more_setting_push_back);
		butn_bj = (ImageView) findViewById(R.id.push_butn_bj);
		butn_sz = (ImageView) findViewById(R.id.push_butn_sz);
		butn_gz = (ImageView) findViewById(R.id.push_butn_gz);
		butn_sh = (ImageView) findViewById(R.id.push_butn_sh);
		city_bj = (RelativeLayout) findViewById(R.id.push_city_bj);
		city_sz = (RelativeLayout) findViewById(R.id.push_city_sz);
		city_gz = (RelativeLayout) findViewById(R.id.push_city_gz);
		city_sh = (RelativeLayout) findViewById(R.id.push_city_sh);
		pushSetting = (ToggleButton) findViewById(R.id.togglebutton_push);
		pushSettingSet = (ImageButton) findViewById(R.id.more_setting_push_set);
		setCity = (LinearLayout) findViewById(R.id.push_city);
		pushSettingSet.setOnTouchListener(this);
		city_bj.setOnClickListener(this);
		city_sz.setOnClickListener(this);
		city_gz.setOnClickListener(this);
		city_sh.setOnClickListener(this);
		pushSettingBack.setOnTouchListener(this);

		// Both keys fall back to on and "beijing" when nothing has been saved, so a first visit
		// shows push enabled with Beijing checked.
		isPush = TrafficeyeOlApp.sharedPreferences.getBoolean("isPush", true);
		pushCity = TrafficeyeOlApp.sharedPreferences.getString(
				"push_setting_city", "beijing");
		// The switch's look comes from background drawables chosen by isPush, not from the
		// ToggleButton's own checked state.
		pushSetting.setBackgroundResource(isPush ? R.drawable.switch_on
				: R.drawable.switch_off);
		setCity.setVisibility(isPush == true ? View.VISIBLE : View.GONE);
		// Ignores isChecked and flips isPush on every change, so the flag follows the switch only
		// because both start from the loaded value; the city list hides while push is off.
		pushSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isPush) {
					isPush = false;
					pushSetting.setBackgroundResource(R.drawable.switch_off);
				} else {
					isPush = true;
					pushSetting.setBackgroundResource(R.drawable.switch_on);
				}
				setCity.setVisibility(isPush == true ? View.VISIBLE : View.GONE);
			}
		});
		// A saved city outside the four known names leaves every check mark at its layout default.
		if ("beijing".equals(pushCity)) {
			butn_bj.setVisibility(View.VISIBLE);
		} else if ("shanghai".equals(pushCity)) {
			butn_sh.setVisibility(View.VISIBLE);
		} else if ("guangzhou".equals(pushCity)) {
			butn_gz.setVisibility(View.VISIBLE);
		} else if ("shenzhen".equals(pushCity)) {
			butn_sz.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onResume() {
		// Reports the screen to StatisticsTool before the superclass call and to MobclickAgent
		// after it; onPause keeps the same pairing.
		StatisticsTool.onResume("902103", "");
		super.onResume();
		MobclickAgent.onResume(this);

	}

	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);

	}

	@Override
	public void onClick(View v) {
		TrafficeyeOlApp.sharedPreferences.edit();
		// Each city row shows its own check mark, hides the other three and sets pushCity; nothing
		// is saved here, so leaving by back discards the choice.
		switch (v.getId()) {
		case R.id.push_city_bj:
			butn_bj.setVisibility(View.VISIBLE);
			butn_sz.setVisibility(View.GONE);
			butn_gz.setVisibility(View.GONE);
			butn_sh.setVisibility(View.GONE);
			pushCity = "beijing";
			break;
		case R.id.push_city_sh:
			butn_bj.setVisibility(View.GONE);
			butn_sz.setVisibility(View.GONE);
			butn_gz.setVisibility(View.GONE);
			butn_sh.setVisibility(View.VISIBLE);
			pushCity = "shanghai";
			break;
		case R.id.push_city_gz:
			butn_bj.setVisibility(View.GONE);
			butn_sz.setVisibility(View.GONE);
			butn_gz.setVisibility(View.VISIBLE);
			butn_sh.setVisibility(View.GONE);
			pushCity = "guangzhou";
			break;
		case R.id.push_city_sz:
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
		// Returns false so the touch is not consumed; ACTION_DOWN swaps in the pressed drawable
		// and ACTION_UP restores it and runs the button's action.
		int action = event.getAction();
		if (v.getId() == R.id.more_setting_push_back) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.icon_web_back_on);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.icon_web_back);
				// Back finishes without saving, so in-memory changes to isPush or pushCity are
				// dropped.
				finish();
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				break;
			}
		} else if (v.getId() == R.id.more_setting_push_set) {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.refactor_complete_h);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.refactor_complete);
				// isPushed is sent as 0 when push is on and 1 when off; for example push on with
				// Shanghai gives "isPushed=0&city=shanghai".
				String param = "isPushed=" + (isPush ? 0 : 1) + "&city="
						+ pushCity;
				// A new dialog is made on each release and kept in mpDialog, which onPostExecute
				// later dismisses.
				mpDialog = new ProgressDialog(this);
				mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mpDialog.setIndeterminate(false);
				mpDialog.setCancelable(true);
				mpDialog.setMessage("设置中请稍后...");
				mpDialog.show();
				new uploadPushSettingAsyncTask(param).execute("");
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * 
	 * description: 上传推送设置任务
	 */
	private class uploadPushSettingAsyncTask extends
			AsyncTask<String, Void, Boolean> {
		/**
		 * The query string is fixed when the task is built, so taps made during the upload do not
		 * change what is sent.
		 */
		String param;

		public uploadPushSettingAsyncTask(String param) {
			this.param = param;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gx = new GetXMLByHTTP();
			// Runs off the UI thread; a null or empty reply counts as a network failure and
			// anything else as a received reply.
			json = gx.updatePush(param);
			boolean flag = false;
			if (json == null || "".equals(json)) {
				flag = false;
			} else {
				flag = true;
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			mpDialog.dismiss();
			if (result) {
				// A received reply is parsed as JSON, and only a "code" of "1" means the server
				// accepted the setting.
				JSONObject reply = JSONObject.parseObject(json);
				if ("1".equals(reply.getString("code"))) {
					Toast.makeText(MorePushSettingActivity.this, "设置成功！",
							Toast.LENGTH_LONG).show();
					// Both values are written together and committed, so the saved preferences
					// change only after a confirmed upload.
					SharedPreferences.Editor share = TrafficeyeOlApp.sharedPreferences.edit();
					share.putBoolean("isPush", isPush);
					share.putString("push_setting_city", pushCity);
					share.commit();
					finish();
				} else {
					// On rejection isPush falls back to the saved value and the switch and city
					// list are redrawn from it; pushCity keeps the unsaved choice and its check
					// mark stays.
					isPush = TrafficeyeOlApp.sharedPreferences.getBoolean(
							"isPush", true);
					if (!isPush) {
						pushSetting
								.setBackgroundResource(R.drawable.switch_off);
					} else {
						pushSetting.setBackgroundResource(R.drawable.switch_on);
					}
					setCity.setVisibility(isPush == true ? View.VISIBLE
							: View.GONE);
					Toast
							.makeText(MorePushSettingActivity.this,
									"设置失败，请稍候再试！", Toast.LENGTH_LONG).show();
				}

			} else {
				// Same rollback as for a rejected reply, with a network error message instead.
				isPush = TrafficeyeOlApp.sharedPreferences.getBoolean(
						"isPush", true);
				if (!isPush) {
					pushSetting.setBackgroundResource(R.drawable.switch_off);
				} else {
					pushSetting.setBackgroundResource(R.drawable.switch_on);
				}
				setCity.setVisibility(isPush == true ? View.VISIBLE
						: View.GONE);
				Toast.makeText(MorePushSettingActivity.this, "网络不太给力，设置失败！",
						Toast.LENGTH_LONG).show();
			}
		}
	}

}
