/*
 * Shows the signed-in user's nickname, point total and level progress from MeController, and below
 * it a paged list of the user's point records fetched from the server. Each page is fetched by
 * getUserPointListAsy, which sends the number of rows already held as the offset. A "more" result
 * is appended to the list and a "reflesh" result replaces it. The loading flag is set in
 * onPreExecute and cleared in onPostExecute; while it is set, neither the scroll listener nor the
 * refresh button starts another request.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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

/**
 * Registers itself as the list's scroll listener so that stopping at the bottom row can fetch the
 * next page.
 */
public class MeCreditActivity extends Activity implements
		AbsListView.OnScrollListener{
	// 我的积分
	// 积分明细

	// 头像+昵称
	private ImageView mivPhoto;
	private TextView metNickname;
	private ListView pointList;
	LinearLayout loadMoreEnd;
	TextView tvCredit;
	TextView tvScoreProgress;
	ProgressBar mypb;
	MePointListAdapter pointAdapter;
	/**
	 * Every row loaded so far, handed to the adapter; a "more" page is appended here and a
	 * "reflesh" page replaces it.
	 */
	List<UserPointBean> list = new ArrayList<UserPointBean>();
	/**
	 * Holds only the rows of the latest "more" page, used to place the selection after appending.
	 */
	List<UserPointBean> lists = new ArrayList<UserPointBean>();
	/**
	 * Offset sent with each request: reset to zero before a reload, otherwise the size of list
	 * after the last successful page.
	 */
	int curryNum = 0;
	int firstIterm = 0;         
	int lastIterm=15;
	/**
	 * Raw response written by doInBackground on the worker thread and read by onPostExecute;
	 * AsyncTask makes that write visible to the UI thread.
	 */
	String josnResult="";
	/** True while a list request is on its way; no other starts until it ends. */
	boolean loading;
	private ProgressDialog mpDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before a content view is set, which initLayout does.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// Fills MeController's nickname and points before initLayout reads them.
		MeController.getInstance().getUserInfo();
		initLayout();
	}

	public void initLayout()
	{
		setContentView(R.layout.me_credit_layout);
		
		ImageButton ibReturn = (ImageButton)findViewById(R.id.me_credit_back);	//返回按钮
		ImageButton ibRefresh = (ImageButton)findViewById(R.id.me_credit_refresh);	//刷新按钮
		pointList = (ListView)findViewById(R.id.point_list);
		loadMoreEnd=(LinearLayout) findViewById(R.id.load_more_end);
		pointList.setOnScrollListener(this);
		
		// Returns true for every event, so this listener alone handles the button: the pressed
		// image on ACTION_DOWN, then the normal image and finish on ACTION_UP.
		ibReturn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
				switch(v.getId())
				{
				case R.id.me_credit_back:
					switch(action)
					{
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
		
		ibRefresh.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
				switch(v.getId())
				{
				case R.id.me_credit_refresh:
					switch(action)
					{
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.icon_refresh_pressed);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.icon_refresh);
						// A tap while a request is pending does nothing, so two list requests
						// never overlap.
						if(loading)
							break;
						//刷新界面信息
						curryNum=0;
						MeController.getInstance().getUserInfo();
						initUserInfo();
						new getUserPointListAsy().execute("reflesh");
						pointList.setSelection(0);
						if(pointAdapter!=null)
							pointAdapter.notifyDataSetChanged();
						break;
					}
					break;
				}
				
				return true;
			}
		});
		
		
		//以下为用户信息
		mivPhoto = (ImageView)findViewById(R.id.iv_credit_photo);	
		metNickname = (TextView)findViewById(R.id.tv_credit_nickname);		
		metNickname.setText(MeController.getInstance().mNickName);		
		tvCredit = (TextView)findViewById(R.id.detail_credit);			
		tvScoreProgress = (TextView)findViewById(R.id.tv_score);			 
		mypb=(ProgressBar) findViewById(R.id.pb_scroe_progress);
			
		initUserInfo();
		
		//以下为积分列表信息
		new getUserPointListAsy().execute("more");
	}
	
	/**
	 * Point total shown as "N积分", then "points/next-level points" and the bar at MeController's
	 * ratio within the current level; with 120 points and 300 needed for the next level the label
	 * reads "120/300".
	 */
	void initUserInfo(){
		tvCredit.setText(MeController.getInstance().mPoints+"积分");
		tvScoreProgress.setText(Integer.toString(MeController.getInstance().mPoints)+"/"+MeController.getInstance().getNextLevelPoints());
		mypb.setProgress(MeController.getInstance().getRatioInCurrentLevel()); 
		
	}

	@Override
	public void onResume() {
		StatisticsTool.onResume("901106", "");
		super.onResume();

		// 设置页面常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		StatisticsTool.onPause();
		super.onPause();

		MobclickAgent.onPause(this);
	}
	public void showLogoutDialog(){
		new AlertDialog.Builder(this)
		.setTitle("路况交通眼")
		.setIcon(R.drawable.icon)
		.setMessage("你确定要退出账号吗？")
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					}
				})
		.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// After a successful logout MeActivity is set to show its login page and
						// gets RESULT_OK before this screen closes; on failure the screen stays
						// and a toast is shown.
						if (true == MeController.getInstance().logout(
								MeCreditActivity.this)) {

							MeActivity.mIsLoginPage = true;
							
							Intent intent = new Intent();
							intent.setClass(MeCreditActivity.this, MeActivity.class);
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							Toast.makeText(MeCreditActivity.this,
									"退出账号失败",
									Toast.LENGTH_LONG).show();
						}
					}
				}).show();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){  
            // Loads the next page only when scrolling stops with the final row in view and no
            // request is on its way.
            if(!loading && view.getLastVisiblePosition() ==  view.getCount()-1){  
            	loadMoreEnd.setVisibility(View.VISIBLE);//显示加载数据界面
           	 	new getUserPointListAsy().execute("more");
           	 	if(pointAdapter!=null)
           	 		pointAdapter.notifyDataSetChanged();
            }  
        }else{
        	// Any scroll state other than idle hides the loading footer.
        	loadMoreEnd.setVisibility(View.GONE);//隐藏加载数据界面
        }
	}

	public void showProgressDialog(String str) {
		mpDialog = new ProgressDialog(this);
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setIndeterminate(false);
		mpDialog.setCancelable(true);
		mpDialog.setMessage(str);
		mpDialog.show();
	}

	public void disMissProgressDialog() {
		if (mpDialog != null) {
			mpDialog.dismiss();
		}
	}
	
	/**
	 * Fetches one page of point records of every type ("all"); the string given to execute selects
	 * append ("more") or replace ("reflesh").
	 */
	private class getUserPointListAsy extends AsyncTask<String, Void, Boolean>{
		String flage;
		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread inside execute, so loading is already true when
			// execute returns.
			loading=true;
			showProgressDialog("加载数据中......");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			flage=params[0];
			GetXMLByHTTP gxbh=new GetXMLByHTTP();
			int uid = MeController.getInstance().getUserId(MeCreditActivity.this);
			josnResult=gxbh.getUserPointList(uid,"all",curryNum,MeCreditActivity.this);
			// A null response is the only failure signal, which leads to the timeout toast.
			return josnResult!=null?true:false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared before anything else so that a later scroll or refresh can start a request
			// whatever the outcome.
			loading=false;
			disMissProgressDialog();
			if(result){
				try {
					JSONObject jb=JSONObject.parseObject(josnResult);
					if ("more".equals(flage)) {
						lists=JSONArray.parseArray(jb.getString("pointList"), UserPointBean.class);
						if(lists!=null && lists.size()>0){
							 list.addAll(lists);
							 curryNum=list.size();
							 pointAdapter=new MePointListAdapter(MeCreditActivity.this, list);
							 pointList.setAdapter(pointAdapter);
							 // Keeps the view near where the user was: with 15 rows held and a
							 // 15-row page added, curryNum is 30 and row 30-15-5 = 10 is selected,
							 // five rows above the first new one.
							 pointList.setSelection(curryNum-lists.size()-5);
							 loadMoreEnd.setVisibility(View.GONE);
						}
						// An empty page means nothing more to load: the footer is hidden and a
						// toast says there is no data.
						if(lists!=null && lists.size()==0){
							loadMoreEnd.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "没有可显示的数据", Toast.LENGTH_SHORT).show();
						}
					} else if("reflesh".equals(flage)){
						list=JSONArray.parseArray(jb.getString("pointList"), UserPointBean.class);
						if(list!=null && list.size()>0){
							 // The offset restarts at the size of the fresh first page.
							 curryNum=list.size();
							 pointAdapter=new MePointListAdapter(MeCreditActivity.this, list);
							 pointList.setAdapter(pointAdapter);
							 loadMoreEnd.setVisibility(View.GONE);
						}
						if(list!=null && list.size()==0){
							loadMoreEnd.setVisibility(View.GONE);
							Toast.makeText(getApplicationContext(), "没有可显示的数据", Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
				}
				
			}else{
				Toast.makeText(getApplicationContext(), "网速不给力哦，加载数据超时！", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
