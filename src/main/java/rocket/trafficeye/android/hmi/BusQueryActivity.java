/*
 * Lets the user pick a bus line, a direction and a station from three drop-down lists, then opens
 * the arrival screen with that choice. While the line field has focus, a 200 ms timer watches for
 * a pause in typing and posts a message to the handler, which starts a background tip query that
 * refills the line list. Picking a line starts a second background query; it fills the direction
 * list and, in the same loop, one station list per direction. Picking a direction copies that
 * direction's stations into the visible station list. Selection flags gate each step: the
 * direction list opens only after a line is picked, the station list only after a line and a
 * direction, and the query button also needs station text.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class BusQueryActivity extends Activity implements View.OnClickListener {
	
	ListView tableview_lineno;
	ListView tableview_direction;
	ListView tableview_station;
	EditText textfield_lineno;
	TextView textfield_direction;
	TextView textfield_station;
	ImageButton arrow_lineno;
	ImageButton arrow_direction;
	ImageButton arrow_station;
	
	Timer timer;
	/**
	 * Milliseconds left before a tip query fires. Text edits set it back to 2000, and each timer
	 * tick takes 200 off it.
	 */
	int lineno_countdown = 2000;
	
	Button button_bus_query;//查询公交到站
	ImageButton button_back;
	ProgressBar indicator_lineno;
	ProgressBar indicator_direction;
	
	List<String> linenoList;
	List<String> directionList;
	/**
	 * Holds one station list per direction. Index i matches directionList index i.
	 */
	List<List<String>> stationListall;
	/**
	 * Backs the station adapter. It is refilled in place, never replaced, so the adapter keeps the
	 * same list object.
	 */
	List<String> stationList;
	int selectDirIndex;
	ArrayAdapter<String> lineno_adapter;
	ArrayAdapter<String> direction_adapter;
	ArrayAdapter<String> station_adapter;
	String oneLineInfoData;
	String smartTipData;
	
	/**
	 * The Selected flags record the user's choices and decide which lists may open. The Collapse
	 * flags record whether each list is hidden, and the arrow and text clicks use them to toggle.
	 */
	boolean linenoSelected = false;
	boolean linenoCollapse = true;
	
	
	boolean directionSelected = false;
	boolean directionCollapse = true;
	
	boolean stationSelected = false;
	boolean stationCollapse = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_query_layout);
		linenoList = new ArrayList<String>();
		directionList = new ArrayList<String>();
		stationListall = new ArrayList<List<String>>();
		stationList = new ArrayList<String>();
		
		findView();
	}
	
	private void findView() {
		
		tableview_lineno = (ListView)findViewById(R.id.tableview_line);
		tableview_direction = (ListView)findViewById(R.id.tableview_direction);
		tableview_station = (ListView)findViewById(R.id.tableview_station); 
		textfield_lineno = (EditText)findViewById(R.id.textfield_line);
		textfield_direction = (TextView)findViewById(R.id.textfield_dir);
		textfield_station = (TextView)findViewById(R.id.textfield_station);
		arrow_lineno = (ImageButton)findViewById(R.id.arrow_lineno);
		arrow_direction = (ImageButton)findViewById(R.id.arrow_dir);
		arrow_station = (ImageButton)findViewById(R.id.arrow_station);
		indicator_lineno = (ProgressBar)findViewById(R.id.indicator_lineno);
		indicator_direction = (ProgressBar)findViewById(R.id.indicator_direction);
		button_bus_query = (Button)findViewById(R.id.button_bus_query);
		button_bus_query.setOnClickListener(this);
		
		lineno_adapter = new ArrayAdapter<String>(this, R.layout.bus_listview_font_item, linenoList);
		tableview_lineno.setAdapter(lineno_adapter);
		direction_adapter = new ArrayAdapter<String>(this, R.layout.bus_listview_font_item, directionList);
		tableview_direction.setAdapter(direction_adapter);
		station_adapter = new ArrayAdapter<String>(this, R.layout.bus_listview_font_item, stationList);
		tableview_station.setAdapter(station_adapter);
		
		tableview_lineno.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// When the tip query finds no line, it leaves this placeholder as the only row, so
				// tapping it selects nothing.
				if(!linenoList.get(0).equals("没有数据")) {
					// setText fires afterTextChanged, which clears linenoSelected and resets the
					// countdown. linenoSelected must therefore be set true only after this call,
					// or the choice would be lost.
					textfield_lineno.setText(linenoList.get(position));
					collapseLinenoTable(true);
					// Losing focus cancels the typing timer, so the text just set does not start
					// another tip query.
					textfield_lineno.clearFocus();
					
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(textfield_lineno.getWindowToken(), 0);
					
					linenoSelected = true;
					directionSelected = false;
					
					//查询该线路信息
					new OneLineInfoAsyncTask().execute("");
					// Clearing the lists after starting the task is fine: the task only adds to
					// them in onPostExecute, which runs later on the UI thread.
					directionList.clear();
					stationList.clear();
					stationListall.clear();
					textfield_direction.setText("");
					textfield_station.setText("");
					indicator_direction.setVisibility(View.VISIBLE);
				}
				
			}
			
		});
		
		tableview_direction.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.v("zc", "tableview_direction.onItemClick");
				stationList.clear();
				textfield_direction.setText(directionList.get(position));
				collapseDirectionTable(true);
				directionSelected = true;
				
				selectDirIndex = position;
				
				// stationListall and directionList are filled in the same loop in
				// OneLineInfoAsyncTask. So the tapped position picks that direction's stations.
				stationList.addAll(stationListall.get(position));
				station_adapter.notifyDataSetChanged();
				
				textfield_station.setText("");
			}
			
		});
		
		tableview_station.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				textfield_station.setText(stationList.get(position));
				collapseStationTable(true);
				stationSelected = true;
			}
			
		});
		
		//给lineno加文本监听器
		textfield_lineno.addTextChangedListener(new TextWatcher(){

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.v("zc", "afterTextChanged");
				// Every edit, typed or set by code, restarts the wait and drops the current line
				// choice.
				lineno_countdown = 2000;
				linenoSelected = false;
			}
			
		});
		
		//给lineno加焦点改变监听器,获得焦点时启动计时器
		textfield_lineno.setOnFocusChangeListener(new View.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					TimerTask task = new TimerTask( ){ 
					    @Override
					    public void run( ) {
					    	// Trace from a reset to 2000: the tick at 0 ms leaves 1800, and the
					    	// sixth tick, about 1000 ms later, leaves 800. That is the only value
					    	// in the window, so one query fires per pause. Later ticks go on below
					    	// 700 and fire nothing until the next edit resets the count.
					    	lineno_countdown -= 200;
					    	//2秒等待
					    	if(lineno_countdown < 900 && lineno_countdown > 700) {
					    		if(textfield_lineno.getText().length()>0) {
						    		Log.v("zc", "请求网络");
						    		// The timer runs on its own thread. The message hands the work
						    		// to the handler, whose callback shows the progress bar and
						    		// starts the AsyncTask.
						    		Message message = new Message();
						    		message.what = 110;
						    		handler.sendMessage(message);
					    		}else{
					    			// With empty text no query is sent, and the count restarts, so
					    			// the check repeats every second.
					    			lineno_countdown = 2000;
					    		}
					    		
					    	}
					    } 
					}; 
					Log.v("zc", "获得焦点");
					// A new daemon timer is made on each focus gain. The focus-loss branch cancels
					// it, or onDestroy when the screen goes with the focus still here.
					timer = new Timer(true);
					timer.schedule(task, 0, 200); 
					
					collapseLinenoTable(false);
				}else{
					Log.v("zc", "失去焦点");
					// Stops the timer made when focus was gained. A new one is made on the next
					// focus gain.
					timer.cancel();
				}
			}
			
		});
		
		textfield_direction.setOnClickListener(this);
		
		textfield_station.setOnClickListener(this);
		
		arrow_lineno.setOnClickListener(this);
		arrow_direction.setOnClickListener(this);
		arrow_station.setOnClickListener(this);
		
		button_back = (ImageButton)findViewById(R.id.imagebutton_bus_back);
		button_back.setOnTouchListener(new View.OnTouchListener() {
        	
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Swaps the back icon while pressed and closes the screen on release. Returning
				// true consumes the touch, so no click event follows.
				switch(event.getAction()){
    			case MotionEvent.ACTION_DOWN:
    				button_back.setImageResource(R.drawable.icon_web_back_on);
    				break;
    			case MotionEvent.ACTION_UP:
    				button_back.setImageResource(R.drawable.icon_web_back);
    				BusQueryActivity.this.finish();
    				break;
    			}
				return true;
			}
        });
		
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.arrow_lineno:
			Log.v("zc", "点击lineno");
			if(linenoCollapse) {//折叠时
				collapseLinenoTable(false);
			}else{
				collapseLinenoTable(true);
				
				textfield_lineno.clearFocus();
				
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(textfield_lineno.getWindowToken(), 0);
			}
			
			break;
		case R.id.textfield_dir:
			Log.v("zc", "点击方向textview");
			if(directionCollapse) {
				collapseDirectionTable(false);
			}else{
				collapseDirectionTable(true);
			}
			
			break;
		case R.id.arrow_dir:
			if(directionCollapse) {
				collapseDirectionTable(false);
			}else{
				collapseDirectionTable(true);
			}
			
			break;
			
		case R.id.textfield_station:
			Log.v("zc", "点击textfield_station");
			if(stationCollapse) {
				collapseStationTable(false);
			}else{
				collapseStationTable(true);
			}
			
			break;
		case R.id.arrow_station:
			if(stationCollapse) {
				collapseStationTable(false);
			}else{
				collapseStationTable(true);
			}
			
			break;
			
		case R.id.button_bus_query:
			
			//当输入完成后,转到到站信息界面
			if(linenoSelected && directionSelected && textfield_station.getText().toString()!=null && textfield_station.getText().toString().length()>0) {
				Intent intent = new Intent();
				intent.setClass(this, BusStationActivity.class);
				Bundle bundle = new Bundle();
				// The "linename" key carries the chosen direction's text, not the typed line
				// number.
				bundle.putString("linename", textfield_direction.getText().toString());
				bundle.putString("stationName", textfield_station.getText().toString());
				intent.putExtras(bundle);
				
				startActivity(intent);
			}else{
				Toast.makeText(getApplicationContext(), "请先选择线路和方向", Toast.LENGTH_SHORT).show();
			}
			
			break;
		}
	}
	
	/**
	 * Hides all three lists and resets all three arrows. It does not change any Collapse flag.
	 */
	private void hideAllTable() {
		tableview_lineno.setVisibility(View.GONE);
		tableview_direction.setVisibility(View.GONE);
		tableview_station.setVisibility(View.GONE);
		
		arrow_direction.setImageDrawable(getResources().getDrawable(R.drawable.bus_sanjiao2));
		arrow_lineno.setImageDrawable(getResources().getDrawable(R.drawable.bus_sanjiao2));
		arrow_station.setImageDrawable(getResources().getDrawable(R.drawable.bus_sanjiao2));
	}
	
	private void collapseLinenoTable(boolean isCollapse) {
		if(isCollapse) {
			arrow_lineno.setImageDrawable(getResources().getDrawable(R.drawable.bus_sanjiao2));
			
			tableview_lineno.setVisibility(View.GONE);
			
			linenoCollapse = true;
		}else{
			// Opening one list first closes the others, so at most one list is open at a time.
			hideAllTable();
			arrow_lineno.setImageDrawable(getResources().getDrawable(R.drawable.bus_sanjiao));
			
			tableview_lineno.setVisibility(View.VISIBLE);
			
			linenoCollapse = false;
		}
	}
	
	private void collapseDirectionTable(boolean isCollapse) {
		if(isCollapse) {
			arrow_direction.setImageDrawable(getResources().getDrawable(R.drawable.bus_sanjiao2));
			
			tableview_direction.setVisibility(View.GONE);
			directionCollapse = true;
		}else{
			// The direction list stays closed until a line is picked, because its rows come from
			// that line's query.
			if(linenoSelected) {
				hideAllTable();
				arrow_direction.setImageDrawable(getResources().getDrawable(R.drawable.bus_sanjiao));
				
				tableview_direction.setVisibility(View.VISIBLE);
				directionCollapse = false;
			}else{
				Toast.makeText(getApplicationContext(), "请先选择线路", Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	private void collapseStationTable(boolean isCollapse) {
		if(isCollapse) {
			arrow_station.setImageDrawable(getResources().getDrawable(R.drawable.bus_sanjiao2));
			
			tableview_station.setVisibility(View.GONE);
			stationCollapse = true;
		}else{
			if(linenoSelected && directionSelected) {
				hideAllTable();
				arrow_station.setImageDrawable(getResources().getDrawable(R.drawable.bus_sanjiao));
				
				tableview_station.setVisibility(View.VISIBLE);
				stationCollapse = false;
			}else{
				Toast.makeText(getApplicationContext(), "请先选择线路和方向", Toast.LENGTH_SHORT).show();
			}
			
		}
	}
	
	//定义handler
	final Handler handler=new Handler(){
    	@Override 
    	//重写handleMessage方法,根据msg中what的值判断是否执行后续操作  
	    public void handleMessage(Message msg) { 
            // 110 is the what code the typing timer posts. Other codes are ignored.
            switch(msg.what){    
            case 110:
            	indicator_lineno.setVisibility(View.VISIBLE);
            	new SmartTipAsyncTask().execute("");
            	
                break;     
            }    
            super.handleMessage(msg);
        }
	};
	
	private class OneLineInfoAsyncTask extends AsyncTask<String, Void, Boolean> {
		 
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gxbh = new GetXMLByHTTP();
			// Reads the line field from the background thread. It holds the line picked from the
			// list, set just before this task started.
			oneLineInfoData = gxbh.oneLineInfo(textfield_lineno.getText().toString());
			Log.v("zc", "oneLineInfoData is "+oneLineInfoData);
			
			if(oneLineInfoData != null && oneLineInfoData.length() > 0) {
			    return true;
			}else{
				return false;
			}
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
		    //执行完成
			if(result) {
				
				// On failure (null or empty reply) nothing changes here. The direction progress
				// bar stays visible, and the direction list stays empty.
				indicator_direction.setVisibility(View.GONE);
				
				// Each keyresult entry is one direction. Its "name" becomes the list text, and its
				// "site" holds that direction's stations.
				// An error reply has no result or keyresult, and lists no direction.
				JSONObject lineResult = JSON.parseObject(oneLineInfoData).getJSONObject("response").getJSONObject("result");
				JSONArray lineList = lineResult == null ? null : lineResult.getJSONArray("keyresult");
				int length = lineList == null ? 0 : lineList.size();
				for(int i=0; i<length; i++) {
					JSONObject onelineDic = lineList.getJSONObject(i);
					directionList.add(onelineDic.getString("name"));
					
					// Example: site "A,1;B,2" splits into "A,1" and "B,2", and then keeps the text
					// before the first comma, giving stations A and B.
					String[] sites = onelineDic.getString("site").split(";");
					List<String> list4dir = new ArrayList<String>();
					for(int j=0; j<sites.length; j++) {
						//split(",")[0]是站名
						list4dir.add(sites[j].split(",")[0]);
					}
					stationListall.add(list4dir);
				}
				
				direction_adapter.notifyDataSetChanged();
				
			}
		}
	}
	
	private class SmartTipAsyncTask extends AsyncTask<String, Void, Boolean> {
		 
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gxbh = new GetXMLByHTTP();
			smartTipData = gxbh.smartTip(textfield_lineno.getText().toString());
			Log.v("zc", "smartTipData is "+smartTipData);
			
			if(smartTipData != null && smartTipData.length() > 0) {
			    return true;
			}else{
				return false;
			}
		}
	
		@Override
		protected void onPostExecute(Boolean result) {
		    //执行完成
			if(result) {
				
				// The old suggestions are cleared only after a non-empty reply. A failed request
				// leaves the previous list and its progress bar showing.
				linenoList.clear();
				
				indicator_lineno.setVisibility(View.GONE);
				JSONObject tipResult = JSON.parseObject(smartTipData).getJSONObject("response").getJSONObject("result");
				JSONArray jsonInfoList = tipResult == null ? null : tipResult.getJSONArray("infoList");
				if(jsonInfoList != null) {
					Log.v("zc", "smartTip有数据");
					int length = jsonInfoList.size();
					for(int i=0; i<length; i++) {
						linenoList.add(jsonInfoList.getJSONObject(i).getString("name"));
					}
				}else {
					Log.v("zc", "smartTip没有数据");
					// This single placeholder row is what the line list's click handler checks
					// for.
					linenoList.add("没有数据");
				}
				
				lineno_adapter.notifyDataSetChanged();
				
			}
		}
	}
	
	//统计需要此函数
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Logs a visit to this screen under a fixed page code.
		StatisticsTool.onResume("111101", "");
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// timer stays null if the line field never gained focus. Cancelling here stops a timer
		// still running when the screen closes with focus held.
		if(timer != null)
			timer.cancel();
		super.onDestroy();
	}

}
