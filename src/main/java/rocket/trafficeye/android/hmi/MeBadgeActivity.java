/*
 * Shows the user's badge wall as a grid of 30 badge images. Earned badges, as reported by
 * MeController.hasBadge, come first and show their own image; the rest follow as a dimmed
 * placeholder. initLayout fills the static lstBageID with drawable ids, and the inner adapter
 * reads that list for its count, items and cells. getView records in the static showMap whether
 * each position is earned, and the click handler reads that map to choose between opening
 * MeBadgeDetailActivity and showing a toast. badgeResIdToId turns a drawable id into the
 * MeController badge id, which is used for hasBadge checks and handed to the detail page through
 * its static msBadgeId.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class MeBadgeActivity extends Activity {
	private TextView metNickname;
	private ImageView mivPhoto;
	/**
	 * Drawable ids in grid order, earned ones first. The list is static so the adapter can share
	 * it, and initLayout clears and rebuilds it each time it runs.
	 */
	public static List<Integer> lstBageID = new ArrayList<Integer>();
	/**
	 * Keyed by grid position: getView writes 1 for an earned badge and -1 for an unearned one, so
	 * only positions that have already been drawn have an entry.
	 */
	public static Map<Integer, Integer> showMap = new HashMap<Integer, Integer>();//能显示的图标哪是1
	
	private ViewAdapter viewAdapter = null;
	/**
	 * Request code passed with each start of MeBadgeDetailActivity from either grid listener.
	 */
	final private int RET_EDIT = 102;	
	private int hasBadge = 0;
	/**
	 * Fixed denominator of the counter text; it matches the 30 drawables listed in initLayout.
	 */
	private int totalBadge = 30;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before setContentView in initLayout, because a window feature can't be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        initLayout();
        MeController.getInstance().getUserInfo();
    }
    
    public void initLayout() {
    	this.setContentView(R.layout.me_badge_layout);
    	ImageButton ibReturn = (ImageButton) findViewById(R.id.me_badge_back);
        // Handles raw touches rather than clicks: DOWN swaps in the pressed image, and UP restores
        // the normal image and closes the page. Every event returns true, so the button consumes
        // the whole gesture.
        ibReturn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (view.getId()) {
				case R.id.me_badge_back:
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
    	mivPhoto = (ImageView)findViewById(R.id.iv_badge_photo);
    	metNickname = (TextView)findViewById(R.id.tv_badge_nickname);
		metNickname.setText(MeController.getInstance().mNickName);
    	
    	Log.v("time", "--------------------------初始化徽章列表");
		//默认实现全部的id，
		viewAdapter = new ViewAdapter(this);
		// Thirty drawable ids in a fixed group order: events, logins, mileage, registration,
		// track, weibo. This order is kept within both the earned group and the unearned group.
		List<Integer> templist = new ArrayList<Integer>();
		
		templist.add(R.drawable.badge_event_1);
		templist.add(R.drawable.badge_event_5);
		templist.add(R.drawable.badge_event_10);
		templist.add(R.drawable.badge_event_20);
		templist.add(R.drawable.badge_event_50);
		templist.add(R.drawable.badge_event_100);
		templist.add(R.drawable.badge_event_200);
		templist.add(R.drawable.badge_event_500);
		
		templist.add(R.drawable.badge_login_7days);
		templist.add(R.drawable.badge_login_21days);
		
		templist.add(R.drawable.badge_milage_3km);
		templist.add(R.drawable.badge_milage_10km);
		templist.add(R.drawable.badge_milage_50km);
		templist.add(R.drawable.badge_milage_100km);
		templist.add(R.drawable.badge_milage_500km);
		templist.add(R.drawable.badge_milage_1000km);
		templist.add(R.drawable.badge_milage_5000km);
		templist.add(R.drawable.badge_milage_10000km);
		
		templist.add(R.drawable.badge_register);
		templist.add(R.drawable.badge_register_complete);
		
		templist.add(R.drawable.badge_track_3km);
		templist.add(R.drawable.badge_track_10km);
		templist.add(R.drawable.badge_track_50km);
		templist.add(R.drawable.badge_track_100km);
		templist.add(R.drawable.badge_track_500km);
		templist.add(R.drawable.badge_track_1000km);
		templist.add(R.drawable.badge_track_5000km);
		templist.add(R.drawable.badge_track_10000km);
		
		templist.add(R.drawable.badge_weibo_first);
		templist.add(R.drawable.badge_weibo_sina_qq);
		
		// 已获得的徽章排在前面
		lstBageID.clear();
		int id = 0;
		// Moves earned entries into lstBageID. After a remove, the i-- makes the loop recheck the
		// same index, which now holds the next entry. Example: with [A,B,C] and B earned, B is
		// removed at i=1, i drops to 0, the loop step makes it 1, and C is checked instead of
		// skipped.
		for(int i=0;i<templist.size();i++){
			id = badgeResIdToId(templist.get(i));
			//从templist.get(i)能转换成id。id也能对应起来。
			if(MeController.getInstance().hasBadge(id)){
				lstBageID.add(templist.get(i));
				Log.v("sdk", "徽章id="+id);
				
				templist.remove(i);
				i--;
				
			}
		}
		// Taken before unearned ids are appended, so it counts earned badges only; with 4 earned
		// the counter reads 4/30.
		hasBadge = lstBageID.size();
		TextView tvBadgeCount = (TextView)findViewById(R.id.badge_count);
		tvBadgeCount.setText(hasBadge+"/"+totalBadge);
		
		//未获得的徽章拼接在后面
		for(int i=0;i<templist.size();i++){
			//templist.get里边是id不是I值
			lstBageID.add(templist.get(i));
		}
		
		
		GridView lstBadge = (GridView) findViewById(R.id.badge_list);
		// A transparent selector removes the grid's default highlight on the selected cell.
		lstBadge.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lstBadge.setAdapter(viewAdapter);
		
		// This fires on focus or keyboard selection and opens the detail page for an earned badge,
		// as a click does.
		lstBadge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				viewAdapter.setSelectItem(position);
				int badge_id = lstBageID.get(position);
				if (!MeController.getInstance().hasBadge(badgeResIdToId(badge_id)))
					return;
				// The detail page reads this static in its onCreate, so it has to be set before
				// startActivityForResult.
				MeBadgeDetailActivity.msBadgeId = badgeResIdToId(badge_id);//res -> des
				// 跳转至徽章详情页
				Intent intent = new Intent();
				intent.setClass(MeBadgeActivity.this, MeBadgeDetailActivity.class);
				startActivityForResult(intent, RET_EDIT);		
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});	
		
		lstBadge.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				viewAdapter.setSelectItem(position);
				viewAdapter.notifyDataSetInvalidated();
				// Decides on the flag getView stored for this position, so only a badge drawn as
				// earned opens its detail page; any other badge shows an encouragement toast.
				if (1 == showMap.get(position)) {
					int badge_id = lstBageID.get(position);
					MeBadgeDetailActivity.msBadgeId = badgeResIdToId(badge_id);//res -> des
					// 跳转至徽章详情页
					Intent intent = new Intent();
					intent.setClass(MeBadgeActivity.this, MeBadgeDetailActivity.class);
					startActivityForResult(intent, RET_EDIT);					
				} else {
					Toast.makeText(MeBadgeActivity.this, "想要看我的庐山真面目，继续加油吧！", Toast.LENGTH_LONG).show();
				}			
			}
		});	
		Log.v("time", "--------------------------初始化徽章列表etAdapter完毕");
    }
    
    
    //友盟代码
    @Override    
    public void onResume() {
       // These analytics calls are paired with the ones in onPause. The keep-screen-on flag keeps
       // the display awake while this page is in front.
       StatisticsTool.onResume( "901108", "");
       super.onResume();
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       MobclickAgent.onResume(this);
    }

    
    @Override    
    public void onPause() {
    	StatisticsTool.onPause();
       super.onPause();
       MobclickAgent.onPause(this);
    }
    
    // 徽章图片资源id转换为徽章id
    int  badgeResIdToId(int id){
    	// Maps each of the 30 badge drawables to its MeController badge id. Any other id matches
    	// no case and returns 0, which callers then pass on to hasBadge or to the detail page.
    	int des_id = 0;
    	switch (id) {
    	case R.drawable.badge_event_1:
    		des_id = MeController.BADGE_EVENT_1;
    		break;
    	case R.drawable.badge_event_10:
    		des_id = MeController.BADGE_EVENT_10;
    		break;
    	case R.drawable.badge_event_100:
    		des_id = MeController.BADGE_EVENT_100;
    		break;
    	case R.drawable.badge_event_20:
    		des_id = MeController.BADGE_EVENT_20;
    		break;
    	case R.drawable.badge_event_200:
    		des_id = MeController.BADGE_EVENT_200;
    		break;
    	case R.drawable.badge_event_5:
    		des_id = MeController.BADGE_EVENT_5;
    		break;
    	case R.drawable.badge_event_50:
    		des_id = MeController.BADGE_EVENT_50;
    		break;
    	case R.drawable.badge_event_500:
    		des_id = MeController.BADGE_EVENT_500;
    		break;
    		
    	case R.drawable.badge_login_21days:
    		des_id = MeController.BADGE_MANIAC;
    		break;
    	case R.drawable.badge_login_7days:
    		des_id = MeController.BADGE_ENTHUSIAST;
    		break;
    		
    	case R.drawable.badge_milage_10000km:
    		des_id = MeController.BADGE_MILAGE_10000;
    		break;
    	case R.drawable.badge_milage_1000km:
    		des_id = MeController.BADGE_SUPER_RIDER;
    		break;
    	case R.drawable.badge_milage_100km:
    		des_id = MeController.BADGE_RIDER;
    		break;
    	case R.drawable.badge_milage_10km:
    		des_id = MeController.BADGE_MILAGE_10;
    		break;
    	case R.drawable.badge_milage_3km:
    		des_id = MeController.BADGE_NEW_DRIVER;
    		break;
    	case R.drawable.badge_milage_5000km:
    		des_id = MeController.BADGE_MILAGE_5000;
    		break;
    	case R.drawable.badge_milage_500km:
    		des_id = MeController.BADGE_ROAD_MAN;
    		break;
    	case R.drawable.badge_milage_50km:
    		des_id = MeController.BADGE_OLD_DRIVER;
    		break;
    		
    	case R.drawable.badge_register:
    		des_id = MeController.BADGE_IDENTITY;
    		break;
    	case R.drawable.badge_register_complete:
    		des_id = MeController.BADGE_FREEMAN;
    		break;
    		
    	case R.drawable.badge_track_10000km:
    		des_id = MeController.BADGE_TRACK_10000;
    		break;
    	case R.drawable.badge_track_1000km:
    		des_id = MeController.BADGE_TRACK_1000;
    		break;
    	case R.drawable.badge_track_100km:
    		des_id = MeController.BADGE_TRACK_100;
    		break;
    	case R.drawable.badge_track_10km:
    		des_id = MeController.BADGE_TRACK_10;
    		break;
    	case R.drawable.badge_track_3km:
    		des_id = MeController.BADGE_TRACK_3;
    		break;
    	case R.drawable.badge_track_5000km:
    		des_id = MeController.BADGE_TRACK_5000;
    		break;
    	case R.drawable.badge_track_500km:
    		des_id = MeController.BADGE_TRACK_500;
    		break;
    	case R.drawable.badge_track_50km:
    		des_id = MeController.BADGE_TRACK_50;
    		break;
    		
    	case R.drawable.badge_weibo_first:
    		des_id = MeController.BADGE_SHARER;
    		break;
    	case R.drawable.badge_weibo_sina_qq:
    		des_id = MeController.BADGE_WEIBOER;
    		break;	
    	}
    	return des_id;
    }
       
    
    /**
     * Adapter over the static lstBageID: each position is also its item id, and each cell is one
     * ImageView cached in a ViewHolder tag.
     */
    private class ViewAdapter extends BaseAdapter {
    	
    	private Context context;
    	private int selectedIndex = -1;
    	
    	public ViewAdapter(Context context) {
    		this.context = context;
    	}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Bitmap bmp = null;
			Resources res;
			
			if (lstBageID.get(position) instanceof Integer) {
				int badge_id = lstBageID.get(position);
				ViewHolder viewHolder;
				// Inflates a cell only when no recycled view is offered. A recycled view already
				// carries its ViewHolder in the tag, so findViewById is skipped.
				if (convertView == null) {				
					LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = (LinearLayout)inflater.inflate(R.layout.me_badge_adapter, null);
					
					viewHolder = new ViewHolder();
					viewHolder.ivBadge = (ImageView) convertView.findViewById(R.id.iv_badge_new);
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder)convertView.getTag();				
				}
				
				// 已获得的徽章显示原图，未获得的显示未知图标
				int id = badgeResIdToId(badge_id);
				// An earned badge shows its own image at alpha 200 of 255; an unearned one shows
				// the shared unknown image at alpha 84. Both images are decoded on every call and
				// scaled to 70x70 pixels.
				if(MeController.getInstance().hasBadge(id)){
					viewHolder.ivBadge.setAlpha(200);//设置不透明度。
					res = MeBadgeActivity.this.getResources();
					bmp = BitmapFactory.decodeResource(res, badge_id);
					bmp = Bitmap.createScaledBitmap(bmp, 70, 70, true);
					viewHolder.ivBadge.setImageBitmap(bmp);
					// Recorded here because the click handler decides on this map rather than
					// calling hasBadge again.
					showMap.put(position, 1);
				} else {
					viewHolder.ivBadge.setAlpha(84);
					bmp = BitmapFactory.decodeResource(MeBadgeActivity.this.getResources(), R.drawable.badge_unknown);
					bmp = Bitmap.createScaledBitmap(bmp, 70, 70, true);
					viewHolder.ivBadge.setImageBitmap(bmp);
					showMap.put(position, -1);
				}			
			}			
			return convertView;
		}
		
		private class ViewHolder {
			public ImageView ivBadge;
			public TextView tv_badge;
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		public int getCount() {
			return lstBageID.size();
		}

		public Object getItem(int position) {
			return lstBageID.get(position);
		}
    	
    	/**
    	 * Stores the tapped or selected position; both grid listeners call this before they act.
    	 */
    	public void setSelectItem(int selectItem){
    		selectedIndex = selectItem;
    	}
    }
    
    //这是事件处理
    public void showLogoutDialog() {
        // Asks for confirmation before logging out. The negative button's handler is empty, so
        // choosing it only dismisses the dialog.
        new AlertDialog.Builder(this)
        .setTitle("路况交通眼")
        .setIcon(R.drawable.icon)
        .setMessage("你确定要退出账号吗？")
        .setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int whichButton) {

                    }
                })
         .setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        	// Only after a successful logout is MeActivity flagged to show its
                        	// login page and a RESULT_OK result set before this page closes. A
                        	// failed logout keeps the page open and shows a toast.
                        	if (MeController.getInstance().logout(MeBadgeActivity.this)) {
                        		MeActivity.mIsLoginPage = true;
                        		
                		        Intent intent = new Intent();
                		        intent.setClass(MeBadgeActivity.this, MeActivity.class);
                		        MeBadgeActivity.this.setResult(RESULT_OK, intent);
                		        //setResult用于设置返回状态,和返回用的键值对在这里设了。
                		        finish();                         	
                        	} else {
                        		Toast.makeText(MeBadgeActivity.this, "退出账号失败", Toast.LENGTH_LONG).show();
                        	}
                        }
                    }).show();//create然后 show()
    }


}
