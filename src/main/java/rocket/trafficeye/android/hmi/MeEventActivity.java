/*
 * Lists the user's reported-event records in pages and shows the server's event total next to the
 * nickname. getUserPointListAsy asks the server for records of type pointType, sending the number
 * of rows already held as the offset. A "more" result is appended to the list; any other flag
 * replaces it, which is how both the first load and the refresh button work. While the loading
 * flag is set, the scroll listener asks for no next page.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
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

public class MeEventActivity extends Activity implements
		AbsListView.OnScrollListener{
	// 我的事件
	// 事件明细

	// 头像+昵称
	private ImageView mivPhoto;
	private TextView metNickname;
	private ListView pointList;
	LinearLayout loadMore;
	TextView tvevent;
	MePointListAdapter pointAdapter;
	/**
	 * Every row loaded so far and bound to the adapter; replaced on a reload, extended on "more".
	 */
	List<UserPointBean> list = new ArrayList<UserPointBean>();
	/**
	 * Holds only the rows of the latest "more" page, used to position the list after appending.
	 */
	List<UserPointBean> lists = new ArrayList<UserPointBean>();
	/**
	 * Offset for the next request: zero for a reload, otherwise the size of list after the last
	 * page.
	 */
	int curryNum = 0;
	/**
	 * Written by doInBackground and read in onPostExecute, which AsyncTask runs after the worker
	 * finishes.
	 */
	String josnResult="";
	/** True while a list request is on its way; the list asks for no next page until it ends. */
	boolean loading;
	private ProgressDialog mpDialog;
	/**
	 * Record type sent to the server, so this screen lists only reported events.
	 */
	String pointType="report_event";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which initLayout calls.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		// Loads the nickname that initLayout shows.
		MeController.getInstance().getUserInfo();
		initLayout();
	}

	public void initLayout()
	{
		setContentView(R.layout.me_event_layout);
		 
		ImageButton ibReturn = (ImageButton)findViewById(R.id.me_event_back);	//返回按钮
		ImageButton ibReflesh = (ImageButton)findViewById(R.id.me_event_reflesh);	//刷新按钮
		pointList = (ListView)findViewById(R.id.point_list);
		loadMore=(LinearLayout) findViewById(R.id.load_more);
		pointList.setOnScrollListener(this);
		
		// Returns true for every event: ACTION_DOWN swaps in the pressed image, ACTION_UP restores
		// it and closes the screen.
		ibReturn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
				switch(v.getId())
				{
				case R.id.me_event_back:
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
		
		ibReflesh.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				
				switch(v.getId())
				{
				case R.id.me_event_reflesh:
					switch(action)
					{
					case MotionEvent.ACTION_DOWN:
						v.setBackgroundResource(R.drawable.icon_refresh_pressed);
						break;
					case MotionEvent.ACTION_UP:
						v.setBackgroundResource(R.drawable.icon_refresh);
						//刷新界面信息
						curryNum=0;
						new getUserPointListAsy().execute("reflesh");
						break;
					}
					break;
				}
				
				return true;
			}
		});
		
		
		//以下为用户信息
		mivPhoto = (ImageView)findViewById(R.id.iv_event_photo);	
		metNickname = (TextView)findViewById(R.id.tv_event_nickname);		
		metNickname.setText(MeController.getInstance().mNickName);		
		tvevent = (TextView)findViewById(R.id.detail_event);			 	
		
		//以下为事件列表信息
		new getUserPointListAsy().execute("reflesh");
		
	}
	
	@Override
	public void onResume() {
		StatisticsTool.onResume("901109", "");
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
						// A successful logout marks MeActivity to show its login page and returns
						// RESULT_OK before closing; otherwise a toast reports the failure.
						if (true == MeController.getInstance().logout(
								MeEventActivity.this)) {

							MeActivity.mIsLoginPage = true;
							
							Intent intent = new Intent();
							intent.setClass(MeEventActivity.this, MeActivity.class);
							setResult(Activity.RESULT_OK, intent);
							finish();
						} else {
							Toast.makeText(MeEventActivity.this,
									"退出账号失败",
									Toast.LENGTH_LONG).show();
						}
					}
				}).show();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only logs the visible range; paging is decided in onScrollStateChanged.
		Log.v("point","firstVisibleItem:"+firstVisibleItem+"visibleItemCount:"+visibleItemCount+"totalItemCount:"+totalItemCount  );
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){  
            // Asks for the next page only when the list is idle, its last row is visible and no
            // request is on its way.
            if(!loading && view.getLastVisiblePosition() ==  view.getCount()-1){  
            	loadMore.setVisibility(View.VISIBLE);//显示加载数据界面
           	 	new getUserPointListAsy().execute("more");
           	 	if(pointAdapter!=null)
           	 		pointAdapter.notifyDataSetChanged();
            }  
        }else{
        	// Leaving the idle state hides the loading footer.
        	loadMore.setVisibility(View.GONE);//隐藏加载数据界面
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
	 * Fetches one page of event records; the flag passed to execute is kept in flage for
	 * onPostExecute to choose append or replace.
	 */
	private class getUserPointListAsy extends AsyncTask<String, Void, Boolean>{
		String flage;
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread inside execute, so the scroll listener sees loading as true at
			// once.
			loading=true;
			showProgressDialog("加载数据中......");
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			flage=params[0];
			GetXMLByHTTP gxbh=new GetXMLByHTTP();
			int uid = MeController.getInstance().getUserId(MeEventActivity.this);
			// Uses curryNum as the offset; it changes only in onPostExecute and the refresh
			// handler, both on the UI thread.
			josnResult=gxbh.getUserPointList(uid,pointType,curryNum,MeEventActivity.this);
			return josnResult!=null?true:false;
		}
	@Override
	protected void onPostExecute(Boolean result) {
		// Cleared first so that scrolling can ask for another page whatever the result.
		loading=false;
		disMissProgressDialog();
		try {
			if(result){
				JSONObject jb=JSONObject.parseObject(josnResult);
				if ("more".equals(flage)) {
					lists=JSONArray.parseArray(jb.getString("pointList"), UserPointBean.class);
					if(lists!=null && lists.size()>0){
						 list.addAll(lists);
						 curryNum=list.size();
						 pointAdapter=new MePointListAdapter(MeEventActivity.this, list);
						 pointList.setAdapter(pointAdapter);
						 // Positions the list five rows above the first new row: 20 rows held plus
						 // a 10-row page gives curryNum 30 and selection 30-10-5 = 15.
						 pointList.setSelection(curryNum-lists.size()-5);
						 loadMore.setVisibility(View.GONE);
						 // totleNum is the server's total, shown as "N件", not the number of rows
						 // loaded.
						 tvevent.setText(jb.getIntValue("totleNum")+"件");
					}
					if(lists!=null && lists.size()==0){
						loadMore.setVisibility(View.GONE);
						Toast.makeText(getApplicationContext(), "没有可显示的数据", Toast.LENGTH_SHORT).show();
					}
				} else {
					list=JSONArray.parseArray(jb.getString("pointList"), UserPointBean.class);
					if(list!=null && list.size()>0){
						 curryNum=list.size();
						 pointAdapter=new MePointListAdapter(MeEventActivity.this, list);
						 pointList.setAdapter(pointAdapter);
						 loadMore.setVisibility(View.GONE);
						 tvevent.setText(jb.getIntValue("totleNum")+"件");
					}else{
						// A reload with no rows shows a toast inviting the user to report an
						// event.
						Toast.makeText(getApplicationContext(), "您还没有事件哦,快去体验把吧！", Toast.LENGTH_SHORT).show();
					}
				}
				// Runs after either branch so the adapter redraws its rows.
				pointAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
		}
		}
	}
}
