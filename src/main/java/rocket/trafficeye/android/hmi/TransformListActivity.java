/*
 * Shows every route of one city, or only the routes of one route type, as a list grouped under
 * first-letter header rows, and lets the user tap a route to add it to or remove it from the
 * shared favourites list kept in static fields of TransformFavoritesNewActivity. The city id comes
 * from the launching intent, the type buttons pick mTypeIdx, and fillList rebuilds allRouteList
 * from InitialCityAndRoute, which the adapter then draws. Each route row's mark is derived from
 * the favourites list through isAdd. Finishing with the OK or setting button returns RESULT_OK
 * and, when the user is logged in, posts the routes in the background.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavia.GetXMLByHTTP;
import com.vallavia.prase.InitialCityAndRoute;
import com.vallavia.prase.Route;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.controller.TransformController.RouteInfo;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * 全城路况
 */
public class TransformListActivity extends Activity implements AdapterView.OnItemSelectedListener,
														AdapterView.OnItemClickListener, View.OnTouchListener {

	private ListView lvRoutes;
	/**
	 * Taken from the intent extra "cityCode" and passed as the city id to every
	 * InitialCityAndRoute lookup.
	 */
	int cityId=0;
	private ImageButton mBtnReturn = null;
	private ImageButton mBtnOk = null;
	private ViewAdapter viewAdapter = null;
	public List<RouteItemEx> allRouteList = new ArrayList<RouteItemEx>();	//所有道路的列表
	public static int mActivityState;
	Button mBtnDel = null;
	public static RouteItemEx mSearchRouteItem = null;
	
	/**
	 * Index 0 is the all-routes button; indices 1 to 5 map to route type indices 1 to 5 used by
	 * fillList.
	 */
	Button[] mTypeButton = new Button[6];
	int mTypeIdx = 0;			// 分组索引  0-全部
	
	Button set_ok;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transform_list_layout);
        
        // getExtras() is read without a null check, so the launching intent must carry an extras
        // bundle with this key.
        cityId = getIntent().getExtras().getInt("cityCode");

        viewAdapter = new ViewAdapter(this);
        lvRoutes = (ListView) findViewById(R.id.list_all_routes);
        lvRoutes.setAdapter(viewAdapter);
        lvRoutes.setOnItemSelectedListener(this);
        lvRoutes.setOnItemClickListener(this);
        set_ok = (Button) findViewById(R.id.transform_setting_ok);
        set_ok.setOnTouchListener(this);
        
        // Runs before init_type_button, which is fine because mTypeIdx is already 0 from its
        // initializer, so the first fill lists all routes.
        viewAdapter.fillList();
        
        mBtnReturn = (ImageButton)findViewById(R.id.transform_list_back);
		mBtnReturn.setOnTouchListener(this);
		mBtnOk = (ImageButton)findViewById(R.id.transform_list_ok);
		mBtnOk.setOnTouchListener(this);
		
		mTypeButton[0] = (Button)findViewById(R.id.type_btn0);	mTypeButton[1] = (Button)findViewById(R.id.type_btn1);
		mTypeButton[2] = (Button)findViewById(R.id.type_btn2);	mTypeButton[3] = (Button)findViewById(R.id.type_btn3);
		mTypeButton[4] = (Button)findViewById(R.id.type_btn4);	mTypeButton[5] = (Button)findViewById(R.id.type_btn5);
		
		init_type_button();
	}
	
	@Override
	public void onResume() {
		// Invalidating makes every visible row run getView again, so the marks pick up any
		// favourites changed on another screen while this one was paused.
		viewAdapter.selectedIndex = -1;
		viewAdapter.notifyDataSetInvalidated();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onResume();
		StatisticsTool.onResume("102104","");
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		StatisticsTool.onPause();
	}
	/**
	 * Handles every button in this screen by view id; press feedback is swapped on ACTION_DOWN and
	 * the action runs on ACTION_UP. Returning true consumes all events, so no click listeners on
	 * these views would fire.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int action = event.getAction();
		
		switch( view.getId() ) {
		case R.id.transform_list_back:
			switch( action ) {
			case MotionEvent.ACTION_DOWN: 
				view.setBackgroundResource(R.drawable.icon_web_back_on);
				break;
			case MotionEvent.ACTION_UP: 
				{
					view.setBackgroundResource(R.drawable.icon_web_back);
					
					// Going back starts the city picker again and closes this list, rather than
					// only popping back to it.
					Intent intent = new Intent(this, TransfromCityActivity.class);
					startActivity(intent);
					finish();
				}
				break;
			}
			break;
		case R.id.transform_list_ok:
			switch( action ) {
			case MotionEvent.ACTION_DOWN: 
				view.setBackgroundResource(R.drawable.refactor_complete_h);
				break;
			case MotionEvent.ACTION_UP: 
				{
					view.setBackgroundResource(R.drawable.refactor_complete);
					
					// Both the OK image button and the setting button take this same finish path.
					setResult(RESULT_OK);
					if ( MeController.getInstance().mLogined ) {
						// The post only happens for a logged-in user; the activity finishes right
						// away without waiting for the task.
						new uploadPushSettingAsyncTask().execute("");
					}
					finish();
				}
				break;
			}
			break;
		case R.id.transform_setting_ok:
			switch( action ) {
			case MotionEvent.ACTION_DOWN: 
				view.setBackgroundResource(R.drawable.button_green_dn);
				break;
			case MotionEvent.ACTION_UP: 
				{
					view.setBackgroundResource(R.drawable.button_green_up);
					
					setResult(RESULT_OK);
					if ( MeController.getInstance().mLogined ) {
						new uploadPushSettingAsyncTask().execute("");
					}
					finish();
				}
				break;
			}
			break;
		// For each type button, a tap on a type other than the current one swaps in a fresh
		// adapter, re-registers the listeners and refills the shared list. A repeat tap on the
		// current type does nothing.
		case R.id.type_btn0:
			if ( mTypeIdx !=0  && action == MotionEvent.ACTION_UP ) {
				mTypeIdx = 0;
				viewAdapter = new ViewAdapter(this);
		        lvRoutes.setAdapter(viewAdapter);
		        lvRoutes.setOnItemSelectedListener(this);
		        lvRoutes.setOnItemClickListener(this);
		        
		        viewAdapter.fillList();
			}
			break;
		case R.id.type_btn1:
			if ( mTypeIdx !=1 && action == MotionEvent.ACTION_UP ) {
				mTypeIdx = 1;
				viewAdapter = new ViewAdapter(this);
		        lvRoutes.setAdapter(viewAdapter);
		        lvRoutes.setOnItemSelectedListener(this);
		        lvRoutes.setOnItemClickListener(this);
		        
		        viewAdapter.fillList();
			}
			break;
		case R.id.type_btn2:
			if ( mTypeIdx !=2 && action == MotionEvent.ACTION_UP ) {
				mTypeIdx = 2;
				viewAdapter = new ViewAdapter(this);
		        lvRoutes.setAdapter(viewAdapter);
		        lvRoutes.setOnItemSelectedListener(this);
		        lvRoutes.setOnItemClickListener(this);
		        
		        viewAdapter.fillList();
			}
			break;
		case R.id.type_btn3:
			if ( mTypeIdx !=3 && action == MotionEvent.ACTION_UP ) {
				mTypeIdx = 3;
				viewAdapter = new ViewAdapter(this);
		        lvRoutes.setAdapter(viewAdapter);
		        lvRoutes.setOnItemSelectedListener(this);
		        lvRoutes.setOnItemClickListener(this);
		        
		        viewAdapter.fillList();
			}
			break;
		case R.id.type_btn4:
			if ( mTypeIdx !=4 && action == MotionEvent.ACTION_UP ) {
				mTypeIdx = 4;
				viewAdapter = new ViewAdapter(this);
		        lvRoutes.setAdapter(viewAdapter);
		        lvRoutes.setOnItemSelectedListener(this);
		        lvRoutes.setOnItemClickListener(this);
		        
		        viewAdapter.fillList();
			}
			break;
		case R.id.type_btn5:
			if ( mTypeIdx !=5 && action == MotionEvent.ACTION_UP ) {
				mTypeIdx = 5;
				viewAdapter = new ViewAdapter(this);
		        lvRoutes.setAdapter(viewAdapter);
		        lvRoutes.setOnItemSelectedListener(this);
		        lvRoutes.setOnItemClickListener(this);
		        
		        viewAdapter.fillList();
			}
			break;
		}
		
		return true;
	}
	
	/**
	 * Labels type buttons from the city's route type count and hides the unused ones. Example:
	 * with nTypeCount 2, buttons 1 and 2 get the names of types 1 and 2, and buttons 3 to 5 are
	 * set to GONE.
	 */
	private void init_type_button() {
		int i;
		
		mTypeIdx = 0;		
		int nTypeCount = InitialCityAndRoute.getRouteTypeCountByCityID(cityId);
		mTypeButton[0].setOnTouchListener(this);
		for( i=1; i<6; i++ ) {
			if ( i-1 < nTypeCount ) {
				String type_name = InitialCityAndRoute.getRouteTypeNameByCityID(cityId, i);
				mTypeButton[i].setText(type_name);
			} else {
				mTypeButton[i].setVisibility(View.GONE);
			}
			// Hidden buttons still get the listener, but being GONE they receive no touches.
			mTypeButton[i].setOnTouchListener(this);
		}
	}
	
	/** 道路列表listview的adapter */
	private class ViewAdapter extends BaseAdapter {
		/**
		 * The adapter holds no rows itself; it reads and fills the activity's allRouteList.
		 */
		private Context context;
		public int selectedIndex=-1;// 记录选择的索引
		
		public ViewAdapter(Context context) {
			this.context = context;
		}
		
		/** 填充列表 */
		public void fillList() {
			// 清空列表
			allRouteList.clear();
			// Starts empty so the first route normally gets a header row; only a route whose first
			// letter is itself empty would skip it.
			String firstPY = "";
			
			// Type 0 lists all routes of the city; any other value lists only the routes of that
			// type. Both branches build rows the same way.
			if( mTypeIdx == 0 ) {
				int i = 0;
				int nRouteCnt = InitialCityAndRoute.getRouteCountByCityID(cityId);
				RouteInfo[] routeinfos = new RouteInfo[nRouteCnt];
				for( i=0; i<nRouteCnt; i++) {
					RouteInfo routeInfo = new RouteInfo();
					Route route = InitialCityAndRoute.getRouteByCityIDAndIdx(cityId, i);
					if ( route != null ) {
						routeInfo.routeID = route.getImgid();
						routeInfo.pyFirstWord = route.getFirstletter();
						routeInfo.name = route.getImgname();
						
						// These three route names get fixed first letters whatever the route
						// record supplies, so they file under S, C and # respectively.
						if( routeInfo.name.equals("笋岗路") ) {
							routeInfo.pyFirstWord = "S";
						}
						if( routeInfo.name.equals("重庆南路") ) {
							routeInfo.pyFirstWord = "C";
						}
						if( routeInfo.name.equals("CBD") ) {
							routeInfo.pyFirstWord = "#";
						}
						
						// A null route leaves its slot null in the array, which the sort and the
						// row loop below still visit.
						routeinfos[i] = routeInfo;
					}
					
				}
				
				//交换排序
				for(i = 0; i < nRouteCnt; i++)
				{
					// Exchange sort on the first byte of each first letter, which for ASCII
					// letters is the character code. Example: "#" (35) sorts before "C" (67), so
					// CBD heads the list. Only the first byte is compared, so order within one
					// letter stays as the nested swaps leave it.
					for(int j = i + 1; j < nRouteCnt; j++)
					{
						try {
							int value0 = routeinfos[i].pyFirstWord.getBytes()[0];
							int value1 = routeinfos[j].pyFirstWord.getBytes()[0];
							if(value0 > value1)
							{
								RouteInfo routeinfo = routeinfos[i];
								routeinfos[i] = routeinfos[j];
								routeinfos[j] = routeinfo;
							}								
						} catch(Exception e) {
							// Reached when a first letter is null or empty and has no first byte.
							// The pair is swapped only when element j's letter is the null or
							// empty one; otherwise i stays put and the scan moves on.
							if ( routeinfos[j].pyFirstWord!= null  &&  routeinfos[j].pyFirstWord.length()!=0 )
								continue; 
							
							RouteInfo routeinfo = routeinfos[i];
							routeinfos[i] = routeinfos[j];
							routeinfos[j] = routeinfo;
						}
					}
				}
				
				// Adds a header row each time the letter changes from the previous route. Example:
				// letters A, A, B give header A, route, route, header B, route, which is five
				// rows.
				for( i = 0; i < nRouteCnt; i++) {
					if(!firstPY.equals(routeinfos[i].pyFirstWord)) {
						//填加首字母列
						RouteItemEx item = new RouteItemEx();
						item.first_py = routeinfos[i].pyFirstWord;
						item.is_title = true;
						firstPY = routeinfos[i].pyFirstWord;
						allRouteList.add(item);
					}
					
					RouteItemEx item = new RouteItemEx();
					item.first_py = routeinfos[i].pyFirstWord;
					item.route_name = routeinfos[i].name;
					item.route_id = routeinfos[i].routeID;
					item.is_title = false;
					allRouteList.add(item);
				}
			} else {
				int i = 0;
				// Counts and fetches routes by type index and city, with the same override, sort
				// and grouping steps as the all-routes branch.
				int nRouteCnt = InitialCityAndRoute.getRouteCountByTypeIdxAndCityID(mTypeIdx, cityId);
				RouteInfo[] routeinfos = new RouteInfo[nRouteCnt];
				for( i=0; i<nRouteCnt; i++) {
					RouteInfo routeInfo = new RouteInfo();
					Route route = InitialCityAndRoute.getRouteByCityIDAndTypeAndIdx(cityId, mTypeIdx, i);
					if ( route != null ) {
						routeInfo.routeID = route.getImgid();
						routeInfo.pyFirstWord = route.getFirstletter();
						routeInfo.name = route.getImgname();
						
						if( routeInfo.name.equals("笋岗路") ) {
							routeInfo.pyFirstWord = "S";
						}
						if( routeInfo.name.equals("重庆南路") ) {
							routeInfo.pyFirstWord = "C";
						}
						if( routeInfo.name.equals("CBD") ) {
							routeInfo.pyFirstWord = "#";
						}
						
						routeinfos[i] = routeInfo;
					}
					
				}
				
				//交换排序
				for(i = 0; i < nRouteCnt; i++)
				{
					for(int j = i + 1; j < nRouteCnt; j++)
					{
						try {
							int value0 = routeinfos[i].pyFirstWord.getBytes()[0];
							int value1 = routeinfos[j].pyFirstWord.getBytes()[0];
							if(value0 > value1)
							{
								RouteInfo routeinfo = routeinfos[i];
								routeinfos[i] = routeinfos[j];
								routeinfos[j] = routeinfo;
							}								
						} catch(Exception e) {
							if ( routeinfos[j].pyFirstWord!= null  &&  routeinfos[j].pyFirstWord.length()!=0 )
								continue;
							
							RouteInfo routeinfo = routeinfos[i];
							routeinfos[i] = routeinfos[j];
							routeinfos[j] = routeinfo;
						}
					}
				}
				
				// Any exception while building rows is printed and stops the loop, leaving
				// allRouteList with the rows added so far.
				try {
					for( i = 0; i < nRouteCnt ; i++) {
						if(!firstPY.equals(routeinfos[i].pyFirstWord)) {
							//填加首字母列
							RouteItemEx item = new RouteItemEx();
							item.first_py = routeinfos[i].pyFirstWord;
							item.is_title = true;
							firstPY = routeinfos[i].pyFirstWord;
							allRouteList.add(item);
						}
						
						RouteItemEx item = new RouteItemEx();
						item.first_py = routeinfos[i].pyFirstWord;
						item.route_name = routeinfos[i].name;
						item.route_id = routeinfos[i].routeID;
						item.is_title = false;
						allRouteList.add(item);
					}
				} catch( Exception e ) {
					e.printStackTrace();
				}
			}
		}

		/** 获取显示视图 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//设置文本
			if (allRouteList.get(position) instanceof RouteItemEx) {
				RouteItemEx item = allRouteList.get(position);
				ViewHolder holder;
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.transform_list_adapter, null);
					holder = new ViewHolder();
					holder.tvName = (TextView) convertView.findViewById(R.id.tv_route_name);
					holder.isSelected = (ImageView) convertView.findViewById(R.id.iv_current_rounte);
					convertView.setTag(holder);
				} 
				else holder = (ViewHolder) convertView.getTag();

				// Header rows are the only rows with is_title set and no route id, as built by
				// fillList.
				if(item.is_title && item.route_id==null) {
					//for first py
					convertView.setBackgroundColor(0xffb8cdde);
					// Because rows are recycled, each branch sets background, text size, colour
					// and mark visibility every time, so a header's look never leaks into a route
					// row or back.
					holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
					holder.tvName.setText(item.first_py);
					holder.tvName.setTextColor(Color.BLACK);
					holder.isSelected.setVisibility(View.GONE);
					Log.v("transfrom",item.first_py+item.route_id+item.route_name+item.is_title+0);
				} else {
					convertView.setBackgroundColor(Color.WHITE);
					
					// Rows are recycled, so the mark is cleared here. It is then shown whenever the
					// route is in the favourites list.
					holder.isSelected.setVisibility(View.GONE);
					
					holder.tvName.setText(item.route_name);
					holder.tvName.setTextColor(Color.BLACK);
					holder.tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
					// isAdd scans the static favourites list, so the mark reflects that list
					// rather than anything stored in the row.
					if(isAdd(item.route_id) ) {
						//已经选中
						Log.v("transfrom","已经选中是"+item.first_py+item.route_id+item.route_name+item.is_title);
						holder.isSelected.setVisibility(View.VISIBLE);
					}					
				}				
			}
			return convertView;
		}
		
		// view的封装
		private class ViewHolder {
			public TextView tvName;
			public ImageView isSelected;
		}

		// 位置作为每一行的id
		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever fillList rebuilds the list.
			return position;
		}

		@Override
		public int getCount() {
			// Reads the shared list directly, so the count follows whatever fillList last put
			// there.
			return allRouteList.size();
		}

		// 当前位置的内容
		@Override
		public Object getItem(int position) {
			return allRouteList.get(position);
		}
		
		// 设置当前选择背景的索引,供其他组件使用
		public void setSelectItem(int selectItem) {
			selectedIndex = selectItem;
		}
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The mark toggling happens in doSelRouteItem, using the clicked row view to read and
		// update its mark.
		viewAdapter.setSelectItem(position);
		viewAdapter.notifyDataSetInvalidated();
		doSelRouteItem(position,view);
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only records the index; the selection is not drawn by getView.
        viewAdapter.setSelectItem(position);
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	//用来记录道路信息的结构体
	public static class RouteItemEx {
		/**
		 * Header rows set only first_py and is_title; route rows set all four fields with is_title
		 * false.
		 */
		String first_py;
		boolean is_title;
		String route_id;
		String route_name;
	}
	//切换道路的关注状态
	private void doSelRouteItem(int selIdx,View view){
		// Header rows ignore taps; for route rows the visible mark on the tapped view is taken as
		// the current favourite state.
		RouteItemEx item = allRouteList.get(selIdx);
		
		//不是首字母列表才有效
		if(!item.is_title) {
			
			ImageView isSelected = (ImageView) view.findViewById(R.id.iv_current_rounte);
			// A visible mark means the route is already a favourite, so this tap removes it;
			// otherwise the route is added with its city code.
			if(isSelected.getVisibility()== View.VISIBLE) {
				//已经选中,再次点击清除
				delSelRouteItem(item.route_id);
				isSelected.setVisibility(View.GONE);
			}
			else {
				//添加进列表
				String cityCode = InitialCityAndRoute.getCityByID(cityId).getCityCode();
				// Per the case labels, -1 means already in the list, 0 means added and -2 means
				// the list is full; only 0 leaves the mark shown.
				int ret = TransformFavoritesNewActivity.AddRouteItem(item.route_id, item.route_name,cityCode);
				switch(ret){
				case -1://已在关注列表中
					Toast msg = Toast.makeText(this, "道路已经在关注列表当中", Toast.LENGTH_LONG);
					isSelected.setVisibility(View.GONE);
					msg.show();
					break;
				case 0://成功
					// The change flag is set only on success, so the favourites screen sees a
					// change only when the list really grew.
					TransformFavoritesNewActivity.mIsRouteChanged = true;
					isSelected.setVisibility(View.VISIBLE);
					break;

				case -2://超出范围
					Toast msg1 = Toast.makeText(this, "超出条数限制，请先删除", Toast.LENGTH_LONG);
					isSelected.setVisibility(View.GONE);
					msg1.show();
					break;					
				}				
			}			
		}
		
	}
	//判断是否在列表当中
	private Boolean isAdd(String id){
		Boolean isHas = false;		
		// Linear scan of the favourites list, skipping its header rows; returns true on the first
		// matching route id.
		int routes_cnt = TransformFavoritesNewActivity.routeList.size();
		for (int i = 0; i < routes_cnt; i++) {
			TransformFavoritesNewActivity.RouteItem favorite = TransformFavoritesNewActivity.routeList.get(i);
			
			if (!favorite.is_title){
				// route_id of a favourite is dereferenced, so favourite route rows must carry a
				// non-null id.
				if (favorite.route_id.equals(id)){
					//已经被关注了
					isHas = true;
					break;
				}
			}
		}
		return isHas;
		
	}
	//删除道路
	private void delSelRouteItem(String id){
		// Removes only the first favourite with this id and flags the list as changed.
		int routes_cnt = TransformFavoritesNewActivity.routeList.size();
		for (int i = 0; i < routes_cnt; i++) {
			TransformFavoritesNewActivity.RouteItem favorite = TransformFavoritesNewActivity.routeList.get(i);
			
			if (!favorite.is_title){
				if (favorite.route_id.equals(id)){
					//清除
					TransformFavoritesNewActivity.routeList.remove(favorite);	
					TransformFavoritesNewActivity.mIsRouteChanged = true;
					// Stopping here matters: routes_cnt was read before the removal, so carrying
					// on would index past the end of the shortened list.
					break;
				}
			}
		}
	}

	/**
	 * Posts the road settings off the UI thread; the Boolean result is not read by anything here.
	 */
	private class uploadPushSettingAsyncTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gx = new GetXMLByHTTP();
			// The activity is passed as the context and "transform" as the second argument of
			// postRoads.
			gx.postRoads(TransformListActivity.this,"transform");
			return true;				
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back simply finishes this screen, unlike the back button, which also starts the city
		// picker.
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			finish();
		}
		// Returns false even after finishing, so the key is not reported as consumed.
		return false;
	}
}
