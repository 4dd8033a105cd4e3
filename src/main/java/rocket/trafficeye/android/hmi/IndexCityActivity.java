/*
 * Fills 25 layout buttons from three parallel arrays. Each button's tag is its array index, which
 * onClick uses to pick the city's name and code for the intent. The arrays must keep the same
 * length and order, because index i in each one refers to the same city.
 */
package rocket.trafficeye.android.hmi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Picks one of the index cities and opens its route list (IndexRoutesActivity) with the city's
 * name and code. The codes are those the saved index items carry, e.g. "北京-110000-...".
 */
public class IndexCityActivity extends Activity implements View.OnClickListener {
	private static final String[] CITY_NAMES = { "北京", "上海", "广州", "深圳", "天津", "杭州", "苏州",
			"南京", "重庆", "青岛", "宁波", "厦门", "珠海", "中山", "东莞", "无锡", "温州", "金华", "成都", "沈阳",
			"武汉", "长春", "长沙", "福州", "石家庄" };
	private static final String[] CITY_CODES = { "110000", "310000", "440100", "440300", "120000",
			"330100", "320500", "320100", "500000", "370200", "330200", "350200", "440400", "442000",
			"441900", "320200", "330300", "330700", "510100", "210100", "420100", "220100", "430100",
			"350100", "130100" };
	private static final int[] BUTTON_IDS = { R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10,
			R.id.button11, R.id.button12, R.id.button13, R.id.button14, R.id.button15, R.id.button16,
			R.id.button17, R.id.button18, R.id.button19, R.id.button20, R.id.button21, R.id.button22,
			R.id.button23, R.id.button24, R.id.button25 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_city_layout);
		findViewById(R.id.index_city_back).setOnClickListener(this);
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			Button button = (Button) findViewById(BUTTON_IDS[i]);
			button.setText(CITY_NAMES[i]);
			// The tag is boxed as an Integer, which matches the cast in onClick.
			button.setTag(i);
			button.setOnClickListener(this);
		}
	}

	/** A city opens its routes in place of this page, so saving there goes back to the favourites. */
	public void onClick(View v) {
		if (v.getId() != R.id.index_city_back) {
			// Example: the third button has tag 2 and sends 广州 with code 440100.
			int i = (Integer) v.getTag();
			Intent intent = new Intent(this, IndexRoutesActivity.class);
			intent.putExtra("cityname", CITY_NAMES[i]);
			intent.putExtra("citycode", CITY_CODES[i]);
			startActivity(intent);
		}
		// Runs for every click, so both back and a city pick remove this page from the stack.
		finish();
	}
}
