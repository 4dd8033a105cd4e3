/*
 * Shows a pop-up of rewards just earned: badges, a level-up notice, and point items with their
 * total. The user can share a screenshot of it to a social platform. Callers set the static
 * mReward and mCurrentShenji, then call startShow, which launches the activity; onCreate builds
 * the views and filldata reads those statics. Sharing captures the share layout, appends a footer
 * image below it, saves the result to a file and hands the text and path to SNSHandler. When a
 * share completes, the controller is told which platform was used. The screen closes on its close
 * or back button, or by itself after ten seconds.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.CommonUtil;

public class MeRewardsPopActivity extends Activity implements
		 View.OnTouchListener
		 {

	/**
	 * Set by the caller before startShow. filldata reads it in onCreate, and its point list must
	 * not be null because it is read without a check.
	 */
	public static MeController.Reward mReward;
	/**
	 * When true, filldata shows the level-up section with the controller's current level.
	 */
	public static boolean mCurrentShenji=false;//是否升级
	
	private IWXAPI iwxapi;//微信api
	static Context context;
	LinearLayout mWeiboLayout = null;//分享内容布局
	Button btn_share;//分享按钮
	Button btn_back;//返回按钮
	ImageButton btn_close;//关闭按钮
	String share_path="";
	String text = "";

	RelativeLayout layout_bagde;
	RelativeLayout layout_levelup;
	RelativeLayout layout_money;
	RelativeLayout layout_score;
	
	ListView listview_bagde;
	ListView listview_money;
	ListView listview_score;
	
	TextView tv_level;
	TextView tv_money;
	TextView tv_score;

	private View.OnTouchListener itemsOnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return true;
		}
	};

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// view层背景自定义
		setContentView(R.layout.me_rewards_pop_layout);
		init();
	}


	/**
	 * Starts the pop-up from any context. When the map tab is current, it first sets a flag on
	 * MyMapActivity and then launches the activity.
	 */
	public static void startShow(Context c) {
		context = c;
		if (Main.mCurTab == Main.TAB_INDEX_MAP) {
			MyMapActivity.isShowActivity = true;
		}
		Intent intent = new Intent();
		intent.setClass(c, MeRewardsPopActivity.class);
		c.startActivity(intent);
	}

	void init() {
		mWeiboLayout = (LinearLayout) findViewById(R.id.reward_share_content);
		btn_share = (Button) findViewById(R.id.rewardPop_btn_share);
		btn_back = (Button) findViewById(R.id.rewardPop_btn_back);	
		btn_close = (ImageButton)findViewById(R.id.me_rewards_pop_close);
		
		btn_share.setOnTouchListener(this);
		btn_back.setOnTouchListener(this);
		btn_close.setOnTouchListener(this);
		
		layout_bagde = (RelativeLayout)findViewById(R.id.reward_layout_badge);
		layout_levelup = (RelativeLayout)findViewById(R.id.reward_layout_levelup);
		layout_money = (RelativeLayout)findViewById(R.id.reward_layout_money);
		layout_score = (RelativeLayout)findViewById(R.id.reward_layout_score);
		listview_bagde = (ListView)findViewById(R.id.reward_list_badge);
		tv_level = (TextView)findViewById(R.id.reward_tv_level);
		tv_money = (TextView)findViewById(R.id.reward_tv_money);
		listview_money = (ListView)findViewById(R.id.reward_list_money);
		tv_score = (TextView)findViewById(R.id.reward_tv_score);
		listview_score = (ListView)findViewById(R.id.reward_list_score);
		
		filldata();
		
		// 10秒后自动关闭
		Timer timer = new Timer();
		// The task runs on the Timer's own thread ten seconds after init and closes the pop-up
		// even if the user is still on it.
		TimerTask task = new TimerTask() {
				@Override
				public void run() {
					try {
						finish();
					} catch (Exception e) {
						 e.printStackTrace();
					}
				}
			};
			timer.schedule(task, 10000);
	}
	

	void filldata(){
		// Badges are optional: a null or empty list leaves the badge section as the layout defines
		// it, while the points section is always filled.
		if(mReward.mBadges!=null&&mReward.mBadges.size()>0){
			//显示徽章部分
			layout_bagde.setVisibility(View.VISIBLE);
			MeRewardsPopBadgeAdapter badgeAdapter = new MeRewardsPopBadgeAdapter(this,mReward.mBadges);
			listview_bagde.setAdapter(badgeAdapter);
		}
		if (mCurrentShenji){
			layout_levelup.setVisibility(View.VISIBLE);
			tv_level.setText("恭喜您升级至"+MeController.getInstance().mLevel+"级");
		}
		//显示积分部分
		
		MeRewardsPopCreditAdapter creditAdapter = new MeRewardsPopCreditAdapter(this,mReward.mRewardPoints);
		listview_score.setAdapter(creditAdapter);
		// Sums every item's mPoint. For points 5, 10 and 20 the label shows 35, and an empty list
		// shows 0.
		int length = mReward.mRewardPoints.size();
		int totalPoint = 0;
		for(int i=0;i<length;i++){
			totalPoint +=mReward.mRewardPoints.get(i).mPoint;
		}
		tv_score.setText(totalPoint+"");
	}
	
	private Bitmap scaleBitmap(Bitmap bitmap, float scale) {
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		return Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Stacks secondBitmap under firstBitmap after scaling it to firstBitmap's width, keeping its
	 * aspect ratio. For a 720-wide first image and a 360×100 footer, scale is 2.0 and height is
	 * 200, so the result is 720 wide and 200 taller than the first image.
	 */
	private Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap) {
		int width = firstBitmap.getWidth();
	
		int height = (int) (width / (float) secondBitmap.getWidth() * secondBitmap.getHeight());
		float scale = width / (float) secondBitmap.getWidth();
		Log.v("zc", "scale is" + scale);
		Log.v("zc","secondBitmap.width is" + secondBitmap.getWidth());
		Log.v("zc","secondBitmap.height is" + secondBitmap.getHeight());
		    Bitmap secondBitmap_scale = scaleBitmap(secondBitmap,scale);
		Log.v("zc","width is" + width);
		Bitmap bitmap = Bitmap.createBitmap(width, firstBitmap.getHeight()
				+ height, firstBitmap.getConfig());
		Canvas canvas = new Canvas(bitmap);

		canvas.drawBitmap(firstBitmap, new Matrix(), null);
		// The footer starts at the first image's bottom edge, so the two images do not overlap.
		canvas.drawBitmap(secondBitmap_scale, 0, firstBitmap.getHeight(), null);

		return bitmap;
	}

	void goTransformShare() {
		
		// 获取截屏
		View view = mWeiboLayout;
		// The drawing cache is switched on only if it was off, and switched back off afterwards,
		// so the view's own setting is restored.
		boolean bIsCacheEnabled = view.isDrawingCacheEnabled();
		if (!bIsCacheEnabled)
			view.setDrawingCacheEnabled(true);
		Bitmap bmp = view.getDrawingCache();
		Bitmap doneBmp;
		// With no cached image, nothing is saved or shared, and the button release has no visible
		// effect.
		if(bmp!=null){
			Bitmap bmp_vcode = BitmapFactory.decodeResource(getResources(), R.drawable.share_footer);
			doneBmp = mergeBitmap(bmp,bmp_vcode);	
			

		share_path =  Main.getIconPath();
		// The merged image is always written to the same file name under the icon path,
		// overwriting any earlier share image.
		share_path = share_path + "icon_search_black.png";

		try {
			CommonUtil.saveMyBitmap(share_path, doneBmp);
		} catch (IOException e1) {
			// If the save fails, the method returns before sharing, so no share is attempted.
			return;
		}

		if (!bIsCacheEnabled)
			view.setDrawingCacheEnabled(false);
		// The source, footer and merged bitmaps are recycled once the file is written, because
		// only the saved path is passed to the share.
		if(bmp!=null&&!bmp.isRecycled()){
			bmp.recycle();
		}
		if(bmp_vcode!=null&&!bmp_vcode.isRecycled()){
			bmp_vcode.recycle();
		}
		if(doneBmp!=null&&!doneBmp.isRecycled()){
			doneBmp.recycle();
		}
		
		text = "我获得了#示例应用#的奖励。@示例应用 ——城市路况、城际路况、交通微博、交互路况。下载：http://download.example";
		Log.v("time", "share_path=" + share_path);
		
		// The listener is set before shareSNS, so the result of this share reaches it.
		SNSHandler.setShareListener(new PlatformActionListener(){
		       

			@Override
			public void onError(Platform platform, int action, Throwable t) {
				Log.v("zc", "分享失败");
			}

			@Override
			public void onCancel(Platform platform, int action) {
				Log.v("zc", "分享取消");
			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
				Toast.makeText(getApplicationContext(), "正在分享，请稍后...", Toast.LENGTH_SHORT).show();
				Log.v("zc", "分享成功" + res.toString());
				
				// Platform names map to 0 through 4 for the reward request. A name not listed
				// keeps 0, the same number as Sina Weibo.
				int no = 0;
				if(platform.getName().equals(SinaWeibo.NAME)){
					no = 0;
				}else if(platform.getName().equals(TencentWeibo.NAME)){
					no = 1;
				}else if(platform.getName().equals(Wechat.NAME)){
					no = 2;
				}else if(platform.getName().equals(WechatMoments.NAME)){
					no = 3;
				}else if(platform.getName().equals(QZone.NAME)){
					no = 4;
				}
				//发送新奖励接口
				MeController.getInstance().weiboUpdateNew(no,text, share_path);
				// After reporting the share, the controller shows its reward prompt from this
				// activity.
				MeController.getInstance().startRewardTishi(MeRewardsPopActivity.this);
			}
		});
		
		

		SNSHandler.shareSNS(this, text, share_path);
	
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Handles the close, share and back buttons: the press image shows on ACTION_DOWN, and the
		// action runs on ACTION_UP.
		int action = event.getAction();
		
		switch (v.getId()) {
		case R.id.me_rewards_pop_close:
			switch(action){
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.icon_close_pressed);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.icon_close);
				finish();
				break;
			}
			break;
		case R.id.rewardPop_btn_share:
			Log.v("time", "分享微博");
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_green_dn);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.button_green_up);
				goTransformShare();
				break;
			}
			break;
		case R.id.rewardPop_btn_back:
			
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_white_dn);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.button_white_up);
				finish();
				break;
			}
			
			break;
			
			
		default:
			break;
		}
		// Returning false lets each view's own touch handling run after this listener.
		return false;

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
