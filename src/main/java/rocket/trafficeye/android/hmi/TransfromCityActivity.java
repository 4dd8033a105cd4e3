/*
 * Shows the known cities as a list whose rows each hold up to four city names. Tapping a name
 * opens TransformListActivity for that city and closes this screen. onCreate first makes sure
 * InitialCityAndRoute.cityList is loaded, then splits it into cityRows. ViewAdpter reads cityRows
 * to fill each row's four slots, and each slot gets an OwnOnclickListener that carries its city
 * id. The back button is handled in onTouch.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallavia.prase.City;
import com.vallavia.prase.InitialCityAndRoute;

import java.util.ArrayList;
import java.util.List;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class TransfromCityActivity extends Activity implements
		AdapterView.OnItemSelectedListener,View.OnTouchListener {

	ListView list;
	ImageButton back;
	public class CityItem {
		String city;
		int city_id;
	}

	/**
	 * Each inner list is one displayed row of one to four cities, in cityList order. For example,
	 * 10 cities give rows of 4, 4 and 2; with zero cities this holds a single empty row.
	 */
	public List<List<CityItem>> cityRows = new ArrayList<List<CityItem>>();
    private ViewAdpter viewAdapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(InitialCityAndRoute.cityList == null || InitialCityAndRoute.cityList.size() == 0){
			InitialCityAndRoute ini = new InitialCityAndRoute();
			ini.praseCityList(this);
		}
	
		// Rows are only built while cityRows is empty, so the cities are never appended a second
		// time.
		if(cityRows.size() <= 0){
		int cityCnt = InitialCityAndRoute.getCityCount();
		City cityInfo = new City();
		List<CityItem> cityList = new ArrayList<CityItem>();
		// group the cities into rows of four
		for (int i = 0; i < cityCnt; i++) {
			cityInfo = InitialCityAndRoute.cityList.get(i);
			CityItem item = new CityItem();
			item.city_id = cityInfo.getCityID();
			item.city = cityInfo.getCityName();
			// A full row is only flushed when a fifth item is about to be added. At i = 4 the row
			// holding items 0 to 3 is stored and item 4 starts a new row.
			if(cityList.size() == 4){
				cityRows.add(cityList);
				cityList = new ArrayList<CityItem>();
			}
			cityList.add(item);
			Log.v("time", "cityInfo.getCityID() :" + cityInfo.getCityID() +"cityInfo.getCityName():"+cityInfo.getCityName());
		}
		// Stores the last row, which is partial unless the count is a multiple of four.
		cityRows.add(cityList);
		}
		setContentView(R.layout.transfrom_city_layout);
		list = (ListView)findViewById(R.id.transfrom_city_list);
		back = (ImageButton)findViewById(R.id.transfrom_city_back);
		 viewAdapter = new ViewAdpter(this);
		 list.setAdapter(viewAdapter);
		 list.setOnItemSelectedListener(this);
		back.setOnTouchListener(this);
	}
	
	 @Override  
	    protected void onDestroy() {  
	        super.onDestroy();  
	    }  
	@Override
	protected void onResume() {
		// Clears the selection index and invalidates the adapter so every row is rebuilt on
		// return. It also reports the resume to StatisticsTool under this screen's page key.
		viewAdapter.selectedIndex = -1;
		viewAdapter.notifyDataSetInvalidated();
		StatisticsTool.onResume("102103", "");
		super.onResume();
	}

	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
	}

	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The back image is swapped to its pressed drawable on down and restored on up, and only
		// the up event closes the screen. Returning false leaves the event unconsumed.
		if(v.getId() == R.id.transfrom_city_back){
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.icon_web_back_on);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.icon_web_back);
				this.finish();
			}
		}
		
		return false;
	}
	private class ViewAdpter extends BaseAdapter {
		private int selectedIndex = -1;
        private Context context;
		public ViewAdpter(Context context) {
			this.context = context;
        }

		@Override
		public int getCount() {
			// Counts rows, not cities, and getItem returns a whole row list.
			return cityRows.size();
		}

		@Override
		public Object getItem(int position) {
			return cityRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches a row's four text views, their containers and their icons, so findViewById only
		 * runs when a row is first inflated.
		 */
		private class ViewHolder {
            public TextView view1;
            public TextView view2;
            public TextView view3; 
            public TextView view4;
 
            public RelativeLayout layout1;
            public RelativeLayout layout2;
            public RelativeLayout layout3;
            public RelativeLayout layout4;
            
            public ImageView img1;
            public ImageView img2;
            public ImageView img3;
            public ImageView img4;
        }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			List<CityItem> rowCities = cityRows.get(position);
			ViewAdpter.ViewHolder holder = null;
			// convertView is null only when the list has no recycled row to reuse.
			if(convertView == null){
				LayoutInflater layoutInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = (LinearLayout) layoutInflater.inflate(
						R.layout.transfrom_city_adpter_layout, null);
				holder = new ViewHolder();
				holder.view1 = (TextView) convertView.findViewById(R.id.city_1);
				holder.view2 = (TextView) convertView.findViewById(R.id.city_2);
				holder.view3 = (TextView) convertView.findViewById(R.id.city_3);
				holder.view4 = (TextView) convertView.findViewById(R.id.city_4);
				holder.layout1 = (RelativeLayout) convertView.findViewById(R.id.layout_1);
				holder.layout2 = (RelativeLayout) convertView.findViewById(R.id.layout_2);
				holder.layout3 = (RelativeLayout) convertView.findViewById(R.id.layout_3);
				holder.layout4 = (RelativeLayout) convertView.findViewById(R.id.layout_4);
				holder.img1 = (ImageView) convertView.findViewById(R.id.city_1_view);
				holder.img2 = (ImageView) convertView.findViewById(R.id.city_2_view);
				holder.img3 = (ImageView) convertView.findViewById(R.id.city_3_view);
				holder.img4 = (ImageView) convertView.findViewById(R.id.city_4_view);
				convertView.setTag(holder);
			} else {
				holder = (ViewAdpter.ViewHolder) convertView.getTag();
			}
			// bind the click listeners on every call so recycled rows open the right city
			for (int i = 0; i < rowCities.size(); i++) {
				// Slot i of the row gets a listener for the city at index i; slots beyond the
				// row's size keep whatever listener they had, but they are hidden below.
				switch (i) {
				case 0:
					holder.view1.setOnClickListener(new OwnOnclickListener(rowCities.get(0).city_id));
					break;
				case 1:
					holder.view2.setOnClickListener(new OwnOnclickListener(rowCities.get(1).city_id));
					break;
				case 2:
					holder.view3.setOnClickListener(new OwnOnclickListener(rowCities.get(2).city_id));
					break;
				case 3:
					holder.view4.setOnClickListener(new OwnOnclickListener(rowCities.get(3).city_id));
					break;
				}
			}
			// A recycled row may have shown more cities, so the slots past this row's are hidden
			// (each row has one city at least).
			holder.layout2.setVisibility(View.INVISIBLE);
			holder.layout3.setVisibility(View.INVISIBLE);
			holder.layout4.setVisibility(View.INVISIBLE);
			// Shows each filled slot and resets its background to white, because a tap paints the
			// tapped view with panel_bg_color and recycled rows would otherwise keep that color.
			for (int i = 0; i < rowCities.size(); i++) {
				if(i == 0){
					holder.view1.setText(rowCities.get(i).city);
					holder.view1.setBackgroundResource(R.color.white);
					holder.layout1.setVisibility(View.VISIBLE);
				}else if(i == 1){
					holder.view2.setText(rowCities.get(i).city);
					holder.view2.setBackgroundResource(R.color.white);
					holder.layout2.setVisibility(View.VISIBLE);
				}else if(i == 2){
					holder.view3.setText(rowCities.get(i).city);
					holder.layout3.setVisibility(View.VISIBLE);
					holder.view3.setBackgroundResource(R.color.white);
				}else if(i == 3){
					holder.view4.setText(rowCities.get(i).city);
					holder.layout4.setVisibility(View.VISIBLE);
					holder.view4.setBackgroundResource(R.color.white);
				}
			}
			return convertView;
		}
		public void setSelectItem(int selectItem) {
			this.selectedIndex = selectItem;
		}
	}
	/**
	 * Holds the city id captured when the row was bound. On click it marks the view, passes the id
	 * as "cityCode" to TransformListActivity, and finishes this activity so the list is not left
	 * on the back stack.
	 */
	private class OwnOnclickListener implements View.OnClickListener{
		int cityId;
		public OwnOnclickListener(int cityId){
			this.cityId = cityId;
		}
		@Override
		public void onClick(View v) {
			v.setBackgroundResource(R.color.panel_bg_color);
			Bundle bundle = new Bundle();
			bundle.putInt("cityCode", cityId);
			Intent intent = new Intent();
			intent.setClass(TransfromCityActivity.this, TransformListActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
		
	}
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On RESULT_OK the selection is cleared and the list is invalidated and redrawn.
		if(resultCode == RESULT_OK){
			viewAdapter.selectedIndex = -1;
			viewAdapter.notifyDataSetInvalidated();
			viewAdapter.notifyDataSetChanged();
		}
		
	}

}
