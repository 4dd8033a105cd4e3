/*
 * Shows one badge's image, title and earning condition on a title-less page with a back button.
 * The badge is chosen by the static msBadgeId, which MeBadgeActivity sets just before it starts
 * this activity. initLayout reads the value once, during onCreate, and maps it through a switch to
 * a drawable and two strings. The analytics calls and the keep-screen-on flag in onResume are
 * paired with the calls in onPause.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

/*
 * 徽章详情页Activity
 */
public class MeBadgeDetailActivity extends Activity {

	/**
	 * MeController badge id to display. It is package-private and static so MeBadgeActivity can
	 * set it before starting this page, and it keeps its last value between openings.
	 */
	static int msBadgeId = 0;
	
    /**
     * The layout is built only here, so a change to msBadgeId after creation is not shown until
     * the page is created again.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
    }

    //友盟
    @Override    
    public void onResume() {
       StatisticsTool.onResume("901111", "");
       // Keeps the display awake while this page is in front; the analytics start here and stop in
       // onPause.
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       super.onResume();
       MobclickAgent.onResume(this);//友盟统计        
    }

    @Override    
    public void onPause() {
    	StatisticsTool.onPause();
       super.onPause();
       MobclickAgent.onPause(this);//会话统计
    }
    
    public void initLayout() {
    	// Called from onCreate before setContentView, which is the only point at which a window
    	// feature can still be requested.
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	this.setContentView(R.layout.me_badge_detail_layout);
    	ImageButton btnReturn = (ImageButton)findViewById(R.id.me_badge_detail_back);
    	// DOWN swaps in the pressed image, and UP restores the normal image and closes the page.
    	// Every event returns true, so the button consumes the whole gesture.
    	btnReturn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (view.getId()) {
				case R.id.me_badge_detail_back:
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						view.setBackgroundResource(R.drawable.icon_back_pressed);
						return true;
					case MotionEvent.ACTION_UP:
						view.setBackgroundResource(R.drawable.icon_back);
						finish();
						return true;
					}
					break;
				}
				return true;
			}
		});  
    	
    	// Fallbacks for a msBadgeId that matches no case: drawable id 0 and null name and
    	// condition.
    	int id = 0;
    	String name = null;
    	String condition = null;
    	ImageView ivBradge = (ImageView)findViewById(R.id.badge_image); 
    	
    	// Each case pairs a MeController badge id with the same drawable that
    	// MeBadgeActivity.badgeResIdToId maps to it, so the detail page shows the image the grid
    	// showed. The cases are not in grid order; the 10 and 500 event badges come last.
    	switch (msBadgeId) {
    	case MeController.BADGE_EVENT_1:
    		id = R.drawable.badge_event_1;
    		name = new String("首次上报交通事件");
    		condition = new String("首次上报交通事件");
    		break;
    	case MeController.BADGE_EVENT_100:
    		id = R.drawable.badge_event_100;
    		name = new String("上报 100 件交通事件");
    		condition = new String("上报 100 件交通事件");
    		break;
    	case MeController.BADGE_EVENT_20:
    		id = R.drawable.badge_event_20;
    		name = new String("上报 20 件交通事件");
    		condition = new String("上报 20 件交通事件");
    		break;
    	case MeController.BADGE_EVENT_200:
    		id = R.drawable.badge_event_200;
    		name = new String("上报 200 件交通事件");
    		condition = new String("上报 200件交通事件");
    		break;
    	case MeController.BADGE_EVENT_5:
    		id = R.drawable.badge_event_5;
    		name = new String("上报 5 件交通事件");
    		condition = new String("上报 5 件交通事件");
    		break;
    	case MeController.BADGE_EVENT_50:
    		id = R.drawable.badge_event_50;
    		name = new String("上报 50 件交通事件");
    		condition = new String("上报 50 件交通事件");
    		break;
    		
    	// For the login, registration and weibo badges the name is a title and the condition is a
    	// separate rule. For the count and distance badges both strings state the same goal.
    	case MeController.BADGE_MANIAC:
    		id = R.drawable.badge_login_21days;
    		name = new String("铁杆用户");
    		condition = new String("连续21日登录");
    		break;
    	case MeController.BADGE_ENTHUSIAST:
    		id = R.drawable.badge_login_7days;
    		name = new String("忠实用户");
    		condition = new String("连续7日登录");
    		break;
    		
    	case MeController.BADGE_MILAGE_5000:
    		id = R.drawable.badge_milage_5000km;
    		name = new String("累计行驶 5000km");
    		condition = new String("累计行驶 5000km");
    		break;
    	case MeController.BADGE_SUPER_RIDER:
    		id = R.drawable.badge_milage_1000km;
    		name = new String("累计行驶1000km");
    		condition = new String("累计行驶 1000km");
    		break;
    	case MeController.BADGE_ROAD_MAN:
    		id = R.drawable.badge_milage_500km;
    		name = new String("累计行驶500km");
    		condition = new String("累计行驶500km");
    		break;
    	case MeController.BADGE_NEW_DRIVER:
    		id = R.drawable.badge_milage_3km;
    		name = new String("累计行驶3km");
    		condition = new String("累计行驶3km");
    		break;
    	case MeController.BADGE_MILAGE_10:
    		id = R.drawable.badge_milage_10km;
    		name = new String("累计行驶 10km");
    		condition = new String("累计行驶 10km");
    		break;
    	case MeController.BADGE_MILAGE_10000:
    		id = R.drawable.badge_milage_10000km;
    		name = new String("累计行驶10000km");
    		condition = new String("累计行驶10000km");
    		break;
    	case MeController.BADGE_OLD_DRIVER:
    		id = R.drawable.badge_milage_50km;
    		name = new String("累计行驶 50km");
    		condition = new String("累计行驶 50km");
    		break;
    	case MeController.BADGE_RIDER:
    		id = R.drawable.badge_milage_100km;
    		name = new String("累计行驶100km");
    		condition = new String("累计行驶100km");
    		break;
    		
    	case MeController.BADGE_IDENTITY:
    		id = R.drawable.badge_register;
    		name = new String("新人徽章");
    		condition = new String("注册账号");
    		break;
    	case MeController.BADGE_FREEMAN:
    		id = R.drawable.badge_register_complete;
    		name = new String("诚信用户");
    		condition = new String("个人资料完整度100%");
    		break;
    		
    	case MeController.BADGE_TRACK_1000:
    		id = R.drawable.badge_track_1000km;
    		name = new String("累计行驶1000km");
    		condition = new String("累计行驶1000km");
    		break;	
    	case MeController.BADGE_TRACK_5000:
    		id = R.drawable.badge_track_5000km;
    		name = new String("累计行驶5000km");
    		condition = new String("累计行驶5000km");
    		break;
    	case MeController.BADGE_TRACK_500:
    		id = R.drawable.badge_track_500km;
    		name = new String("路况贡献 500km");
    		condition = new String("路况贡献 500km");
    		break;
    	case MeController.BADGE_TRACK_100:
    		id = R.drawable.badge_track_100km;
    		name = new String("路况贡献 100km");
    		condition = new String("路况贡献 100km");
    		break;
    	case MeController.BADGE_TRACK_50:
    		id = R.drawable.badge_track_50km;
    		name = new String("路况贡献 50km");
    		condition = new String("路况贡献 50km");
    		break;
    	case MeController.BADGE_TRACK_10:
    		id = R.drawable.badge_track_10km;
    		name = new String("路况贡献 10km");
    		condition = new String("路况贡献 10km");
    		break;
    	case MeController.BADGE_TRACK_3:
    		id = R.drawable.badge_track_3km;
    		name = new String("路况贡献 3km");
    		condition = new String("路况贡献 3km");
    		break;	
    	case MeController.BADGE_TRACK_10000:
    		id = R.drawable.badge_track_10000km;
    		name = new String("上报10000km");
    		condition = new String("上报10000km");
    		break;
    		
    	case MeController.BADGE_SHARER:
    		id = R.drawable.badge_weibo_first;
    		name = new String("一鸣惊人");
    		condition = new String("第一次分享微博");
    		break;

    	case MeController.BADGE_WEIBOER:
    		id = R.drawable.badge_weibo_sina_qq;
    		name = new String("微博潮人");
    		condition = new String("新浪与腾讯微博各分享一次");
    		break;
    		
		case MeController.BADGE_EVENT_10:
			id = R.drawable.badge_event_10;
			name = new String("上报 10 件交通事件");
			condition = new String("上报 10 件交通事件");
			break;
		case MeController.BADGE_EVENT_500:
			id = R.drawable.badge_event_500;
			name = new String("上报 500 件交通事件");
			condition = new String("上报 500 件交通事件");
			break;	
		}
    	// The image, name and condition all come from the single case matched above.
    	ivBradge.setImageResource(id);
  	
    	TextView tvBadgeName = (TextView)findViewById(R.id.tv_badge_name);
    	tvBadgeName.setText(name);
    	TextView tvBadgeCondition = (TextView)findViewById(R.id.tv_badge_condition);
    	tvBadgeCondition.setText(condition);
    }
}
