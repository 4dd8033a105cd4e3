/*
 * Edits the ordered list of favourite traffic-index entries stored as a comma-joined string under
 * "indexFavNew2". Each onResume reloads that string into the static indexSel and builds a fresh
 * IndexViewAdapter, which shows each dash-separated entry as its first and third fields. Tapping a
 * row selects it, and touching its delete button removes that entry. The complete button writes
 * the list back, raises reload flags on Main and TrafficIndexNewActivity, and closes; the add
 * button opens IndexCityActivity.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallavia.DragListView;

import java.util.ArrayList;
import java.util.List;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class TrafficIndexFavoritesActivity extends Activity implements View.OnTouchListener,
		AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {


	/**
	 * Replaced with a new list on every onResume; the adapter reads it directly.
	 */
	public static List<String> indexSel=null;
	
	IndexViewAdapter dapt;

	SharedPreferences sharedPreferences;
	ImageButton favore_add,favore_ok;
	DragListView list_view;
	String selectIndexStr = "";
	boolean mIsIndexChanged = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The preferences are taken before super.onCreate so they are ready for onResume.
		sharedPreferences = TrafficeyeOlApp.sharedPreferences;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.traffic_index_favorites_layout);
	}

	/**
	 * Called from every onResume, so a new adapter is attached each time and any row selection is
	 * reset.
	 */
	void initLayout() {
		favore_ok = (ImageButton) findViewById(R.id.index_favorites_ok);
		favore_add = (ImageButton) findViewById(R.id.index_favorites_add);
		list_view = (DragListView) findViewById(R.id.MyListView);
		favore_ok.setOnTouchListener(this);
		favore_add.setOnTouchListener(this);
		list_view.setOnItemClickListener(this);
		list_view.setOnItemSelectedListener(this);
		dapt = new IndexViewAdapter(this);
		list_view.setAdapter(dapt);
	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Entries are dash-separated fields, and getView displays only fields 0 and 2.
		selectIndexStr = sharedPreferences.getString("indexFavNew2",
		"北京-110000-市中心-110098-2-市中心");
		// Rebuilt from the saved string, so deletions not yet saved with the complete button are
		// replaced whenever the screen resumes, e.g. after returning from IndexCityActivity.
		indexSel=new ArrayList<String>();
		for (String item : selectIndexStr.split(",")) {
			indexSel.add(item.trim());
		}
		initLayout();
		StatisticsTool.onResume("103102", "");
		super.onResume();
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Intent intent;
		int action = event.getAction();
		switch (v.getId()) {

		case R.id.index_favorites_ok:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				favore_ok.setBackgroundResource(R.drawable.refactor_complete_h);
				break;
			case MotionEvent.ACTION_UP:
				favore_ok.setBackgroundResource(R.drawable.refactor_complete);
				// Joins the list back into comma form, e.g. [A-1-x, B-2-y] gives "A-1-x,B-2-y"; it
				// needs at least one entry, which the delete check keeps.
				String stringToSave = indexSel.get(0);
				for (int i = 1; i < indexSel.size(); i++) {
					stringToSave += "," + indexSel.get(i);
				}
				SharedPreferences.Editor editor = TrafficeyeOlApp.sharedPreferences.edit();
				editor.putString("indexFavNew2", stringToSave);
				editor.commit();
				Log.v("zc","indexSel is "+indexSel.toString());
				// Static flags that other screens check to rebuild after the favourites change.
				Main.isInitLayout=true;
				TrafficIndexNewActivity.needReload=true;
				finish();

				break;
			default:
				break;
			}
			break;
		case R.id.index_favorites_add:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				favore_add.setBackgroundResource(R.drawable.refactor_add_h);
				break;
			case MotionEvent.ACTION_UP:
				favore_add.setBackgroundResource(R.drawable.refactor_add);
				intent = new Intent();
				intent.setClass(this, IndexCityActivity.class);
				// Started without a result, so any change made there shows up only through the
				// preference reload in onResume.
				startActivity(intent);
				break;
			default:
				break;
			}
			break;
		case R.id.btn_del:
			// The last remaining entry cannot be deleted.
			if (indexSel.size() > 1) {
				indexSel.remove(dapt.selectedIndex);
				// The selection is cleared because after removal the old index points at a
				// different row.
				dapt.setSelectItem(-1);
				dapt.notifyDataSetInvalidated();
			}
			break;
		default:
			break;
		}
		// Returning false leaves the touch event unconsumed.
		return false;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the selected row again clears the selection and its delete button.
		dapt.setSelectItem(position == dapt.selectedIndex ? -1 : position);
		dapt.notifyDataSetInvalidated();
	}

	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	public class IndexViewAdapter extends BaseAdapter {
		private Context context;

		public int selectedIndex = -1;

		public IndexViewAdapter(Context context) {
			this.context = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.traffic_index_favorites_adapter, null);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_route_name);
				holder.btnDel = (ImageView) convertView.findViewById(R.id.btn_del);
				holder.dragIcon = (ImageView) convertView.findViewById(R.id.img);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Walks the list to the matching position; an entry "A-1-B-2-3-C" is shown as "A-B".
			int i=0;
			for (String item : indexSel) {
				if (i==position) {
					String fields[]=item.split("-");
					holder.tvName.setText(fields[0]+"-"+fields[2]);
				}
				i++;
			}
			
			// The selected row shows its delete button while more than one item is left.
			if (position == selectedIndex) {
				holder.ivIcon.setImageResource(R.drawable.list_item_selected);
				holder.btnDel.setVisibility(indexSel.size() > 1 ? View.VISIBLE : View.INVISIBLE);
				holder.btnDel.setOnTouchListener(TrafficIndexFavoritesActivity.this);
			} else {
				holder.ivIcon.setImageResource(R.drawable.list_item);
				holder.btnDel.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		public long getItemId(int position) {
			return position;
		}

		public int getCount() {
			return indexSel.size();
		}

		/**
		 * Returns the entry at the position by walking the list, or an empty string when the
		 * position is past the end.
		 */
		public Object getItem(int position) {
			int i=0;
			String indexName="";
			for (String item : indexSel) {
				if (i==position) {
                    indexName=item;
				}
				i++;
			}
			
			return indexName;
		}

		/**
		 * Passing -1 clears the selection and hides every delete button on the next redraw.
		 */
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
