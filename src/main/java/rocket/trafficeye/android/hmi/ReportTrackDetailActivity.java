/*
 * Shows one shared track's detail screen and lets the signed-in user vote once for or against it.
 * onCreate reads the track and sharer data from the intent extras, fills the header views, starts
 * GetTrackInfoAsyncTask and shows a wait dialog. That task fills the vote counts and the two voter
 * lists. A button release in onTouch runs optionAsyncTask, which posts the vote and rebuilds both
 * lists. Both tasks and the touch handler share jsonResult, jo, the counts, userOptionType and
 * wait_alertDialog, so whichever task finishes last decides what they hold.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.RemoteImageView1;
import com.vallavia.User4TrackOption;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.controller.TransformController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class ReportTrackDetailActivity extends Activity implements View.OnTouchListener{

    TextView tv_speed;
	RemoteImageView1 iv_image;
    TextView tv_username;
    TextView tv_time;
    Button b_agree;
    Button b_disagree;
    ListView agreeList; 
    ListView disagreeList;
    ImageButton btn_close;
    
    AlertDialog wait_alertDialog;

    ReportApproveAdapter zantongAdapter;
    ReportDisapproveAdapter fanduiAdapter;
    
    /**
     * Track id from the extras; with no "trackid" extra it stays 0 and is still sent to both
     * requests.
     */
    int trackid = 0;
    int track_userid = 0;
    String des = "";
	/**
	 * Raw reply of the latest request, written by whichever task ran last; optionAsyncTask's
	 * onPostExecute parses it again and passes it on for the reward report.
	 */
	String jsonResult="";
	List<User4TrackOption> list = new ArrayList<User4TrackOption>();
	JSONArray userlist = new JSONArray();
	List<User4TrackOption> agreeUserList = new ArrayList<User4TrackOption>();
	List<User4TrackOption> disagreeUserList = new ArrayList<User4TrackOption>();

	String username;
	String avatar;
	String track_time = "";
	String minis;
	int isOption = 0;
	
	int speed = 0;
	String creatTime = "";
	long min = 0;
	/**
	 * Vote of this user on this screen: 0 none, 1 agree, 2 disagree. onTouch refuses a new vote
	 * while it is 1 or 2.
	 */
	int userOptionType = 0;
	String objectType = "track";
	int agreeCount = 0;
	int disagreeCount = 0;
	int jsonUserId = 0;
	/**
	 * Parsed form of jsonResult, replaced by each task in turn.
	 */
	JSONObject jo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_track_detail_layout);
		
		Bundle bundle = getIntent().getExtras();
		// The extras carry the track id, the sharer's id and name, an avatar path, the speed and
		// the elapsed-time text shown under the name.
		trackid = bundle.getInt("trackid");
		track_userid = bundle.getInt("userid");
		username = bundle.getString("username");
		avatar = bundle.getString("avatar");
		speed = bundle.getInt("speed");
		minis = bundle.getString("minis");

		Log.v("time", "trackid="+trackid);
		Log.v("time", "username="+username);
		Log.v("time", "avatar="+avatar);
		// Keeps the display on while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);     
		init();
	}
	
	public void init(){
		tv_speed = (TextView)findViewById(R.id.track_speed);
		iv_image = (RemoteImageView1)findViewById(R.id.track_avatar);
		tv_username = (TextView)findViewById(R.id.track_usrname);
		tv_time = (TextView)findViewById(R.id.track_time);
		b_agree = (Button)findViewById(R.id.track_agree);
		b_disagree = (Button)findViewById(R.id.track_disagree);
		agreeList = (ListView)findViewById(R.id.track_agree_list);
		disagreeList = (ListView)findViewById(R.id.track_disagree_list);
		
		btn_close = (ImageButton)findViewById(R.id.track_close);
		
		// All three controls share one touch handler that tells them apart by view id.
		btn_close.setOnTouchListener(this);
		b_agree.setOnTouchListener(this);
		b_disagree.setOnTouchListener(this);
		
		if(username!=null){
			tv_username.setText(username);
		}else{
			tv_username.setText("未登录用户");
		}
		
		if(avatar!=null){
			// The avatar URL is the service endpoint with the relative path from the extras
			// appended.
			iv_image.setImageUrl(GetXMLByHTTP.endpoints+avatar);
		}
		
		// A null or empty minis shows "--" in place of the elapsed time, followed by the same
		// suffix.
		if(minis!=null && !"".equals(minis)){
	        tv_time.setText(minis+"前更新");
		}else{
	        tv_time.setText("--"+ "前更新");
		}
		
		// For example, speed 42 gives "42km/h" in the label. A missing speed reads as 0 and gives
		// "0km/h".
		if(speed!=0){
		    tv_speed.setText("时速约："+speed+"km/h");
		}else{
		    tv_speed.setText("时速约："+0+"km/h");
		}
		
		// The wait dialog is built after the task starts, but onPostExecute runs on this same main
		// thread only after init returns, so wait_alertDialog is set by the time it is cancelled.
		new GetTrackInfoAsyncTask().execute("");
		
		LayoutInflater inflater = getLayoutInflater();  
		View layout = inflater.inflate(R.layout.wait_dialog,(ViewGroup)findViewById(R.id.dialog_layout)); 
		wait_alertDialog = new AlertDialog.Builder(ReportTrackDetailActivity.this)  
        .setTitle("正在加载数据...")  
        .setView(layout)
        .setPositiveButton("取消",null)
        .show();
	}
	
    /**
     * Shows whatever text is in des as the dialog title, so callers set des first.
     */
    private void showTip() {
        new AlertDialog.Builder(ReportTrackDetailActivity.this).setTitle(des)
                .setIcon(R.drawable.icon)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	    
		int action = event.getAction();
		// A user id of 0 is treated as not registered by both vote buttons.
		int uid = MeController.getInstance().getUserId(this);
		
		switch (v.getId())
		{
		case R.id.track_agree:
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_white_dn);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.button_white_up);
				
				// The checks run in a fixed order: not registered, then voting on one's own track,
				// then already voted. Only when all three pass is a request sent.
				if(uid==0)
				{
				    des = "亲，您还没有注册哦~~~";
				    showTip();
				}
				else if((track_userid!=0)&&track_userid==uid)
				{
				    des = "不能对自己分享的轨迹进行评论哦~~~";
				    showTip();
				}
				else if(userOptionType==1||userOptionType==2)
				{
					des = "你已经投过票了哦~~~";
					showTip();
				}
				else
				{
					Log.v("time", "support");

					// This is set before the task starts because doInBackground reads it to pick
					// the vote and which count to parse. A failed request sets it back to 0, so
					// the user may vote again.
					userOptionType = 1;
					isOption = 1;
			        new optionAsyncTask().execute("");
					LayoutInflater inflater = getLayoutInflater();  
					View layout = inflater.inflate(R.layout.wait_dialog,(ViewGroup)findViewById(R.id.dialog_layout)); 
				    wait_alertDialog = new AlertDialog.Builder(ReportTrackDetailActivity.this)  
			        .setTitle("提交请求")  
			        .setView(layout)
			        .setPositiveButton("取消",null)
			        .show();
				}
										
				break;
			}
			break;
		case R.id.track_disagree:
			switch (action)
			{
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_white_dn);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.button_white_up);
				
				if(uid==0)
				{
                    des = "亲，您还没有注册哦~~~";
                    showTip();
				}
                else if((track_userid!=0)&&track_userid==uid)
                {
                    des = "不能对自己分享的事件进行评论哦~~~";
                    showTip();
                }
				else if(userOptionType==1||userOptionType==2)
				{
					des = "你已经投过票了哦~~~";
					showTip();
				}
				else
				{
					Log.v("time", "support");
					userOptionType = 2;
					isOption = 2;
			        new optionAsyncTask().execute("");
					LayoutInflater inflater = getLayoutInflater();  
					View layout = inflater.inflate(R.layout.wait_dialog,(ViewGroup)findViewById(R.id.dialog_layout)); 
				    wait_alertDialog = new AlertDialog.Builder(ReportTrackDetailActivity.this)  
			        .setTitle("提交请求")  
			        .setView(layout)
			        .setPositiveButton("取消",null)
			        .show();
				}
										
				break;
			}
			break;
		case R.id.track_close:
            switch (action)
            {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundResource(R.drawable.icon_close_pressed);
                break;
            case MotionEvent.ACTION_UP:
                // The close button finishes the screen on release, not on press.
                v.setBackgroundResource(R.drawable.icon_close);
                finish();
                break;
            }
            break;
		}
		// Returning false leaves the event unconsumed, so the views still get their normal touch
		// handling after the background swap.
		return false;
	}

	
	@Override
	protected void onResume() {
		// Page statistics and the analytics agent are told about each resume and pause.
		StatisticsTool.onResume("101103", "");
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 获取轨迹详细信息接口
	 */
	private class GetTrackInfoAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute(){
				
		}

		@Override
		protected Boolean doInBackground(String... params){
		    GetXMLByHTTP gxbh = new GetXMLByHTTP();
			jsonResult = gxbh.getTrackInfo(trackid,objectType,ReportTrackDetailActivity.this);
			Log.v("time", "第一次加载轨迹信息"+jsonResult);
			
			// A null or empty reply counts as a failed load and leads to the network-failure
			// toast.
			if(jsonResult!=null && !"".equals(jsonResult)){
				return true;
			}else{
				return false;
			}
		}
		
		protected void onPostExecute(Boolean result) {
			
			if(wait_alertDialog!=null&&wait_alertDialog.isShowing()){
				wait_alertDialog.cancel();
			}
			int uid = MeController.getInstance().getUserId(ReportTrackDetailActivity.this);
			if(result){
				jo = JSON.parseObject(jsonResult);
				if(jo!=null && !"".equals(jo)){
				    Log.v("time", "初始化页面数据按钮="+jsonResult);
					// getIntValue yields 0 when supportCount is absent.
					agreeCount = jo.getIntValue("supportCount");
					disagreeCount = jo.getInteger("oposeCount");
					
					String userStr = jo.getString("user");
					// The elapsed time from the reply replaces the one from the extras only when
					// the track has at least one vote. With 0 and 0, the intent's text stays.
					if(agreeCount==0&&disagreeCount==0){
					}else{
	                    track_time = jo.getString("minis");
	                    tv_time.setText(track_time+"前更新");
					}
					Log.v("time", "当前用户id="+uid);
					JSONArray users = jo.getJSONArray("user");
					// Each entry in the user array reads isOption from the top-level reply. If it
					// is present, that value becomes userOptionType, so an earlier vote blocks
					// another. If reading it throws, both buttons are made clickable.
					for(int i = 0;i<users.size();i++){
						jsonUserId = users.getJSONObject(i).getInteger("id");
						Log.v("time", "用户列表里的id="+jsonUserId);
						try{
							isOption = jo.getInteger("isOption");
							Log.v("time", "已操作过，设置按钮不可点击");
							userOptionType = isOption;
						}catch(Exception e){
							Log.v("time", "没有操作过，设置按钮可点击");
                            b_agree.setClickable(true);
                            b_disagree.setClickable(true);
						}
					}
					b_agree.setText("赞同  "+agreeCount);
					b_disagree.setText("反对  "+disagreeCount);
					
					// The same user array is parsed into beans. optionType 1 goes to the agree
					// list and any other value goes to the disagree list.
					list = JSON.parseArray(userStr,User4TrackOption.class);
							
					for(int i=0;i<list.size();i++){
						if(list.get(i).getOptionType()==1){
							agreeUserList.add(list.get(i));
						}else{
							disagreeUserList.add(list.get(i));
						}
					}
					
					zantongAdapter = new ReportApproveAdapter(ReportTrackDetailActivity.this,agreeUserList);
					fanduiAdapter = new ReportDisapproveAdapter(ReportTrackDetailActivity.this,disagreeUserList);
					agreeList.setAdapter(zantongAdapter);
					disagreeList.setAdapter(fanduiAdapter);
				}
			}else{
				Toast.makeText(getApplicationContext(), "网络请求失败", Toast.LENGTH_LONG).show();
			}
			
		}
	}
	
	/**
	 * 对轨迹提交赞同或反对（userOptionType：1为赞同，2为反对）
	 */
	class optionAsyncTask extends AsyncTask<String, Void, Boolean>{

		@Override
		protected void onPreExecute(){
				
		}

		@Override
		protected Boolean doInBackground(String... params) {
		    GetXMLByHTTP gxbh = new GetXMLByHTTP();
			// userOptionType was set by onTouch before execute, so it picks which vote is sent.
			jsonResult = gxbh.optionTrack(trackid,track_userid,userOptionType,objectType,ReportTrackDetailActivity.this);
			boolean success = false;
            jo = JSON.parseObject(jsonResult);
			// Only the count for the side just voted is read. For example, a disagree vote updates
			// disagreeCount from oposeCount and leaves agreeCount unchanged.
			if(userOptionType==1&& jo!=null && !"".equals(jo)){
				agreeCount = jo.getInteger("supportCount");
                isOption = jo.getIntValue("isOption");
				success = true;
			}else if(userOptionType==2&& jo!=null && !"".equals(jo)){
				disagreeCount = jo.getInteger("oposeCount");
                isOption = jo.getIntValue("isOption");
				success = true;
			}else if(jsonResult!=null && !"".equals(jsonResult)){
				success = false;
			}
			
			return success;
		}
		
		protected void onPostExecute(Boolean result) {
			if(wait_alertDialog!=null&&wait_alertDialog.isShowing()){
				wait_alertDialog.cancel();
            }
			
			if(result){
                try{
                    // If the voter list cannot be parsed, an empty list is used, so both list
                    // views end up empty instead of keeping old entries.
                    jo = JSON.parseObject(jsonResult);
                    String userStr = jo.getString("user");
                    list = JSON.parseArray(userStr,User4TrackOption.class);
                }catch(Exception e){
                    list = new ArrayList<User4TrackOption>();
                }
                // Both lists are cleared before refilling, so a voter never appears twice after a
                // refresh, and both list views get adapters over them again: the reply may change
                // either side, and a failed first load made none.
                if(agreeUserList!=null)
                {
                    agreeUserList.clear();
                }
                if(disagreeUserList!=null)
                {
                    disagreeUserList.clear();
                }
                for(int i=0;i<list.size();i++){
                    if(list.get(i).getOptionType()==1){
                        agreeUserList.add(list.get(i));
                    }else{
                        disagreeUserList.add(list.get(i));
                    }
                }
                zantongAdapter = new ReportApproveAdapter(ReportTrackDetailActivity.this,agreeUserList);
                fanduiAdapter = new ReportDisapproveAdapter(ReportTrackDetailActivity.this,disagreeUserList);
                agreeList.setAdapter(zantongAdapter);
                disagreeList.setAdapter(fanduiAdapter);
				// State code "2" shows the server's own description instead of the success toast,
				// and the button labels keep their old counts.
				if("2".equals(jo.getJSONObject("state").getString("code"))){
					Toast.makeText(getApplicationContext(), jo.getJSONObject("state").getString("desc"),Toast.LENGTH_LONG).show();
				}else if(userOptionType==1){
					b_agree.setText("赞同  "+agreeCount);
					Toast.makeText(getApplicationContext(), "赞同成功",Toast.LENGTH_LONG).show();
					Log.v("time", "赞同成功，设置按钮不可点击");
				}else if(userOptionType==2){
					b_disagree.setText("反对  "+disagreeCount);
					Toast.makeText(getApplicationContext(), "反对成功",Toast.LENGTH_LONG).show();
					Log.v("time", "反对成功，设置按钮不可点击");
				}
	            // One second after a successful vote, the raw reply is handed to the reward
	            // report.
	            new Handler().postDelayed(new Runnable(){
	                @Override
	                public void run() {
	                    TransformController.getInstance().reportReward(jsonResult.toString());
	                }
	            }, 1000);
			}else{
				Log.v("time", "没有赞同或反对过，设置按钮可点击");
				// isOption is left as it was. Only userOptionType is reset here.
				userOptionType = 0;
				Toast.makeText(getApplicationContext(), "发送请求失败", Toast.LENGTH_LONG).show();
			}
		}
	}
	
}
