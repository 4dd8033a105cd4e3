/*
 * Lets the user mark which routes of one city are favourites and then save them. The city name and
 * code come from intent extras; the code picks an asset text file whose lines become the list
 * rows, and the saved favourites load from a comma-joined preference. Each favourite is stored as
 * cityname-citycode-row, so tapping a row adds or removes that key in favRouteList, and the
 * adapter redraws to show or hide that row's marker image. Only the OK button writes the list back
 * to the preference; back leaves the saved value as it was.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class IndexRoutesActivity extends Activity implements OnTouchListener,OnItemClickListener ,OnItemSelectedListener{
	ListView listview;
	String citycode,cityname;
	ImageButton button_back,button_ok;
	private ViewAdpter adpter = null;
	
	/**
	 * Asset lines in file order; a list position indexes this list directly.
	 */
	List<String> dataList=new ArrayList<String>();
	/**
	 * Holds the keys of every city, not just this one, so saving writes the other cities'
	 * favourites back unchanged.
	 */
	List<String> favRouteList=new ArrayList<String>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.index_routes_layout);
		//获取从上个页面传来的参数
		Bundle bun = getIntent().getExtras();
		if(bun!=null){
			cityname = bun.getString("cityname");
			citycode = bun.getString("citycode");
		}
		// When the key is absent the default is a single entry; splitting on commas gives one key
		// per favourite, so names and rows must hold no commas.
		String[] favArray = TrafficeyeOlApp.sharedPreferences.getString("indexFavNew2", "北京-110000-市中心-110098-2-市中心").split(",");
		for(int i=0;i<favArray.length;i++){
			favRouteList.add(favArray[i]);
		}
		try {
			// If the asset can't be opened or read, the exception is printed and dataList keeps
			// whatever lines were read, possibly none.
			InputStreamReader inputReader=new InputStreamReader(getResources().getAssets().open("index/"+citycode+".txt"));
			BufferedReader bufReader=new BufferedReader(inputReader);
			String line = "";
			while((line = bufReader.readLine())!=null){
				// Lines are trimmed, and favourite keys are built from these trimmed lines.
				dataList.add(line.trim());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		button_back = (ImageButton)findViewById(R.id.index_button_back);
		button_ok = (ImageButton)findViewById(R.id.button_ok);
		listview=(ListView)findViewById(R.id.area_list);
		button_back.setOnTouchListener(this);
		button_ok.setOnTouchListener(this);
		listview.setOnItemSelectedListener(this);
		listview.setOnItemClickListener(this);
		adpter = new ViewAdpter(IndexRoutesActivity.this,dataList);
		listview.setAdapter(adpter);
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {}
	@Override
	public void onNothingSelected(AdapterView<?> parent) {}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Toggles membership. Example: with the default preference, city 北京 code 110000 and row
		// "市中心-110098-2-市中心" build exactly the stored key, so that row starts marked and a tap
		// removes it.
		if(favRouteList.contains(cityname+"-"+citycode+"-"+dataList.get(position))){
			favRouteList.remove(cityname+"-"+citycode+"-"+dataList.get(position));
		} else {
			favRouteList.add(cityname+"-"+citycode+"-"+dataList.get(position));
		}
		adpter.setSelectItem(position);
		// Redrawing calls getView again, which checks each row against favRouteList.
		adpter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action=event.getAction();
		switch (v.getId()) {
		case R.id.index_button_back:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				button_back.setBackgroundResource(R.drawable.icon_web_back_on);
				break;
			case MotionEvent.ACTION_UP:
				button_back.setBackgroundResource(R.drawable.icon_web_back);
				finish();
				break;
			default:
				break;
			}
			break;
		case R.id.button_ok:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				button_ok.setBackgroundResource(R.drawable.refactor_complete_h);
				break;
			case MotionEvent.ACTION_UP:
				button_ok.setBackgroundResource(R.drawable.refactor_complete);
				// Joins with commas, the inverse of the split in onCreate; an empty list saves "",
				// which later splits into one empty entry instead of falling back to the default.
				String stringToSave = favRouteList.isEmpty() ? "" : favRouteList.get(0);
				for(int i=1;i<favRouteList.size();i++){
					stringToSave += 		","+favRouteList.get(i);
				}
				SharedPreferences.Editor editor = TrafficeyeOlApp.sharedPreferences.edit();
				editor.putString("indexFavNew2", stringToSave);
				// commit writes synchronously, before the activity finishes.
				editor.commit();
				finish();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		// Returning false leaves each event to the button's own handling.
		return false;
	}
	
	private class ViewAdpter extends BaseAdapter{
		private Context context;
		private List<String> list;
		private int selectedIndex=-1;
		public ViewAdpter(Context context,List<String> list)
		{
			this.context=context;
			this.list=list;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView=(RelativeLayout) inflater.inflate(R.layout.more_city_setting_adapter, null);
				holder=new ViewHolder();
				holder.indexsel=(ImageView)convertView.findViewById(R.id.iv_current_city);
				holder.AreanName=(TextView)convertView.findViewById(R.id.tv_city_name);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder) convertView.getTag();
			}
			// The row label is the text before the first hyphen; the whole line is still used for
			// the favourite key.
			String[] fields = list.get(position).split("-");
			holder.AreanName.setText(fields[0]);
			if(isInFavList(cityname+"-"+citycode+"-"+list.get(position))!=-1){
				holder.indexsel.setVisibility(View.VISIBLE);
			} else {
				holder.indexsel.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		public void setSelectItem(int selectItem) {
			this.selectedIndex = selectItem;
		}
		private class ViewHolder{
			public TextView AreanName;
			public ImageView indexsel;
		}
	}
	/**
	 * Linear search for an exact key; returns its position in favRouteList or -1. Example: with
	 * two favourites and no match, i ends at 2 and becomes -1.
	 */
	public int isInFavList(String routeName){
		int i = 0;
		for(i=0;i<favRouteList.size();i++){
			if(routeName.equals(favRouteList.get(i))) break;
		}
		if(i>=favRouteList.size()) i=-1;
		return i;
	}
}
