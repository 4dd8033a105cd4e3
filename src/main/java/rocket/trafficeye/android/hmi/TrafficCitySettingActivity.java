/*
 * Lets the user keep an ordered list of cities: onCreate fills the static cityList from the
 * comma-joined "myCity" preference, and RefactorViewAdapter draws one row per entry in a
 * DragListView. Tapping a row selects it and shows its delete button, and that button's click
 * removes the entry from cityList. The add button opens RefactorAllCityActivity for a result and
 * redraws the list when it returns OK. The complete button joins cityList back into "myCity",
 * returns RESULT_OK and closes the screen.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallavia.DragListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class TrafficCitySettingActivity extends Activity implements AdapterView.OnItemSelectedListener,
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener {

	ImageButton button_add;
	ImageButton button_ok;
	private RefactorViewAdapter viewAdapter = null;
	private DragListView listview;
    /**
     * Static list that both the activity and the adapter read; its order is both the row order and
     * the order saved to "myCity".
     */
    public static List<String> cityList = new ArrayList<String>();
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.refactor_traffic_city_layout);
		// The list is static and outlives the activity, so it is emptied first; otherwise
		// reopening the screen would append the saved cities a second time.
		cityList.clear();
		String cityListString = TrafficeyeOlApp.sharedPreferences.getString("myCity", null);
		if (cityListString != null) {
			// A saved value "A,B,C" gives three entries in that order, and split always gives at
			// least one, so the list is never empty after loading.
			String[] cities = cityListString.split(",");
			for (int i = 0; i < cities.length; i++) {
				cityList.add(cities[i]);
			}
		}else {
			// When no list has been saved yet, one default city is used, so later get(0) calls
			// have an entry to read.
			cityList.add("北京");
		}
		viewAdapter = new RefactorViewAdapter(this);
		viewAdapter.context = this;
		listview = (DragListView) this.findViewById(R.id.refactor_listview_setting);
		listview.setAdapter(viewAdapter);
		listview.setOnItemSelectedListener(this);
		listview.setOnItemClickListener(this);
		button_add = (ImageButton) this.findViewById(R.id.refactor_city_button_add);
		button_ok = (ImageButton) this.findViewById(R.id.refactor_city_button_ok);
		// Touch listeners are used instead of click listeners so each button can switch to its
		// pressed drawable on ACTION_DOWN and act on ACTION_UP.
		button_add.setOnTouchListener(this);
		button_ok.setOnTouchListener(this);

	}

	protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // The joined city list is sent as the extra value of this screen's statistics event.
        StatisticsTool.onResume("108102", getCityStr());
    }
	/**
	 * Builds the same comma-joined string that is saved to "myCity", e.g. [A, B] gives "A,B"; it
	 * needs at least one entry because it starts from get(0).
	 */
	String getCityStr() {
		String cityStr = cityList.get(0);
		for (int i = 1; i < cityList.size(); i++) {
			cityStr += "," + cityList.get(i);
		}
		return cityStr;
	}

	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		switch (v.getId()) {
		case R.id.refactor_city_button_add:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.refactor_add_h);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.refactor_add);
				Intent intent = new Intent();
				intent.setClass(TrafficCitySettingActivity.this, RefactorAllCityActivity.class);
				// 781 is the request code that onActivityResult checks before it refreshes the
				// list.
				TrafficCitySettingActivity.this.startActivityForResult(intent, 781);
			default:
				break;
			}
			break;
		case R.id.refactor_city_button_ok:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.refactor_complete_h);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.refactor_complete);

				// Joins the current order, including any drag and deletion changes, into "A,B,C"
				// form, the format onCreate splits when it loads.
				String cityStr = cityList.get(0);
				for (int i = 1; i < cityList.size(); i++) {
					cityStr += "," + cityList.get(i);
				}
				SharedPreferences.Editor editor = TrafficeyeOlApp.sharedPreferences.edit();
				editor.putString("myCity", cityStr);
				editor.commit();
				// RESULT_OK tells the calling screen that the city list was saved.
				setResult(RESULT_OK);
				this.finish();

			default:
				break;
			}
			break;
		default:
			break;
		}
		// Returning true consumes the touch events, so these buttons are handled only here.
		return true;
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 781:
			if (resultCode == RESULT_OK) {
				// Rows are rebuilt from the current contents of cityList.
				viewAdapter.notifyDataSetInvalidated();
			}
			break;

		default:
			break;
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_del:
			// Deletion is allowed only while more than one city remains, so the list never becomes
			// empty through this path.
			if (cityList.size() > 1) {
				doDelFavoriteRoute();
			}
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		viewAdapter.setSelectItem(position);
		viewAdapter.notifyDataSetInvalidated();
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Keyboard or trackball selection only records the index; the rows are not redrawn until
		// the next invalidation.
		viewAdapter.setSelectItem(position);

	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void doDelFavoriteRoute() {
		// Removes the row last recorded by onItemClick or onItemSelected.
		cityList.remove(viewAdapter.selectedIndex);
		viewAdapter.notifyDataSetInvalidated();
	}

	public class RefactorViewAdapter extends BaseAdapter {

		/**
		 * -1 means no row is selected.
		 */
		public int selectedIndex = -1;
		private Context context;

		public RefactorViewAdapter(Context context) {

			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			String cityName = null;
			// A list of strings fails this test only for a null entry, and in that case the row is
			// returned without being bound.
			if (cityList.get(position) instanceof String) {
				cityName = cityList.get(position);
				ViewHolder holder = null;

				if (convertView == null) {
					convertView = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
							.inflate(R.layout.transform_favorites_adapter, null);
					holder = new ViewHolder();
					holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
					holder.tvName = (TextView) convertView.findViewById(R.id.tv_route_name);
					holder.btnDel = (ImageView) convertView.findViewById(R.id.btn_del);
					holder.dragIcon = (ImageView) convertView.findViewById(R.id.img);

					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Selection toggles by reading the recycled row's own delete-button state: a
				// second tap on the same row finds the button visible and hides it again.
				if (position == selectedIndex) {
					if (holder.btnDel.getVisibility() == View.VISIBLE) {
						holder.ivIcon.setImageResource(R.drawable.list_item);
						holder.btnDel.setVisibility(View.INVISIBLE);
					} else {
						holder.ivIcon.setImageResource(R.drawable.list_item_selected);
						// With only one city left, the row is highlighted but gets no delete
						// button.
						if (cityList.size() > 1) {
							holder.btnDel.setVisibility(View.VISIBLE);
							holder.btnDel.setOnClickListener(TrafficCitySettingActivity.this);
						}

					}
				} else {
					holder.ivIcon.setImageResource(R.drawable.list_item);
					holder.btnDel.setVisibility(View.INVISIBLE);
				}
				holder.tvName.setText(cityName);
			}
			return convertView;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getCount() {
			return cityList.size();
		}

		public Object getItem(int position) {
			return cityList.get(position);
		}

		public void setSelectItem(int selectItem) {
			selectedIndex = selectItem;
		}

		private class ViewHolder {
			public ImageView ivIcon;
			public TextView tvName;
			public ImageView btnDel;
			public ImageView dragIcon;
		}
	}
}
