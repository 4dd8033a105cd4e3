/*
 * Shows one bus line on a map: the route as a polyline, markers for its stations, and markers for
 * live buses. Refreshes all of it about once a minute. onResume starts a timer that posts message
 * 110 to the main-thread handler. That handler shows the spinner and runs an AsyncTask, which
 * fetches the line detail for linename and stationName off the main thread. On a "200" status the
 * task stores the station list, bus list and point string, then calls displayBus to clear and
 * redraw everything. Tapping a marker opens a single info bubble, which is tracked apart from the
 * markers. onPause cancels the timer.
 */
package rocket.trafficeye.android.hmi;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BusMapActivity extends CNMapActivity {
	public CNMapView mMapView = null;
	/**
	 * Both come from the starting intent's extras, are sent with every request, and stationName
	 * also picks which station is drawn as the user's own.
	 */
	public String linename, stationName;

	/**
	 * Replaced on every successful refresh; the click listeners index into these arrays with the
	 * tag stored on each marker view.
	 */
	JSONArray stationList, busList;
	CNOverlayPolyline polyline;
	/**
	 * Every station and bus marker added by displayBus, kept so the next refresh can remove them
	 * before redrawing.
	 */
	List<View> anno4remove;
	ImageButton button_back;
	ProgressBar progressbar;
	Timer timer_one_minute;
	/**
	 * The one open info bubble, if any; each marker click removes it before inflating a new one,
	 * so at most one is shown.
	 */
	View busBubbleAnno;
	String pointsString;
	String oneLineDetailData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_map_layout);
		// initMapActivity runs after setContentView, before the map view is looked up in findView.
		super.initMapActivity();
		final TrafficeyeOlApp app = (TrafficeyeOlApp) this.getApplication();
		// The map manager lives on the Application and is created only once. It is shared with
		// other screens, while start is called on every onCreate.
		if (app.mBMapMan == null) {
			app.mBMapMan = CNManager.createMgr(getApplication());
			app.mBMapMan.init(app.mStrKey, new TrafficeyeOlApp.MyGeneralListener());
		}
		app.mBMapMan.start();
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			linename = bundle.getString("linename");
			stationName = bundle.getString("stationName");
		}
		anno4remove = new ArrayList<View>();
		findView();
	}

	private void findView() {
		mMapView = (CNMapView) findViewById(R.id.bmapsView_bus);
		mMapView.setTaxi(false);
		button_back = (ImageButton) findViewById(R.id.imagebutton_bus_back);
		progressbar = (ProgressBar) findViewById(R.id.indicator_bus_map);
		// Down shows the pressed icon, and up restores it and closes the screen. Returning true
		// consumes every event on the button.
		button_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					button_back.setImageResource(R.drawable.icon_web_back_on);
					break;
				case MotionEvent.ACTION_UP:
					button_back.setImageResource(R.drawable.icon_web_back);
					BusMapActivity.this.finish();
					break;
				default:
					break;
				}
				return true;
			}
		});
		mMapView.getController().setZoom(12);
	}

	@Override
	protected void onResume() {
		super.onResume();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 110;
				handler.sendMessage(message);
			}
		};
		// A cancelled Timer cannot be rescheduled, so a new daemon timer is made on each resume. A
		// delay of 0 means the first refresh starts at once, then every 60000 ms.
		timer_one_minute = new Timer(true);
		timer_one_minute.schedule(task, 0, 60000);
		MobclickAgent.onResume(this);
	}

	private void displayBus() {
		// Clearing first keeps only one copy of the line, stations and buses on the map after each
		// refresh.
		removeMapFeature();
		// Entries are "lon,lat" separated by ';': "1,2;3,4;5,6" gives a three-point line.
		String[] lonlats = pointsString.split(";");
		int pts_size = lonlats.length;
		GeoPoint[] geoPoints = new GeoPoint[pts_size];
		for (int i = 0; i < pts_size; i++) {
			String[] lonlat = lonlats[i].split(",");
			double lon = Double.parseDouble(lonlat[0]);
			double lat = Double.parseDouble(lonlat[1]);
			// The string holds longitude first, but GeoPoint takes latitude first, hence the
			// swapped order.
			geoPoints[i] = new GeoPoint(lat, lon);
		}
		polyline = new CNOverlayPolyline();
		polyline.setData(geoPoints);

		Paint paint = new Paint();
		paint.setStrokeWidth(10);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLUE);
		polyline.setPaint(paint);
		mMapView.getOverlays().add(polyline);

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The first and last stations get start and end pins of 44x64, anchored bottom-centre so
		// the pin's foot sits on the point. The others are 44x44 and centred.
		for (int i = 0; i < stationList.size(); i++) {
			double lon = Double.parseDouble(stationList.getJSONObject(i).getString("lon"));
			double lat = Double.parseDouble(stationList.getJSONObject(i).getString("lat"));
			GeoPoint point = new GeoPoint(lat, lon);
			View stationAnno = layoutInflater.inflate(R.layout.bus_map_bubble_layout, null);
			TextView label_station_num = (TextView) stationAnno
					.findViewById(R.id.bus_map_textview_station_num);
			ImageView imageView = (ImageView) stationAnno
					.findViewById(R.id.bus_map_imageview_station);
			if (i == 0) {
				label_station_num.setText("");
				stationAnno.setBackgroundResource(R.drawable.bus_start);
				mMapView.addView(stationAnno, new CNMapView.LayoutParams(44, 64, point,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			} else if (i == stationList.size() - 1) {
				label_station_num.setText("");
				stationAnno.setBackgroundResource(R.drawable.bus_end);
				mMapView.addView(stationAnno, new CNMapView.LayoutParams(44, 64, point,
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			} else {
				// The station matching stationName is highlighted and the map animates to it.
				// Others show a 1-based number, so index 2 shows "3".
				if (stationList.getJSONObject(i).getString("name").equals(stationName)) {
					stationAnno.setBackgroundResource(R.drawable.bus_me);
					label_station_num.setText("");
					mMapView.getController().animateTo(point);
				} else {
					imageView.setImageResource(R.drawable.bus_station);
					label_station_num.setText((i + 1) + "");
				}
				mMapView.addView(stationAnno, new CNMapView.LayoutParams(44, 44, point,
						Gravity.CENTER));
			}
			// The index stored as the tag is how onClickListenerImpl finds this station again in
			// stationList.
			stationAnno.setTag(i);
			stationAnno.setOnClickListener(onClickListenerImpl);
			anno4remove.add(stationAnno);
		}

		for (int i = 0; i < busList.size(); i++) {
			double lon = Double.parseDouble(busList.getJSONObject(i).getString("lon"));
			double lat = Double.parseDouble(busList.getJSONObject(i).getString("lat"));
			GeoPoint point = new GeoPoint(lat, lon);
			View busAnno = layoutInflater.inflate(R.layout.bus_map_bubble_layout, null);
			busAnno.setBackgroundResource(R.drawable.bus_bus);
			mMapView.addView(busAnno, new CNMapView.LayoutParams(44, 44, point,
					Gravity.CENTER));
			// The tag indexes busList for onClickListenerImplBus.
			busAnno.setTag(i);
			busAnno.setOnClickListener(onClickListenerImplBus);
			anno4remove.add(busAnno);
		}
	}

	/**
	 * This removes the bubble, the polyline and every tracked marker, then empties the list so the
	 * next displayBus starts fresh.
	 */
	private void removeMapFeature() {
		mMapView.removeView(busBubbleAnno);
		mMapView.getOverlays().remove(polyline);
		for (int i = 0; i < anno4remove.size(); i++) {
			mMapView.removeView(anno4remove.get(i));
		}
		anno4remove.clear();
	}

	/** 车站点击事件的监听 */
	View.OnClickListener onClickListenerImpl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMapView.removeView(busBubbleAnno);
			// The tag was set to the list index in displayBus, so toString and parseInt recover
			// it.
			int which = Integer.parseInt(v.getTag().toString());
			double lon = Double.parseDouble(stationList.getJSONObject(which).getString("lon"));
			double lat = Double.parseDouble(stationList.getJSONObject(which).getString("lat"));
			GeoPoint point = new GeoPoint(lat, lon);
			mMapView.getController().setCenter(point);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			busBubbleAnno = layoutInflater.inflate(R.layout.bus_map_bubble_short_layout, null);
			TextView label1 = (TextView) busBubbleAnno
					.findViewById(R.id.bus_map_bubble_short_label1);
			label1.setText(stationList.getJSONObject(which).getString("name"));
			label1.setGravity(Gravity.CENTER);
			// The bubble is anchored bottom-centre above the point and closes when tapped.
			mMapView.addView(busBubbleAnno, new CNMapView.LayoutParams(366, 114, point,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			busBubbleAnno.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMapView.removeView(busBubbleAnno);
				}
			});
		}
	};

	/** 汽车点击事件 */
	View.OnClickListener onClickListenerImplBus = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mMapView.removeView(busBubbleAnno);
			int which = Integer.parseInt(v.getTag().toString());
			double lon = Double.parseDouble(busList.getJSONObject(which).getString("lon"));
			double lat = Double.parseDouble(busList.getJSONObject(which).getString("lat"));
			GeoPoint point = new GeoPoint(lat, lon);
			mMapView.getController().setCenter(point);
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			busBubbleAnno = layoutInflater.inflate(R.layout.bus_map_bubble_long_layout, null);
			TextView label1 = (TextView) busBubbleAnno.findViewById(R.id.bus_map_bubble_long_label1);
			String nextStation = busList.getJSONObject(which).getString("nextStation");
			label1.setText("距" + nextStation + "站");
			label1.setGravity(Gravity.CENTER);
			TextView label2 = (TextView) busBubbleAnno.findViewById(R.id.bus_map_bubble_long_label2);
			// A travelstatus of "1" shows the arriving-soon text. Otherwise the label combines
			// nextStationDist in metres and nextStationArrTime in minutes.
			if (busList.getJSONObject(which).getString("travelstatus").equals("1")) {
				label2.setText("即将到站");
			} else {
				String munite = busList.getJSONObject(which).getString("nextStationArrTime");
				String distance = busList.getJSONObject(which).getString("nextStationDist");
				label2.setText("约" + distance + "米 预计" + munite + "分钟后到站");
			}
			label2.setGravity(Gravity.CENTER);
			mMapView.addView(busBubbleAnno, new CNMapView.LayoutParams(366, 114, point,
					Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			busBubbleAnno.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mMapView.removeView(busBubbleAnno);
				}
			});
		}
	};

	/**
	 * Created on the main thread, so handleMessage runs there; this lets the timer thread trigger
	 * view changes only by posting message 110.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 110:
				displayLoading();
				// Each tick starts a new request and disables back until the request ends.
				new OneLineDetailAsyncTask().execute("");
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onPause() {
		// Stops the periodic refresh while the screen is not visible.
		timer_one_minute.cancel();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	private void displayLoading() {
		progressbar.setVisibility(View.VISIBLE);
		// Back is disabled only while a request is in flight; stopLoading turns it on again.
		button_back.setEnabled(false);
	}

	private void stopLoading() {
		progressbar.setVisibility(View.GONE);
		button_back.setEnabled(true);
	}

	private class OneLineDetailAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected void onPreExecute() {
		}

		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gxbh = new GetXMLByHTTP();
			// This runs on a background thread; the response is kept in a field that onPostExecute
			// reads on the main thread.
			oneLineDetailData = gxbh.oneLineInfoDetail(linename, stationName);
			Log.v("zc", "oneLineDetailData is " + oneLineDetailData);
			// Only a non-null, non-empty response counts as success.
			if (oneLineDetailData != null && oneLineDetailData.length() > 0) {
				return true;
			} else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The spinner is hidden and back re-enabled before the result is checked, so a failed
			// fetch also ends the loading state.
			stopLoading();
			// A false result or unparsable JSON leaves the current map unchanged and silent. Any
			// status other than "200" only shows a toast.
			if (result) {
				JSONObject busInfo = JSON.parseObject(oneLineDetailData);
				if (null != busInfo) {
					String status = busInfo.getString("status");
					if ("200".equals(status)) {
						stationList = busInfo.getJSONArray("stationlist");
						busList = busInfo.getJSONArray("buslist");
						pointsString = busInfo.getString("linepointlist");
						displayBus();
					} else {
						Toast.makeText(getApplicationContext(), "没有查询到相关数据",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
}
