/*
 * Shows the user's nickname, level, points against the next level's threshold and a progress bar
 * for the current level. onCreate has the controller read the user info before initLayout, so
 * every value placed on screen comes from that read. The screen is filled once in initLayout;
 * onResume does not refresh it. A back button closes it, and showLogoutDialog offers logout with
 * the same result handling as the mileage screen.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class MeRankActivity extends Activity {
	private final int RET_GALLERY = 103;
	private final int RET_EDIT = 102;

	private Bitmap mPhotoBmp = null;

	private ImageView mivPhoto;
	private TextView metNickname;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// 初始化用户数据
		MeController.getInstance().getUserInfo();
		
		// initLayout reads the controller's fields, so getUserInfo must run first.
		initLayout();
	}

	public void initLayout() {
		setContentView(R.layout.me_rank_layout);

		ImageButton ibReturn = (ImageButton) findViewById(R.id.me_rank_back);
		// Returning true consumes the touches: the pressed image shows while held and the screen
		// closes on ACTION_UP.
		ibReturn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (view.getId()) {
				case R.id.me_rank_back:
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

		// 头像
		mivPhoto = (ImageView) findViewById(R.id.iv_level_photo);
		// 评级昵称
		metNickname = (TextView) findViewById(R.id.tv_level_nickname);
		metNickname.setText(MeController.getInstance().mNickName);

		TextView tvLevel = (TextView) findViewById(R.id.detail_level);
		// Level number followed by the level suffix.
		tvLevel.setText(MeController.getInstance().mLevel + "等级");

		TextView tvScoreProgress = (TextView) findViewById(R.id.tv_score);
		// Current points over the next level's points, e.g. "120/200".
		tvScoreProgress.setText(Integer.toString(MeController.getInstance().mPoints) + "/"
				+ MeController.getInstance().getNextLevelPoints());

		ProgressBar mypb = (ProgressBar) findViewById(R.id.pb_scroe_progress);
		// The bar gets the controller's ratio within the current level as is, with no scaling
		// here.
		mypb.setProgress(MeController.getInstance().getRatioInCurrentLevel());
		Log.v("time", "进度条" + MeController.getInstance().getRatioInCurrentLevel());
	}

	@Override
	public void onResume() {
		StatisticsTool.onResume("901105", "");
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

	// 弹出登出确认框
	public void showLogoutDialog() {
		// Only the confirm button acts: a successful logout sets MeActivity to show the login
		// page, returns RESULT_OK with an intent naming it and closes; a failure shows a toast.
		new AlertDialog.Builder(this)
		.setTitle("路况交通眼")
		.setIcon(R.drawable.icon)
		.setMessage("你确定要退出账号吗？")
		.setNegativeButton(
				"取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// 点击“取消”后的操作
					}
				})
				.setPositiveButton(
						"确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 点击“确认”后的操作
								if (MeController.getInstance()
										.logout(MeRankActivity.this)) {
									MeActivity.mIsLoginPage = true;
									Intent intent = new Intent();
									intent.setClass(
											MeRankActivity.this,
											MeActivity.class);
									MeRankActivity.this.setResult(
											RESULT_OK, intent);
									finish();
								} else {
									Toast.makeText(MeRankActivity.this,
											"退出账号失败",
											Toast.LENGTH_LONG)
											.show();
								}
								

							}
						}).show();
	}
}
