/*
 * Fetches the line detail on a background task started from onCreate, then parses the JSON on the
 * UI thread and rebuilds one text row per station. Stations and buses are matched by name: the
 * user's station is where stationName sits in the list, and each bus counts at the index of its
 * next station. The distance shown is the difference of those two indexes. The fetched text sits
 * in a field shared by the task's two halves.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stations of the line (direction) picked in BusQueryActivity, marks the user's station
 * and tells how many stations away the nearest bus coming to it is. The map button shows the same
 * line on BusMapActivity.
 */
public class BusStationActivity extends Activity implements View.OnClickListener {
	String linename, stationName;
	String oneLineDetailData;
	LinearLayout stationLayout;
	TextView label_info;
	ProgressBar indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus_station_layout);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without extras both names stay null, and the detail request then sends them as empty
			// parameters.
			linename = bundle.getString("linename");
			stationName = bundle.getString("stationName");
		}
		((TextView) findViewById(R.id.textview_bus_station_lineno)).setText(linename);
		((TextView) findViewById(R.id.textview_bus_station_direction)).setText("候车站：" + stationName);
		label_info = (TextView) findViewById(R.id.textview_bus_station_info);
		indicator = (ProgressBar) findViewById(R.id.indicator_bus_station);
		// Rows go into the ScrollView's single child layout, which displayStations clears and
		// refills.
		stationLayout = (LinearLayout) ((ScrollView) findViewById(R.id.scrollview_bus_station)).getChildAt(0);
		findViewById(R.id.imagebutton_bus_station_back).setOnClickListener(this);
		findViewById(R.id.imagebutton_bus_station_map).setOnClickListener(this);
		// Started last, after the views that onPostExecute updates have been looked up.
		new OneLineDetailAsyncTask().execute("");
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.imagebutton_bus_station_map) {
			Intent intent = new Intent(this, BusMapActivity.class);
			intent.putExtra("linename", linename);
			intent.putExtra("stationName", stationName);
			startActivity(intent);
		} else {
			// Any other click, which is the back button, closes the page.
			finish();
		}
	}

	/**
	 * One row per station, numbered from 1; a station a bus is heading for is marked "[车]". Only
	 * buses before the user's station count for the info line.
	 */
	private void displayStations(JSONArray stationList, JSONArray busList) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < stationList.size(); i++) {
			names.add(stationList.getJSONObject(i).getString("name"));
		}
		// indexOf takes the first match, so a repeated name resolves to its first station. A
		// missing name gives -1, so no row is highlighted and no bus counts.
		int myIndex = names.indexOf(stationName);
		boolean[] busComing = new boolean[names.size()];
		int nearest = -1;
		for (int i = 0; i < busList.size(); i++) {
			int next = names.indexOf(busList.getJSONObject(i).getString("nextStation"));
			if (next < 0) {
				// A bus whose next station is not in the list is skipped and marks no row.
				continue;
			}
			busComing[next] = true;
			// Keeps the smallest gap among buses heading to the user's station or to one before
			// it. Example: with stations A, B, C, D and the user at C (index 2), buses heading to
			// A and B give gaps 2 and 1, so nearest becomes 1.
			if (next <= myIndex && (nearest < 0 || myIndex - next < nearest)) {
				nearest = myIndex - next;
			}
		}
		stationLayout.removeAllViews();
		for (int i = 0; i < names.size(); i++) {
			TextView row = new TextView(this);
			row.setText((i + 1) + ". " + names.get(i) + (busComing[i] ? "  [车]" : ""));
			row.setTextSize(16);
			row.setPadding(16, 12, 16, 12);
			row.setBackgroundResource(i == myIndex ? R.color.bus_station_blue : R.color.bus_station_gray);
			row.setTextColor(getResources().getColor(i == myIndex ? R.color.bus_station_text_white : R.color.black));
			stationLayout.addView(row);
		}
		// -1 means no bus before the station, and 0 means a bus is heading to this very station.
		if (nearest < 0) {
			label_info.setText("暂无车辆驶来");
		} else if (nearest == 0) {
			label_info.setText("下一站即到本站");
		} else {
			label_info.setText("最近一辆车距本站" + nearest + "站");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private class OneLineDetailAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gxbh = new GetXMLByHTTP();
			oneLineDetailData = gxbh.oneLineInfoDetail(linename, stationName);
			Log.v("zc", "oneLineDetailData is " + oneLineDetailData);
			// An empty reply counts as failure just like null, so onPostExecute never parses empty
			// text.
			return oneLineDetailData != null && oneLineDetailData.length() > 0;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The spinner is hidden whatever the outcome.
			indicator.setVisibility(View.GONE);
			JSONObject busInfo = result ? JSON.parseObject(oneLineDetailData) : null;
			// Success needs both a non-empty reply and status "200" inside its JSON. Anything else
			// shows the no-data toast.
			if (busInfo != null && "200".equals(busInfo.getString("status"))) {
				displayStations(busInfo.getJSONArray("stationlist"), busInfo.getJSONArray("buslist"));
			} else {
				Toast.makeText(getApplicationContext(), "没有查询到相关数据", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
