/*
 * Lists the fixed cities not yet in the shared TrafficCitySettingActivity.cityList and lets the
 * user pick several. Each tap toggles a city in selectedData and redraws the list, where the
 * adapter marks every picked city. Releasing the complete button appends the picked cities to
 * cityList in tap order, returns RESULT_OK and closes the screen; leaving another way adds
 * nothing.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.List;

import rocket.trafficeye.android.hmi.util.StatisticsTool;

/**
 * 全部城市列表
 */
public class RefactorAllCityActivity extends Activity implements View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
    private ViewAdpter adpter = null;
    /**
     * Cities offered, in getallCityList order minus those already chosen; list view positions
     * index into it.
     */
    private List<String> listData = new ArrayList<String>();
    /**
     * Cities picked so far, in tap order; onItemClick toggles membership, so a city appears here
     * at most once.
     */
    private List<String> selectedData = new ArrayList<String>();

    ImageButton button_add;
    ListView listview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refactor_all_city_layout);
        button_add = (ImageButton) findViewById(R.id.refactor_all_city_button_ok);
        button_add.setOnTouchListener(this);
        listview = (ListView) this.findViewById(R.id.refactor_listview_all_city);
        listview.setOnItemSelectedListener(this);
        listview.setOnItemClickListener(this);


        List<String> newCities = getallCityList();
        // Matching uses String equality, so any name already in cityList is left out of the offer.
        newCities.removeAll(TrafficCitySettingActivity.cityList);

        listData = newCities;
        // The adapter keeps this same list object, so listData and the rows use the same
        // positions.
        adpter = new ViewAdpter(this, listData);
        listview.setAdapter(adpter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatisticsTool.onResume("108103", "");
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (v.getId()) {
            case R.id.refactor_all_city_button_ok:
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        button_add.setBackgroundResource(R.drawable.refactor_complete_h);
                        break;
                    // Only the release commits the selection; a cancelled gesture leaves the
                    // pressed image and changes nothing.
                    case MotionEvent.ACTION_UP:
                        button_add.setBackgroundResource(R.drawable.refactor_complete);
                        // Adds to the shared static list directly; RESULT_OK is returned even when
                        // nothing was picked.
                        TrafficCitySettingActivity.cityList.addAll(selectedData);
                        setResult(RESULT_OK);
                        finish();
                        break;
                }
                break;
        }
        return false;
    }

    /**
     * A fresh list is built on each call, so the removeAll in onCreate never changes later
     * results.
     */
    List<String> getallCityList() {
        List<String> list = new ArrayList<String>();
        list.add("北京");
        list.add("福州");
        list.add("杭州");
        list.add("南京");
        list.add("宁波");
        list.add("青岛");
        list.add("上海");
        list.add("深圳");
        list.add("沈阳");
        list.add("石家庄");
        list.add("武汉");
        list.add("长春");
        list.add("长沙");
        list.add("重庆");
        list.add("珠海");
        list.add("广州");
        list.add("成都");
        list.add("中山");
        list.add("东莞");
        list.add("佛山");
        list.add("金华");
        list.add("厦门");
        list.add("苏州");
        list.add("天津");
        list.add("温州");
        list.add("无锡");
        return list;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A second tap on the same city removes it; notifyDataSetChanged then redraws the markers.
        if (selectedData.contains(listData.get(position))) {
            selectedData.remove(listData.get(position));
        } else {
            selectedData.add(listData.get(position));
        }

        adpter.setSelectItem(position);
        adpter.notifyDataSetChanged();
    }

    private class ViewAdpter extends BaseAdapter {
        private List<String> list;
        private Context context;
        private int selectedIndex = -1;

        public ViewAdpter(Context context, List<String> list) {
            this.context = context;
            this.list = list;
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

        private class ViewHolder {
            public ImageView indexsel;
            public TextView AreanName;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its views cached in a ViewHolder tag
            // only when no old row is given.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = (RelativeLayout) inflater.inflate(R.layout.more_city_setting_adapter, null);
                holder = new ViewHolder();
                holder.indexsel = (ImageView) convertView.findViewById(R.id.iv_current_city);
                holder.AreanName = (TextView) convertView.findViewById(R.id.tv_city_name);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.AreanName.setText(list.get(position));
            // The marker is set from selectedData on every bind, so a recycled row never keeps
            // another city's marker.
            if (selectedData.contains(list.get(position))) {
                holder.indexsel.setVisibility(View.VISIBLE);
            }
            else {
                holder.indexsel.setVisibility(View.GONE);
            }
            return convertView;
        }

        public void setSelectItem(int selectItem) {
            this.selectedIndex = selectItem;
        }
    }
}
