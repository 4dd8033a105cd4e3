/*
 * Lets the user pick settings for one of two tabs, chosen by the static TabName when the activity
 * is created. For "INDEX" it loads the saved traffic-index picks from shared preferences into
 * seleectIndex. It shows four city buttons that swap the area list and adapter, and item clicks
 * toggle entries of the form city-area. The confirm button writes the picks back and closes. For
 * "WEIBO" it shows a city row and a type row, each of which opens SettingIndexAndWBMoreActivity.
 * The list field, cityName and the adapter must stay in step, because item clicks index into list
 * by position and build entries from cityName.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class MoreSettingIndexAndWBActivity extends Activity implements View.OnTouchListener,AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener{

	/**
	 * Static, so its value at creation time picks the layout. Any value other than "INDEX" or
	 * "WEIBO" makes onCreate set no content view.
	 */
	public static String TabName ="WEIBO";	
	
	ListView areaListView;
	ImageView button_city ,button_type;
	ImageButton setting_back,setting_ok;
	Button button_bj,button_sz,button_hz,button_sh;
	RelativeLayout layout_city,layout_type;
	private ViewAdpter adpter = null;
	SharedPreferences sharedPreferences;
	/**
	 * Raw saved string. saveSelected copies seleectIndex only when this is non-null, which holds
	 * after the INDEX branch of onCreate because the lookup defaults to the empty string.
	 */
	String selectIndexStr = null;
	/**
	 * Current picks as city-area entries such as "北京-二环内". Item clicks add and remove them, and
	 * the adapter reads them to draw check marks.
	 */
	List<String> seleectIndex = new ArrayList<String>();
	/**
	 * Prefix for new entries; kept equal to the city whose areas are in list.
	 */
	String cityName = "北京";
	/**
	 * Area names now on screen. Each getXArea method reassigns it, so it is the same list the
	 * adapter holds and onItemClick can index it by position.
	 */
	List<String> list = new ArrayList<String> ();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Taken from the application's static field before super.onCreate. Only the INDEX branch
		// reads or writes it.
		sharedPreferences = TrafficeyeOlApp.sharedPreferences;
		super.onCreate(savedInstanceState);
		
		if ("INDEX".equals(TabName)) {
			// Stored as a comma-joined list written by saveSelected, e.g. "北京-二环内, 北京-西城区". Each
			// part is trimmed to drop the space after the comma. Absent or empty keeps the initial
			// empty list.
			selectIndexStr = sharedPreferences.getString("indexSelectIterm","");
			if (selectIndexStr!=null&&!"".equals(selectIndexStr)) {
				seleectIndex = new ArrayList<String>();
				String[] indexArr = selectIndexStr.split(",");
				for (String str: indexArr) {
					seleectIndex.add(str.trim());
				}
			}
			
			setContentView(R.layout.more_setting_index_layout_new);
			button_bj = (Button)findViewById(R.id.btn_bj);
			button_sz = (Button)findViewById(R.id.btn_sz);
			button_hz = (Button)findViewById(R.id.btn_hz);
			button_sh = (Button)findViewById(R.id.btn_sh);
			setting_back = (ImageButton)findViewById(R.id.more_setting_index_back);
			areaListView = (ListView)findViewById(R.id.list_city_area);
			setting_ok = (ImageButton)findViewById(R.id.more_setting_index_ok);
			button_bj.setOnTouchListener(this);
			button_hz.setOnTouchListener(this);
			button_sz.setOnTouchListener(this);
			button_sh.setOnTouchListener(this);
			setting_back.setOnTouchListener(this);
			setting_ok.setOnTouchListener(this);
			areaListView.setOnItemSelectedListener(this);
			areaListView.setOnItemClickListener(this);
			// getBeijingArea also assigns list, so the first clicks index the same list the
			// adapter shows.
			adpter = new ViewAdpter(this, getBeijingArea(), cityName);
			areaListView.setAdapter(adpter);
			
		}
		else if ("WEIBO".equals(TabName)) {
			setContentView(R.layout.more_setting_weibo_layout);
			layout_city = (RelativeLayout)findViewById(R.id.weibo_city);
			layout_type = (RelativeLayout)findViewById(R.id.weibo_type);
			button_city = (ImageView)findViewById(R.id.button_city);
			button_type = (ImageView)findViewById(R.id.button_type);
			setting_back = (ImageButton)findViewById(R.id.more_setting_weibo_back);
			button_city.setOnTouchListener(this);
			button_type.setOnTouchListener(this);
			layout_city.setOnTouchListener(this);
			layout_type.setOnTouchListener(this);
			setting_back.setOnTouchListener(this);
		}			
	}
	
	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
		 MobclickAgent.onPause(this);
	}

	/**
	 * Records the page visit with a per-mode event code; a TabName matching neither mode records
	 * nothing.
	 */
	@Override
	protected void onResume() {
		// 进入微博切换城市界面
		if ("WEIBO".equals(TabName)) {
			StatisticsTool.onResume("105102","");
		}else if ("INDEX".equals(TabName)) {
			StatisticsTool.onResume("103103","");
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Dispatches by view id. The back and confirm buttons swap their background on press and act
	 * on release, while city buttons and WEIBO rows act on whatever action the event carries.
	 * Returning false leaves the event unconsumed, so the view's own touch handling still runs.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		int action = event.getAction();
		switch (v.getId()) {	
		case R.id.more_setting_index_back:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				setting_back.setBackgroundResource(R.drawable.icon_web_back_on);
				break;
			case MotionEvent.ACTION_UP:
				setting_back.setBackgroundResource(R.drawable.icon_web_back);
				finish();
				break;
			}
			break;
			
		case R.id.more_setting_index_ok:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				setting_ok.setBackgroundResource(R.drawable.refactor_complete_h);
				break;
			case MotionEvent.ACTION_UP:
				setting_ok.setBackgroundResource(R.drawable.refactor_complete);
				// Saves before closing. The back button closes without saving, so toggles made on
				// this screen are then dropped.
				saveSelected();
				finish();
				break;
			}
			break;
			
		case R.id.btn_bj:
			// Switching city replaces list, cityName and the adapter together. seleectIndex keeps
			// entries from every city, so picks made under other cities persist.
			list = getBeijingArea();
			cityName = "北京";
			adpter = new ViewAdpter(this, list, cityName);
			areaListView.setAdapter(adpter);
			break;
			
		case R.id.btn_sz:
			list = getShenzhenArea();
			cityName = "深圳";
			adpter = new ViewAdpter(this, list, cityName);
			areaListView.setAdapter(adpter);
			break;	
			
		case R.id.btn_hz:
			list = getHangZhouArea();
			cityName = "杭州";
			adpter = new ViewAdpter(this, list, cityName);
			areaListView.setAdapter(adpter);
			break;
			
		case R.id.btn_sh:
			list = getShangHaiArea();
			cityName = "上海";
			adpter = new ViewAdpter(this, list, cityName);
			areaListView.setAdapter(adpter);
			break;
			
		case R.id.more_setting_weibo_back:
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				setting_back.setBackgroundResource(R.drawable.icon_web_back_on);
				break;
			case MotionEvent.ACTION_UP:
				setting_back.setBackgroundResource(R.drawable.icon_web_back);
				finish();
				break;
			}
			break;

		case R.id.weibo_city:
			Intent intentC = new Intent();
			// classNum is a static field on the target and is set before launch. The "cityName"
			// extra carries "city" here and "type" for the type row.
			SettingIndexAndWBMoreActivity.classNum = "105103";
			Bundle bunC = new Bundle();
			bunC.putString("cityName", "city");
			intentC.putExtras(bunC);
			intentC.setClass(this, SettingIndexAndWBMoreActivity.class);
			startActivity(intentC);
			break;
			
		case R.id.weibo_type:
			 SettingIndexAndWBMoreActivity.classNum =  "105104";
			Intent intentT = new Intent();
			Bundle bunT = new Bundle();
			bunT.putString("cityName", "type");
			intentT.putExtras(bunT);
			intentT.setClass(this, SettingIndexAndWBMoreActivity.class);
			startActivity(intentT);
			break;
			
		default:
			break;
		}
		return false;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}
	/**
	 * Shows one row per area name, prefixed with the city label, plus a check mark when the area
	 * is picked; only INDEX mode fills the rows. The constructor maps "beijing" and "shenzhen" to
	 * Chinese names and uses any other label as given, which is what every caller here passes.
	 */
	private class ViewAdpter extends BaseAdapter {
		private Context context;
		private List<String> list;
		private String cityLabel;
		private int selectedIndex = -1;
		public ViewAdpter(Context context, List<String> list, String cityLabel) {
			this.context = context;
			this.list = list;
			if ("beijing".equals(cityLabel)) {
				this.cityLabel = "北京";
			}
			else if ("shenzhen".equals(cityLabel)) {
				this.cityLabel = "深圳";
			}
			else {
				this.cityLabel = cityLabel;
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

		/**
		 * Reuses convertView through the ViewHolder tag, inflating a new row only when none is
		 * offered.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			RelativeLayout fLayout = null;
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				fLayout =(RelativeLayout) li.inflate(R.layout.more_city_setting_adapter, null);
				holder = new ViewHolder();
				holder.indexsel = (ImageView) fLayout.findViewById(R.id.iv_current_city);
				holder.AreanName = (TextView) fLayout.findViewById(R.id.tv_city_name);
				
				fLayout.setTag(holder);
	
				convertView = fLayout;
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Two names get a wider label: "市主骨干网" shows as city-"全市主骨干网" and "区主干网" as
			// city-"中心城区主干网". The stored entry still uses the plain name.
			if ("INDEX".equals(TabName)) {
				if ("市主骨干网".equals(list.get(position))) {
					holder.AreanName.setText(cityLabel+"-全"+list.get(position));
				}
				else if ("区主干网".equals(list.get(position))) {
					holder.AreanName.setText(cityLabel+"-中心城"+list.get(position));
				}
				else {
					holder.AreanName.setText(cityLabel+"-"+list.get(position));
				}

				// Tests whether the area text appears anywhere in the list's string form. For
				// example, "[北京-二环内, 北京-西城区]" contains "二环内", so the city prefix is not compared.
				if (seleectIndex != null && seleectIndex.toString().indexOf(list.get(position)) > -1) {
					holder.indexsel.setVisibility(View.VISIBLE);
				}
				else {
					holder.indexsel.setVisibility(View.GONE);
				}
			}
			
			
			return convertView;
		}
		private class ViewHolder {
			public TextView AreanName;
			public ImageView indexsel;
		}	
		public void setSelectItem(int selectItem) {
			selectedIndex = selectItem;
		}
	}
	/**
	 * Copies the trimmed entries of seleectIndex and stops with a toast once 8 are taken. The
	 * check runs before each add, so with 9 entries the first 8 are kept and the ninth triggers
	 * the message. The result is joined by List.toString with its brackets cut off, e.g. "北京-二环内,
	 * 北京-西城区", and written under both the select and show keys. An empty list stores the empty
	 * string.
	 */
	void saveSelected() {
		List<String> seleectIndexList = new ArrayList<String>();
		if (selectIndexStr != null) {
			if (seleectIndex != null) {
				for (String str : seleectIndex) {
					if (seleectIndexList.size()>7) {
						Toast.makeText(MoreSettingIndexAndWBActivity.this, "最多关注8个交通指数，收藏失败。", Toast.LENGTH_LONG).show();
						break;
					}
					Log.v("index", "当前添加的参数是：" + str.trim());
					seleectIndexList.add(str.trim());
				}				
			}
		}
		
		if (seleectIndexList != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			String str = seleectIndexList.toString().substring(1, seleectIndexList.toString().length() - 1);
			editor.putString("indexSelectIterm", str);
			editor.putString("indexShowIterm", str);
			Log.v("index", "设置参数是：" + str);	
			// commit writes synchronously, so the values are stored before onTouch calls finish.
			editor.commit();
		}
		
		
	}

	/**
	 * Toggles the clicked area. Membership uses the same substring test as getView, while removal
	 * needs the exact entry cityName-area. The last remaining entry cannot be removed and only
	 * shows a toast. Afterwards all rows are redrawn so the check marks follow the list.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if( seleectIndex.toString().indexOf(list.get(position)) > -1) {
			
			if (seleectIndex.size() == 1) {
				Toast.makeText(this, "只关注一个交通指数了，不能再删除了。", Toast.LENGTH_LONG).show();
			}
			else {
				seleectIndex.remove((cityName + "-" + list.get(position).trim()));
			}
			
		}
		else {
			Log.v("index", "当前参数是："+cityName+"-"+list.get(position).trim());
			seleectIndex.add(cityName+"-"+list.get(position).trim());			
		}
		Log.v("index", "当前参数列表是："+seleectIndex.toString());
		adpter.setSelectItem(position);
		adpter.notifyDataSetChanged();		
	}
	
	/**
	 * Each area builder also replaces the list field as a side effect, and onItemClick relies on
	 * that.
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
	 * Includes "市主骨干网", which the adapter shows with an extra prefix.
	 */
	List<String> getShenzhenArea() {
		list = new ArrayList<String>();
		list.add("全市");
		list.add("中心城区");
		list.add("原特区外");
		list.add("市主骨干网");
		list.add("福田");
		list.add("罗湖");
		list.add("南山");
		list.add("盐田");
		list.add("宝安");
		list.add("龙岗");
		return list;
		
	}
	
	List<String> getHangZhouArea() {
		list = new ArrayList<String>();
		list.add("核心区");
		list.add("城西片区");
		list.add("城北片区");
		list.add("城东片区");
		list.add("城南片区");
		list.add("西湖风景区");
		return list;
		
	}
	
	/**
	 * These names go verbatim into stored entries. None contains a comma, which keeps the comma
	 * split in onCreate matching what saveSelected joined.
	 */
	List<String> getShangHaiArea() {
		list = new ArrayList<String>() ;
		list.add("总路网(快速路)");
		list.add("共和~蕴川(南北东侧)");
		list.add("济阳~仙霞(中环内侧)");
		list.add("仙霞~济阳(中环外侧)");
		list.add("共和~延西(内环外侧)");
		list.add("鲁班~共和(南北东侧)");
		list.add("鲁班~济阳(南北西侧)");
		list.add("蕴川~共和(南北西侧)");
		list.add("共和~仙霞(中环外侧)");
		list.add("杨浦~鲁班(内环内侧)");
		list.add("申江~济阳(中环内侧)");
		list.add("逸仙西侧");
		list.add("沪闵东侧");
		list.add("军工~共和(中环外侧)");
		list.add("延西~鲁班(内环外侧)");
		list.add("共和~军工(中环内侧)");
		list.add("延安北侧");
		list.add("济阳~申江(中环外侧)");
		list.add("济阳~鲁班(南北东侧)");
		list.add("逸仙东侧");
		list.add("沪闵西侧");
		list.add("共和~杨浦(内环内侧)");
		list.add("仙霞~共和(中环内侧)");
		list.add("杨浦~共和(内环外侧)");
		list.add("延安南侧");
		list.add("鲁班~杨浦(内环外侧)");
		list.add("共和~鲁班(南北西侧)");
		list.add("总路网(地面道路)");
		list.add("城隍庙");
		list.add("静安寺");
		list.add("中山公园");
		list.add("上海南站");
		list.add("打浦桥");
		list.add("大柏树");
		list.add("五角场");
		list.add("老北站");
		list.add("徐家汇");
		list.add("上海火车站");
		list.add("金桥");
		list.add("沪太");
		list.add("瑞金医院");
		list.add("南京路商圈");
		list.add("新华医院");
		list.add("陆家嘴");
		list.add("人民广场");
		list.add("虹口足球场");
		list.add("上海西站");
		list.add("新天地");
		return list;
	}
	
}
