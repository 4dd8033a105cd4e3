/*
 * Edits one of two saved settings lists, with the mode taken from
 * MoreSettingIndexAndWBActivity.TabName and the list from the "cityName" extra. In INDEX mode it
 * shows Beijing or Shenzhen areas and keeps a single checked area in the "selArea" preference. In
 * WEIBO mode it shows weibo cities or categories and keeps a multi-choice set in "weiboSel_" plus
 * cityName. onCreate loads the saved weibo set and builds the adapter. onItemClick toggles or
 * marks a row, and the adapter's getView both draws the check marks and writes "selArea". The OK
 * button writes the weibo set again before closing.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * 交通指数设置更多页面
 */
public class SettingIndexAndWBMoreActivity extends Activity implements
		View.OnTouchListener, AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener {
	/**
	 * Application-wide preferences shared with the adapter; every read and write in this screen
	 * goes through it.
	 */
	SharedPreferences sharedPreferences;
	ImageButton index_back;
	ImageButton index_ok;
	ListView areaListView;
	/**
	 * Replaced in onCreate by the launching intent's "cityName" extra: "city" or "type" in WEIBO
	 * mode, "beijing" or "shenzhen" in INDEX mode, and also the suffix of the weibo preference
	 * key.
	 */
	String cityName = "beijing";
	TextView desc;
	TextView title;
	/**
	 * 日志管理
	 */
	static String classNum;
	/**
	 * Stays null when TabName or cityName matches none of the branches in onCreate.
	 */
	private ViewAdpter adpter = null;
	String seleectWeiBoStr = null;
	/**
	 * Working set of checked weibo names; null until onCreate loads a saved value or getView fills
	 * in the all-checked default.
	 */
	Set<String> seleectWeiBo = null;
	
	/**
	 * Each getter below replaces this field, and onItemClick indexes it by row position; that
	 * matches the adapter's rows because onCreate calls exactly one getter and hands that same
	 * list to the adapter.
	 */
	List<String> list = new ArrayList<String>();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPreferences = TrafficeyeOlApp.sharedPreferences;
		this.setContentView(R.layout.more_setting_index_more_layout);
		// The launching intent must carry extras, since getExtras() is dereferenced directly.
		cityName = this.getIntent().getExtras().getString("cityName");
		index_back = (ImageButton) this
				.findViewById(R.id.more_setting_index_back);
		index_ok = (ImageButton) this.findViewById(R.id.more_setting_index_ok);
		areaListView = (ListView) this.findViewById(R.id.list_city_area);
		title = (TextView) this.findViewById(R.id.more_setting_index_title);
		desc = (TextView) this.findViewById(R.id.textView_weibo);

		index_back.setOnTouchListener(this);
		index_ok.setOnTouchListener(this);
		areaListView.setOnItemSelectedListener(this);
		areaListView.setOnItemClickListener(this);

		// TabName is a static field of another activity, so it must already be set to "WEIBO" or
		// "INDEX" before this screen starts.
		if ("WEIBO".equals(MoreSettingIndexAndWBActivity.TabName)) {
			seleectWeiBoStr = sharedPreferences.getString("weiboSel_"
					+ cityName, null);
			if(seleectWeiBoStr!=null){
				seleectWeiBo = new HashSet<String>();
		    	// Saved values are ", "-separated (see the OK handler), so splitting on "," and
		    	// trimming restores each name: "交通, 公安" gives {交通, 公安}.
		    	String[] weiboSel=seleectWeiBoStr.split(",");
		    	for(String str:weiboSel){
		    		seleectWeiBo.add(str.trim());
		        }
			}
			Log.v("sdk", "进入activity" + seleectWeiBoStr);
			title.setText("交通微博关注设置");
			desc.setVisibility(View.VISIBLE);
			index_back.setVisibility(View.VISIBLE);
			if ("city".equals(cityName)) {
				adpter = new ViewAdpter(this, getWeiBoCityList(),cityName);
			} else if ("type".equals(cityName)) {
				adpter = new ViewAdpter(this, getWeiBoTypeList(),cityName);
			}
		} else if ("INDEX".equals(MoreSettingIndexAndWBActivity.TabName)) {//交通指数的数据
			if("beijing".equals(cityName)){
				adpter = new ViewAdpter(this, getBeijingArea(),cityName);
			}else if("shenzhen".equals(cityName)){
				adpter = new ViewAdpter(this, getShenzhenArea(),cityName);
			}

		}
		areaListView.setAdapter(adpter);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A fresh editor is made on every touch event but committed only on the WEIBO OK path.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		int action = event.getAction();
		switch (v.getId()) {
		case R.id.more_setting_index_back:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				index_back.setBackgroundResource(R.drawable.icon_web_back_on);
				break;
			case MotionEvent.ACTION_UP:
				index_back.setBackgroundResource(R.drawable.icon_web_back);
				this.finish();
				break;
			}
			break;
		case R.id.more_setting_index_ok:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				index_ok.setBackgroundResource(R.drawable.refactor_complete_h);
				break;
			case MotionEvent.ACTION_UP:
				index_ok.setBackgroundResource(R.drawable.refactor_complete);
				if ("WEIBO".equals(MoreSettingIndexAndWBActivity.TabName)){
				Log.v("sdk", seleectWeiBo.toString());
				if(seleectWeiBo!=null){
					// Strips the brackets from the set's printed form, e.g. "[交通, 公安]" becomes
					// "交通, 公安", which onCreate's split-and-trim reads back.
					String str=seleectWeiBo.toString().substring(1, seleectWeiBo.toString().length()-1);
					editor.putString("weiboSel_"+cityName, str);
					editor.commit();
				}
				}
				this.finish();
				break;
			}
			break;

		}

		// Returns false so the button's own touch handling still runs after these handlers.
		return false;
	}
	
	

	

	/**
	 * 北京地区
	 * 全路网,二环内,二环至三环,三环至四环,四环至五环,西城区,海淀区,朝阳区,丰台区,石景山区
	 * 
	 * @return
	 */
	List<String> getBeijingArea() {
		list = new ArrayList<String>();
		list.add("全路网");
		list.add("二环内");
		list.add("二环至三环");
		list.add("三环至四环");
		list.add("四环至五环");
		list.add("西城区");
		list.add("海淀区");
		list.add("朝阳区");
		list.add("丰台区");
		list.add("石景山区");
		return list;
	}
	
	/**
	 * 深圳地区
	 * 全市，中心城区，原特区外，市主骨干网，区主干网，福田，罗湖，南山，盐田，宝安，龙岗
	 * @return
	 */
	List<String> getShenzhenArea() {
		list = new ArrayList<String>();
		list.add("全市");
		list.add("中心城区");
		list.add("原特区外");
		list.add("市主骨干网");
		list.add("区主干网");
		list.add("福田");
		list.add("罗湖");
		list.add("南山");
		list.add("盐田");
		list.add("宝安");
		list.add("龙岗");
		return list;
	}
	
	
	/**
	 * 交通微博
	 * 
	 * @return
	 */
	List<String> getWeiBoCityList() {
		list = new ArrayList<String>();
		list.add("北京");
		list.add("上海");
		list.add("广州");
		list.add("深圳");

		return list;
	}
	/**
	 * 交通微博 根据分类
	 * 
	 * @return
	 */
	List<String> getWeiBoTypeList() {
		list = new ArrayList<String>();
		list.add("交通");
		list.add("公安");
		list.add("媒体");
		list.add("气象");
		list.add("铁路");
		list.add("民航");
		list.add("地铁");
		list.add("旅游");

		return list;
	}

	/**
	 * Row adapter. cityLabel is the label prefix: "beijing" becomes 北京, "shenzhen" becomes 深圳, and any
	 * other value is used as is.
	 */
	private class ViewAdpter extends BaseAdapter {
		private Context context;
		private List<String> list;
		private String cityLabel;
		/**
		 * -1 means no row has been clicked since the adapter was made; getView then falls back to
		 * the saved "selArea" string.
		 */
		private int selectedIndex = -1;
		

		public ViewAdpter(Context context, List<String> list,String cityLabel) {
			this.context = context;
			this.list = list;
			if("beijing".equals(cityLabel)){
				this.cityLabel="北京";
			}else if("shenzhen".equals(cityLabel)){
				this.cityLabel="深圳";
			}else{
				this.cityLabel=cityLabel;
			}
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
			// "selArea" is re-read for every row, so a value committed while drawing one row
			// affects rows drawn afterwards.
			SharedPreferences.Editor editor = sharedPreferences.edit();
			ViewHolder holder = null;
			String selectArea="";
			if ("INDEX".equals(MoreSettingIndexAndWBActivity.TabName)) {
				selectArea = sharedPreferences.getString("selArea",
						null);
			}
			if (convertView == null) {
				convertView = (RelativeLayout) ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.more_city_setting_adapter, null);
				holder = new ViewHolder();
				holder.indexsel = (ImageView) convertView
						.findViewById(R.id.iv_current_city);
				holder.AreanName = (TextView) convertView
						.findViewById(R.id.tv_city_name);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if ("INDEX".equals(MoreSettingIndexAndWBActivity.TabName)) {
				// Two Shenzhen names get an extra word in the display only: "市主骨干网" shows as
				// "深圳-全市主骨干网" and "区主干网" as "深圳-中心城区主干网", while "selArea" stores the plain name,
				// e.g. "深圳-市主骨干网".
				if("市主骨干网".equals(list.get(position))){
					holder.AreanName.setText(cityLabel+"-全"+list.get(position));
				}else if("区主干网".equals(list.get(position))){
					holder.AreanName.setText(cityLabel+"-中心城"+list.get(position));
				}else{
					holder.AreanName.setText(cityLabel+"-"+list.get(position));
				}
				// First-run default: with no saved area, Beijing's row 0 is checked and "北京-全路网"
				// is stored. Until a row is clicked, a row counts as selected when its name occurs
				// anywhere in the saved string; after a click only the clicked row is.
				if (selectArea==null && position == 0&&"北京".equals(cityLabel)) {
					holder.indexsel.setImageResource(R.drawable.icon_ok_black);
					holder.indexsel.setVisibility(View.VISIBLE);
					editor.putString("selArea",cityLabel+"-" + list.get(position));
					editor.commit(); 
				}else if (selectedIndex == -1 && selectArea!=null&&(selectArea.indexOf(list.get(position).trim())>-1)) {
					holder.indexsel.setImageResource(R.drawable.icon_ok_black);
					holder.indexsel.setVisibility(View.VISIBLE);
				}else if (position == selectedIndex) {
					editor.putString("selArea",cityLabel+"-" +list.get(position));
					editor.commit(); 
					holder.indexsel.setImageResource(R.drawable.icon_ok_black);
					holder.indexsel.setVisibility(View.VISIBLE);
				}else {
					holder.indexsel.setVisibility(View.GONE);
				}
			} else if ("WEIBO".equals(MoreSettingIndexAndWBActivity.TabName)) {
				holder.AreanName.setText(list.get(position));
				// The all-checked default is created on the first row drawn and is not saved until
				// a row is clicked or OK is pressed.
				if (seleectWeiBo==null) {
					// 没有保存的选择时默认全选
					seleectWeiBo = new HashSet<String>();
					for(String s:list){
						seleectWeiBo.add(s.trim());
					}
					holder.indexsel.setVisibility(View.VISIBLE);
				}
				// Membership is tested as a substring of the set's printed form rather than with
				// contains().
				if (seleectWeiBo!=null&&(seleectWeiBo.toString().indexOf(list.get(position))>-1)) {
					holder.indexsel.setVisibility(View.VISIBLE);
				}
				else{
					holder.indexsel.setVisibility(View.GONE);
				}
			}
			
			
			return convertView;
		}
		public void setSelectItem(int selectItem) {
			selectedIndex = selectItem;

		}

		private class ViewHolder {
			public TextView AreanName;
			public ImageView indexsel;
		}

	}

	

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		
		if ("WEIBO".equals(MoreSettingIndexAndWBActivity.TabName)) {
			// A click toggles the row's name in the set, except that removing the only remaining
			// name is refused with a toast.
			if (seleectWeiBo.toString().indexOf(list.get(position))>-1) {
				if(seleectWeiBo.size()==1){//至少选择一项
					Toast.makeText(this, "请至少选择一项！", Toast.LENGTH_LONG).show();
				}
				else{
				seleectWeiBo.remove(list.get(position).trim());
				}
			}
			else{
			seleectWeiBo.add(list.get(position).trim());
			}
			// Each toggle is committed immediately, so choices made here are kept even when the
			// screen is left with the back button.
			if(seleectWeiBo!=null){
				String str=seleectWeiBo.toString().substring(1, seleectWeiBo.toString().length()-1);
				editor.putString("weiboSel_"+cityName, str);
				editor.commit();
			}
		}
		
		// In INDEX mode this makes the clicked row the only checked one and has getView save it;
		// the WEIBO branch of getView ignores selectedIndex, and the redraw just refreshes the
		// check marks.
		adpter.setSelectItem(position);
		adpter.notifyDataSetChanged();

	}

	protected void onResume() {
		// Statistics and Umeng tracking are paired here with the matching calls in onPause.
		StatisticsTool.onResume(classNum, "");
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	

}
