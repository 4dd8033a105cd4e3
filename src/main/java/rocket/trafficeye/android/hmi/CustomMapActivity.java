/*
 * Shows a driving route between start and end coordinates passed as intent extras, with each
 * stretch coloured by its traffic state. onCreate makes sure the app-wide map manager exists and
 * is started, reads the four coordinate strings, places the start and end markers, and then starts
 * a background request. The task fetches the route JSON into the shared resultJSON field off the
 * main thread. onPostExecute parses it on the UI thread, merges runs of equal traffic state, and
 * adds one coloured polyline overlay per run before refreshing the map. The loading bar and the
 * disabled back button cover the time from the request until onPostExecute.
 */
package rocket.trafficeye.android.hmi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import vallavia.cenmapsdk.android.GeoPoint;
import vallavia.cenmapsdk.android.control.CNManager;
import vallavia.cenmapsdk.android.map.CNMapActivity;
import vallavia.cenmapsdk.android.map.CNMapView;
import vallavia.cenmapsdk.android.map.CNOverlayPolyline;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;

import java.util.ArrayList;
import java.util.List;

public class CustomMapActivity extends CNMapActivity implements OnTouchListener{
	public CNMapView mMapView	=	null;
	ProgressBar progressbar;
	ImageButton button_back;
	/**
	 * Coordinates as decimal strings from the intent extras; drawStartEnd and the route request
	 * both read them, so they must be set before either runs.
	 */
	public String startLon,startLat,endLon,endLat;
	/**
	 * Written by doInBackground and read by onPostExecute; AsyncTask runs these in that order, so
	 * the parse sees the finished reply.
	 */
	String resultJSON;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_traffic_line_layout);
		super.initMapActivity();
		TrafficeyeOlApp app 	= (TrafficeyeOlApp)this.getApplication();
        // The manager lives on the application object, so it is created and initialised only the
        // first time this code runs; later launches reuse it and only call start.
        if (app.mBMapMan == null){
            app.mBMapMan = CNManager.createMgr(getApplication());
            app.mBMapMan.init(app.mStrKey, new TrafficeyeOlApp.MyGeneralListener());
        }
        app.mBMapMan.start();
		mMapView = (CNMapView)findViewById(R.id.mapview);
		Bundle bunde=getIntent().getExtras();  
		if (bunde != null){
			startLon = bunde.getString("startLon");
			startLat = bunde.getString("startLat");
			endLon = bunde.getString("endLon");
			endLat = bunde.getString("endLat");
		}
		button_back = (ImageButton)findViewById(R.id.imagebutton_back);
		button_back.setOnTouchListener(this);
		progressbar = (ProgressBar)findViewById(R.id.indicator);
		// Markers are placed right away; the route lines come later from the background task.
		drawStartEnd();
		displayDriveRouteInMap();
	}
	
	public void drawStartEnd(){
		// GeoPoint takes latitude first, so each lon/lat pair from the extras is swapped; the map
		// is centred on the start point.
		double start_lon_double 		= 	Double.parseDouble(startLon);
		double start_lat_double 		= 	Double.parseDouble(startLat);
		GeoPoint point_start 			= 	new GeoPoint(start_lat_double,start_lon_double);
		mMapView.getController().setCenter(point_start);
			
		double end_lon_double 			= 	Double.parseDouble(endLon);
		double end_lat_double 			= 	Double.parseDouble(endLat);
		GeoPoint point_end 				= 	new GeoPoint(end_lat_double,end_lon_double);
		LayoutInflater layoutInflater 	= 	(LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View location_start 			= 	layoutInflater.inflate(R.layout.bus_map_bubble_layout, null);
		location_start.setBackgroundResource(R.drawable.bus_start);
		// Each marker is a 44x64 view whose bottom centre is anchored at its point by the gravity
		// flags.
		mMapView.addView(location_start, new CNMapView.LayoutParams(44,64,point_start,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		
		View location_end 				= 	layoutInflater.inflate(R.layout.bus_map_bubble_layout, null);
		location_end.setBackgroundResource(R.drawable.bus_end);
		mMapView.addView(location_end, new CNMapView.LayoutParams(44,64,point_end,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
	}
	/**
	 * 地图显示路径规划结果
	 */
	public void displayDriveRouteInMap(){
		// The loading state is cleared in onPostExecute, which runs whether or not the request
		// returned data.
		displayLoading();
		// The empty argument is not read; the task uses the coordinate fields directly.
		new DriveRouteAsyncTask().execute("");
	}
	
	private void displayLoading(){
		progressbar.setVisibility(View.VISIBLE);
		button_back.setEnabled(false);
	}
	
	private void stopLoading(){
		progressbar.setVisibility(View.GONE);
		button_back.setEnabled(true);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Press swaps in the highlighted back icon; release restores it and closes the activity.
		// Every event is reported as consumed.
		switch(v.getId()){
		case R.id.imagebutton_back:
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				button_back.setImageResource(R.drawable.icon_web_back_on);
				return true;
			case MotionEvent.ACTION_UP:
				button_back.setImageResource(R.drawable.icon_web_back);
				finish();
				return true;
			}
			break;
		}
		return true;
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
		/**
		 * 刷新地图 */
		public void refreshMap(){
			// Switches the traffic layer on and then off before invalidating, which leaves traffic
			// off and schedules a redraw that includes the overlays just added.
			mMapView.setTraffic(true);
			mMapView.setTraffic(false);
			mMapView.invalidate();
		}
					
		private class DriveRouteAsyncTask extends AsyncTask<String, Void, Boolean> {
			
			 @Override
		     protected void onPreExecute() {
		           
		     }
			@Override
			protected Boolean doInBackground(String... params) {
				GetXMLByHTTP gxbh = new GetXMLByHTTP();
				// The network call runs on the worker thread; the task reports success only for a
				// non-null, non-empty reply.
				resultJSON = gxbh.trafficRoute(startLon,startLat,endLon,endLat);
				Log.v("zc","驾车返回 is "+resultJSON );
				if(resultJSON!=null&&resultJSON.length()>0)
    				return true;
				else
					return false;
			}


			@Override
			protected void onPostExecute(Boolean result) {
				// Runs before parsing, so the indicator goes away even when nothing is drawn.
				stopLoading();
				if (result){
				
					JSONObject driveInfo  =  JSON.parseObject(resultJSON);
	    			if(driveInfo!=null) {    				
	    				// Only status 120000 is drawn; any other status shows a failure message.
	    				if(driveInfo.getJSONObject("response").getInteger("statusCode")==120000) {
	    					JSONArray routeInfo = driveInfo.getJSONObject("response").
	    							getJSONObject("result").getJSONArray("routeInfo");
	    					// Only the first route in routeInfo is drawn; an absent or empty list
	    					// shows the no-data toast instead.
	    					if(routeInfo!=null&&routeInfo.size()>=1) {
	    						// For each segment, jamlist and linkshpidxlist are split on commas
	    						// into lists that the merge keeps aligned: entry j holds a link's
	    						// traffic state and its first index into coordinates.
	    						JSONArray segmt = routeInfo.getJSONObject(0).getJSONArray("segmt");
	    						for(int i=0;i<segmt.size();i++) {    							
	    							JSONObject oneSegmt = segmt.getJSONObject(i);
	    							
	    							JSONArray coordinates = oneSegmt.getJSONObject("clist").
	    									getJSONObject("geometry").getJSONArray("coordinates");
	    							int pts_size = coordinates.size();
	    							String[] jam = oneSegmt.getString("jamlist").split(",");
	    							List<String> jamlist = new ArrayList<String>();
	    							for(int j=0;j<jam.length;j++) {
	    								jamlist.add(jam[j]);
	    							}
	    							
	    							String[] linkshpidx = oneSegmt.getString("linkshpidxlist").split(",");
	    							List<String> linkshpidxlist = new ArrayList<String>();
	    							for(int j=0;j<linkshpidx.length;j++) {
	    								linkshpidxlist.add(linkshpidx[j]);
	    							}
	    							
	    							//合并相邻路况相同的路段，"70 00 0"和"00 00 0"并入前一段，首段为这两种时按"20 00 0"处理
	    							String onejam = jamlist.get(0);
	    							if(onejam.equals("70 00 0")||onejam.equals("00 00 0")) {
	    								onejam = "20 00 0";
	    								jamlist.set(0, onejam);
	    							}
	    							int j=1;
	    							// A removal leaves j in place so the next entry shifts into
	    							// it; only a kept entry advances j and becomes the state the
	    							// following entries are compared with.
	    							while(j<jamlist.size()) {
	    								if(onejam.equals(jamlist.get(j))||jamlist.get(j).equals("70 00 0")||jamlist.get(j).equals("00 00 0")) {
	    									jamlist.remove(j);
	    									linkshpidxlist.remove(j);
	    								} else {
	    									onejam = jamlist.get(j);
	    									j++;
	    								}
	    							}
	    							// Appending the last coordinate index closes the final run, so
	    							// n states give n+1 boundaries and n polylines. Example:
	    							// states 10,10,00,30 at indexes 0,4,9,12 with 20 points merge
	    							// to states 10,30 at 0,12; with 19 appended they draw points
	    							// 0..12 green and 12..19 red.
	    							linkshpidxlist.add(""+(pts_size-1));
	    							for(j=0;j<linkshpidxlist.size()-1;j++) {
	    								int startIndex = Integer.parseInt(linkshpidxlist.get(j));
	    								int endIndex = Integer.parseInt(linkshpidxlist.get(j+1));
	    								
	    								// Both bounds are inclusive, so neighbouring polylines
	    								// share their boundary point and join without a gap.
	    								GeoPoint[] geoPoints = new GeoPoint[endIndex-startIndex+1];
	    								
	    								for(int k=startIndex;k<=endIndex;k++) {
	    									JSONArray lonlat = coordinates.getJSONArray(k);
    										// Each coordinate is a [lon, lat] pair, swapped into
    										// GeoPoint's latitude-first order.
    										double lon = Double.parseDouble(lonlat.getString(0));
    										double lat = Double.parseDouble(lonlat.getString(1));
    										geoPoints[k-startIndex] = new GeoPoint(lat,lon);
	    								}
	    								//画线
	    								CNOverlayPolyline polyline = new CNOverlayPolyline();
	    								polyline.setData(geoPoints);
	    								 Paint paint  = new Paint();
	    								 paint.setStrokeWidth(10);
	    								 paint.setAntiAlias(true);
	    								 String jamString = jamlist.get(j);
	    								 // Only three states get their own colour; any other
	    								 // string is drawn yellow, the same as "20 00 0".
	    								 if(jamString.equals("10 00 0")) 
	    									 paint.setColor(Color.GREEN);
	    								 else if(jamString.equals("20 00 0")) 
	    									 paint.setColor(Color.YELLOW);
	    								 else if(jamString.equals("30 00 0")) 
	    									 paint.setColor(Color.RED);
	    								 else
	    									 paint.setColor(Color.YELLOW);
	    								 polyline.setPaint(paint);
	    								 
	    								 // Overlays are only added here; they show once refreshMap
	    								 // runs after every segment is processed.
	    								 mMapView.getOverlays().add(polyline);	    								
	    							}
	    						}	    						
	    						refreshMap();         
	    					} else {
	    						Log.v("zc","没有数据");
	    						Toast.makeText(getApplicationContext(), "没有数据，请更换起始点或终点", Toast.LENGTH_SHORT).show();
	    					}    					
	    				} else
	    					Toast.makeText(getApplicationContext(), "路线查询失败，请稍后再试", Toast.LENGTH_SHORT).show();
	    			}    			
				} 
			}
				
		}
}
