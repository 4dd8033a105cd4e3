/*
 * Shows the signed-in user's nickname, two distance totals and a paged list of point records
 * loaded from the server. Creation reads the user data, fills the header through initUserInfo,
 * shows a spinner and starts the first request. The refresh button restarts from offset zero, and
 * scrolling to the last row fetches the next page. Each request runs in getUserPointListAsy, which
 * shares loading, curryNum, josnResult, list and pointAdapter with the activity and changes the
 * list only in onPostExecute, on the UI thread.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.UserPointBean;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class MeMileActivity extends Activity implements OnScrollListener {
	private ListView pointList;
	LinearLayout loadMore;
	private ImageView mivPhoto;
	private TextView metNickname;
	TextView tvmiles;
	TextView tvtrack;
	private ProgressDialog mpDialog;
	/**
	 * Holds every row shown so far; the adapter is built over it, and a load whose flag is not
	 * "more" replaces it with a newly parsed list.
	 */
	List<UserPointBean> list = new ArrayList<UserPointBean>();
	/**
	 * Rows of the last "more" page, kept so onPostExecute can tell an empty page from a filled one
	 * and compute the scroll position.
	 */
	List<UserPointBean> lists = new ArrayList<UserPointBean>();
	MePointListAdapter pointAdapter ;
	/**
	 * Offset sent with each request; after each non-empty load it is set to the number of rows
	 * held, so the next page starts after them, and refresh sets it back to zero.
	 */
	int curryNum = 0;
	String pointType="miles";
	/**
	 * Raw response of the last request, written on the background thread and parsed in
	 * onPostExecute; null means the request returned nothing.
	 */
	String josnResult="";
	/** True while a point-list request is on its way; the list asks for no next page until it ends. */
	boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// 初始化用户数据
		MeController.getInstance().getUserInfo();
		// The controller's user data must be read before initLayout, which puts its nickname and
		// distances on screen.
		initLayout();
	}

	public void initLayout() {
		setContentView(R.layout.me_mile_layout);
		ImageButton ibReturn = (ImageButton) findViewById(R.id.me_miles_back);
		ImageButton ibReflesh = (ImageButton) findViewById(R.id.me_miles_reflesh);
		pointList = (ListView) this.findViewById(R.id.point_list);
		loadMore = (LinearLayout) this.findViewById(R.id.load_more);
		pointList.setOnScrollListener(this);
		// Returning true consumes the touches, so the pressed image shows while held and the
		// screen closes on ACTION_UP rather than through a click listener.
		ibReturn.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (view.getId()) {
				case R.id.me_miles_back:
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
		
		ibReflesh.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				int action = event.getAction();
				switch (view.getId()) {
				case R.id.me_miles_reflesh:
					switch (action) {
					case MotionEvent.ACTION_DOWN:
						view.setBackgroundResource(R.drawable.icon_refresh_pressed);
						break;
					case MotionEvent.ACTION_UP:
						view.setBackgroundResource(R.drawable.icon_refresh);
						// Resetting the offset makes the request start at the first row; its flag
						// is not "more", so onPostExecute replaces the list instead of appending.
						curryNum=0;
						MeController.getInstance().getUserInfo();
						initUserInfo();
						new getUserPointListAsy().execute("reflesh");
						break;
					}
					break;
				}
				return true;
			}
		});
		// 头像
		mivPhoto = (ImageView) findViewById(R.id.iv_miles_photo);
		// 评级昵称
		metNickname = (TextView) findViewById(R.id.tv_miles_nickname);
		metNickname.setText(MeController.getInstance().mNickName);
		tvmiles=(TextView) findViewById(R.id.detail_miles);
		tvtrack=(TextView) findViewById(R.id.detail_track);
		initUserInfo();
		// The spinner stays until the first request's onPostExecute dismisses it, or until the
		// user cancels it.
		showProgressDialog("加载数据中......");
		// Any flag other than "more" takes the replace path in onPostExecute, so this load fills
		// the list from offset zero.
		new getUserPointListAsy().execute("mroe");
		
		
		
	}
	/**
	 * Shows each distance as a whole part and one truncated decimal digit: a drive value of 2350
	 * gives 2350/1000 = 2 and 350/100 = 3, so "2.3公里"; a value of 850 takes the else branch and
	 * gives 850/100 = 8, "0.8公里".
	 */
	void initUserInfo(){
		if (MeController.getInstance().mDriveMiles > 1000) {
			int bigNum = MeController.getInstance().mDriveMiles / 1000;
			int smallNum = MeController.getInstance().mDriveMiles % 1000 / 100;
			tvmiles.setText(String.format("%d.%d", bigNum, smallNum) + "公里");
		} else {
			tvmiles.setText(String.format("0.%d",
					MeController.getInstance().mDriveMiles / 100) + "公里");
		}
		// Track uses a lower threshold of 500 but the same split: 750 gives 0 and 7, "0.7公里".
		if (MeController.getInstance().mTrackMiles> 500) {
			int bigNum = MeController.getInstance().mTrackMiles  / 1000;
			int smallNum = MeController.getInstance().mTrackMiles  % 1000 / 100;
			tvtrack.setText(String.format("%d.%d", bigNum, smallNum) + "公里");
		} else {
			tvtrack.setText(String.format("0.%d",
					MeController.getInstance().mTrackMiles / 100) + "公里");
		}
	}

	@Override
	public void onResume() {
		StatisticsTool.onResume("901107", "");
		super.onResume();
		// Keeps the screen on while visible; statistics start here and stop in onPause, so the two
		// calls stay paired.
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
		// On confirm, a successful logout marks MeActivity to show its login page, returns
		// RESULT_OK with an intent naming it and closes; a failed one shows a toast and keeps the
		// screen open.
		new AlertDialog.Builder(this)
				.setTitle("路况交通眼")
				.setIcon(R.drawable.icon)
				.setMessage("你确定要退出账号吗？")
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 点击“取消”后的操作
							}
						})
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// 点击“确认”后的操作
								if (MeController.getInstance().logout(
										MeMileActivity.this)) {
									MeActivity.mIsLoginPage = true;
									Intent intent = new Intent();
									intent.setClass(MeMileActivity.this,
											MeActivity.class);
									MeMileActivity.this.setResult(RESULT_OK,
											intent);
									finish();
								} else {
									Toast.makeText(MeMileActivity.this,
											"退出账号失败", Toast.LENGTH_LONG).show();
								}
							}
						}).show();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only logs positions; paging is driven by onScrollStateChanged.
		Log.v("point", "firstVisibleItem:" + firstVisibleItem+"visibleItemCount:"+visibleItemCount+"totalItemCount:"+totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// The next page is requested only after scrolling stops with the last row visible and no
		// request on its way. Any other scroll state hides the footer.
		if(scrollState==SCROLL_STATE_IDLE){
			if(!loading&&view.getLastVisiblePosition()==view.getCount()-1){
				//底部布局显示
				loadMore.setVisibility(View.VISIBLE);
				new getUserPointListAsy().execute("more");
				// Redraws the current rows at once; the new rows arrive later, when onPostExecute
				// builds a new adapter.
				if(pointAdapter!=null)
					pointAdapter.notifyDataSetChanged();
			}
		}else{
			loadMore.setVisibility(View.GONE);
		}
		
	}
	/**
	 * 用户数据请求
	 * 
	 *
	 */
	private class getUserPointListAsy extends AsyncTask<String, Void, Boolean> {
		/**
		 * Flag passed to execute: "more" appends the response to the list, any other value
		 * replaces it.
		 */
		String flage;
		@Override
		protected void onPreExecute() {
			// Set before the background work starts and cleared in onPostExecute, so scrolling
			// cannot start a second page request meanwhile.
			loading=true;
		}

		@Override
		protected Boolean doInBackground(String... params) {
		 
			flage=params[0];
			GetXMLByHTTP gxbh = new GetXMLByHTTP();

			int uid = MeController.getInstance().getUserId(MeMileActivity.this);

			// Asks for the rows after the first curryNum ones; the response goes to the shared
			// field, which onPostExecute reads after this returns.
			josnResult = gxbh.getUserPointList(uid, pointType, curryNum,
					MeMileActivity.this);
            if(josnResult!=null){
            	return true;
            }else{
            	return false;
            }
		}

		protected void onPostExecute(Boolean result) {
			loading=false;
			// The spinner is dismissed for every result; a request that returned null shows
			// nothing else.
			disMissProgressDialog();
			if (result) {
				try {
					JSONObject jb = JSONObject.parseObject(josnResult);
					if("more".equals(flage)){
					lists = JSONArray.parseArray(jb.getString("pointList"),UserPointBean.class);
					if(lists!=null&&lists.size()>0){
						list.addAll(lists);
						// After appending, the offset equals the number of rows held, e.g. 20 held
						// plus 10 new gives 30.
						curryNum = list.size();
						// A new adapter over the whole list resets the scroll position, hence the
						// setSelection below.
						pointAdapter=new MePointListAdapter(MeMileActivity.this,list);
						 pointList.setAdapter(pointAdapter);
						 // Moves back to five rows before the first new row: with 30 rows after a
						 // page of 10, 30 - 10 - 5 = 15.
						 pointList.setSelection(curryNum-lists.size()-5);//滚动后自动返回到当前是位置
						
						loadMore.setVisibility(View.GONE);
					}
					// An empty page ends paging for now: the footer is hidden, a toast says so,
					// and curryNum keeps its value.
					if(lists!=null&&lists.size()==0){
						
						loadMore.setVisibility(View.GONE);
						Toast.makeText(
								getApplicationContext(), "没有可显示的数据",
								Toast.LENGTH_SHORT).show();
					}
					}else{
						// Refresh and the first load replace the list, so curryNum is counted
						// again from the new rows.
						list = JSONArray.parseArray(jb.getString("pointList"),UserPointBean.class);
						
						if(list!=null&&list.size()>0){
							
							curryNum = list.size();
							pointAdapter=new MePointListAdapter(MeMileActivity.this,list);
							 pointList.setAdapter(pointAdapter);
							loadMore.setVisibility(View.GONE);
							pointAdapter.notifyDataSetChanged();
						}else{
							Toast.makeText(
									getApplicationContext(), "您还没有上报数据哦,快去使用把！",
									Toast.LENGTH_SHORT).show();
						}
					}

				} catch (Exception e) {
					// A parse failure or a missing field lands here and only shows a toast; list
					// and offset keep their values.
					Toast.makeText(
							getApplicationContext(), "数据请求失败！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * Cancellable, so the user can close it before the first load ends.
	 */
	public void showProgressDialog(String str) {
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(true);
		mpDialog.setMessage(str);
		mpDialog.show();
	}

	public void disMissProgressDialog() {
		// Null until showProgressDialog has run once.
		if (mpDialog != null) {
			mpDialog.dismiss();
		}
	}
}
