/*
 * Shows the static list of favourite routes, which holds at most eight, and lets the user reorder,
 * select, delete and add entries. A row tap stores its index in the adapter's selectedIndex. The
 * adapter then shows a delete button on that row, and the delete handler removes the entry at that
 * same index. Adding opens the city picker, and onResume redraws the list when the user comes
 * back. On completion, a change flag decides whether to return RESULT_OK and, for a logged-in
 * user, upload the routes in the background.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallavia.DragListView;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.prase.InitialCityAndRoute;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class TransformFavoritesNewActivity extends Activity implements AdapterView.OnItemSelectedListener,
		AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener {
	/**
	 * One favourite entry; AddRouteItem always sets is_title to false.
	 */
	public static class RouteItem {
		public String route_id;
		/**
		 * 街道名称
		 */
		public String route_name;
		boolean is_title;
		public String city;
	}

	/**
	 * Shared static list that the adapter reads directly, so entries added from other screens
	 * appear after the next invalidate.
	 */
	public static List<RouteItem> routeList = new ArrayList<RouteItem>();
	public static boolean mIsRunning = false;
	public static Context mTransformContext = null;
	/**
	 * Set to true by adding or deleting and read when the user completes, to choose the result and
	 * trigger the upload.
	 */
	public static boolean mIsRouteChanged = false;
	private DragListView lvRoutes;
	private ImageButton mBtnAddRoute = null;
	private ImageButton mBtnReturn = null;
	private ViewAdapter viewAdapter = null;
	private int mPosition = -1;
	private Button mBtnDel = null;

	/**
	 * 添加到关注区域
	 * 
	 * @param 增加新的线路到关注中
	 * @return 0为成功 -1为已经在列表中 -2为超过最大支持8条
	 */
	public static int AddRouteItem(String route_id, String route_name, String city) {
		// The duplicate check runs before the size check, so an existing route_id returns -1 even
		// when the list is full. TextUtils.equals treats two null ids as equal. With eight
		// distinct routes, a new id gets -2.
		int routes_cnt = routeList.size();
		// 判断线路是否已经存在
		for (int index = 0; index < routes_cnt; index++) {
			if (TextUtils.equals(routeList.get(index).route_id, route_id))
				return -1;
		}
		// 判断是否已经超过8条
		if (routes_cnt >= 8)
			return -2;
		RouteItem item = new RouteItem();
		item.route_id = route_id;
		item.route_name = route_name;
		item.is_title = false;
		item.city = city;
		routeList.add(item);
		return 0;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transform_favorites_layout);
		viewAdapter = new ViewAdapter(this);
		viewAdapter.context = this;
		lvRoutes = (DragListView) findViewById(R.id.MyListView);
		lvRoutes.setAdapter(viewAdapter);
		lvRoutes.setOnItemSelectedListener(this);
		lvRoutes.setOnItemClickListener(this);
		mBtnAddRoute = (ImageButton) findViewById(R.id.transform_favorites_add);
		mBtnAddRoute.setOnTouchListener(this);
		mBtnReturn = (ImageButton) findViewById(R.id.transform_favorites_ok);
		mBtnReturn.setOnTouchListener(this);
	}

	public void onResume() {
		// Redraws on every resume so routes added in the city picker show when the user returns
		// here.
		viewAdapter.notifyDataSetInvalidated();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		StatisticsTool.onResume("102102", "");
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	};

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Tapping the selected row again clears the selection and its delete button.
		viewAdapter.setSelectItem(position == viewAdapter.selectedIndex ? -1 : position);
		viewAdapter.notifyDataSetInvalidated();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Selection from keys or trackball only records the index and does not redraw, unlike a
		// tap.
		viewAdapter.setSelectItem(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_del:
			// The button is hidden when only one route exists, and this check also refuses that
			// case, so deleting can never empty the list.
			if (routeList.size() > 1) {
				doDelFavoriteRoute();
			}
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes the whole gesture, so ACTION_UP reaches this view wherever the
		// finger is lifted and still runs the action.
		int action = event.getAction();
		switch (v.getId()) {
		case R.id.transform_favorites_add: {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.refactor_add_h);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.refactor_add);
				goAddFavoriteRoute();
				break;
			default:
				break;
			}
		}
			break;
		case R.id.transform_favorites_ok: {
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.refactor_complete_h);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.refactor_complete);
				// Main re-layout and the upload happen only after an add or delete. The index
				// screen is told to reload in every case.
				if (mIsRouteChanged) {
					setResult(Activity.RESULT_OK);
					Log.v("time", "---------imgfdjkfjkd");
					Main.isInitLayout = true;
					if (MeController.getInstance().mLogined) {
						// 上传收藏路段
						new uploadPushSettingAsyncTask().execute("");
					}
				}
				TransfromIndexNewActivity.needReload = true;
				this.finish();
				break;
			default:
				break;
			}
		}
			break;
		default:
			break;
		}
		return true;
	}

	public void doDelFavoriteRoute() {
		// Assumes selectedIndex is a valid row, since the delete button appears only on the
		// selected row. The reset below clears it because later indices shift after the removal.
		routeList.remove(viewAdapter.selectedIndex);
		viewAdapter.setSelectItem(-1);
		Log.v("zc", routeList.size()+"");
		viewAdapter.notifyDataSetInvalidated();
		viewAdapter.notifyDataSetInvalidated();
		setResult(Activity.RESULT_OK);
		mIsRouteChanged = true;
	}

	public void goAddFavoriteRoute() {
		InitialCityAndRoute.getCityCount();
		Intent intent = new Intent();
		intent.setClass(this, TransfromCityActivity.class);
		startActivity(intent);
		// The result and change flag are set when the picker opens, before any route is chosen, so
		// returning without adding still counts as a change.
		setResult(Activity.RESULT_OK);
		mIsRouteChanged = true;
	}

	public class ViewAdapter extends BaseAdapter {
		private Context context;

		public ViewAdapter(Context context) {
			this.context = context;
		}

		private class ViewHolder {
			public ImageView dragIcon;
			public ImageView ivIcon;
			public TextView tvName;
			public ImageView btnDel;
		}

		@Override
		public int getCount() {
			return routeList.size();
		}

		public long getItemId(int position) {
			return position;
		}

		public Object getItem(int position) {
			return routeList.get(position);
		}

		/**
		 * -1 means no row is selected; any other value indexes routeList.
		 */
		public int selectedIndex = -1;

		public void setSelectItem(int selectItem) {
			this.selectedIndex = selectItem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View llRouteItem = convertView;
			if (routeList.get(position) instanceof RouteItem) {
				RouteItem item = routeList.get(position);
				// Recycled rows reuse the ViewHolder stored in their tag, which avoids repeated
				// findViewById calls.
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) this.context
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					llRouteItem = (RelativeLayout) inflater.inflate(R.layout.transform_favorites_adapter, null);
					ViewHolder holder = new ViewHolder();
					holder.ivIcon = (ImageView) llRouteItem.findViewById(R.id.iv_icon);
					holder.tvName = (TextView) llRouteItem.findViewById(R.id.tv_route_name);
					holder.btnDel = (ImageView) llRouteItem.findViewById(R.id.btn_del);
					holder.dragIcon = (ImageView) llRouteItem.findViewById(R.id.img);
					llRouteItem.setTag(holder);
				}
				ViewHolder holder = (ViewHolder) llRouteItem.getTag();
				// With a single route the selected row gets the selected icon but no delete button.
				if (position == selectedIndex) {
					holder.ivIcon.setImageResource(R.drawable.list_item_selected);
					holder.btnDel.setVisibility(routeList.size() > 1 ? View.VISIBLE : View.INVISIBLE);
					// The listener is reattached on each bind, and onClick dispatches on the
					// btn_del id.
					holder.btnDel.setOnClickListener(TransformFavoritesNewActivity.this);
				} else {
					holder.ivIcon.setImageResource(R.drawable.list_item);
					holder.btnDel.setVisibility(View.INVISIBLE);
				}
				Log.v("zc", "cityName is "+item.city);
				// The stored city code is looked up to a display name, and the row shows
				// "name-route". For example, a code resolving to "X" with route "Y" reads "X-Y".
				String cityName = InitialCityAndRoute.getCityByCode(item.city).getCityName();
				holder.tvName.setText(cityName+"-"+item.route_name);
			}
			return llRouteItem;
		}
	}
	
	private class uploadPushSettingAsyncTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gx = new GetXMLByHTTP();
			// Posts the saved routes under the "transform" key on a worker thread. It returns true
			// regardless of the outcome, and no post-execute step is defined.
			gx.postRoads(TransformFavoritesNewActivity.this, "transform");
			return true;
		}
	}
}
