/*
 * Shows the final result of an in-app payment and reports it back to the server. The order id,
 * cost and status code come from the intent. The code "9000" selects the success texts, and
 * anything else, including null, selects the failure texts. The chosen state string is then sent
 * with the order id by a background task. The buttons return to Main or the product list, and back
 * finishes the screen.
 */
package com.vallavia.alipay.hmi;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavia.GetXMLByHTTP;

import org.json.JSONException;
import org.json.JSONObject;

import rocket.trafficeye.android.hmi.Main;
import rocket.trafficeye.android.hmi.R;
import rocket.trafficeye.android.hmi.controller.MeController;

public class ProductOrderStatueActivity extends Activity implements
		View.OnTouchListener {

	private TextView username;
	private TextView orderID;
	private TextView totleCost;
	private TextView order_statue;
	private TextView  statue_title;
	private ImageButton back;
	/**
	 * json, orderid and state are set in onCreate and read by the background task.
	 */
	String json;
	String orderid;
	String state;
	private Button backToMap;
	private Button continueBuy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Extras must be present, since getString is called on them directly.
		Bundle bul = getIntent().getExtras();
		setContentView(R.layout.alipay_order_statue_ayout);
		username = (TextView) findViewById(R.id.order_name);
		orderID = (TextView) findViewById(R.id.order_order);
		totleCost = (TextView) findViewById(R.id.order_cost);
		back = (ImageButton) findViewById(R.id.product_back);
		order_statue = (TextView) findViewById(R.id.order_statue);
		username.setText(MeController.getInstance().mNickName);
		statue_title = (TextView) findViewById(R.id.product_title);
		backToMap = (Button) findViewById(R.id.back_map);
		continueBuy = (Button) findViewById(R.id.continue_buy);
		backToMap.setOnTouchListener(this);
		continueBuy.setOnTouchListener(this);
		orderID.setText(bul.getString("orderid"));
		orderid = bul.getString("orderid");
		totleCost.setText(bul.getString("cost"));

		String code = bul.getString("code");
		// Exact string comparison, so a null or any other code takes the failure branch without an
		// exception.
		if ("9000".equals(code)) {
			order_statue.setText("交易成功！");
			// The readable state text, not the code, is what gets reported to the server.
			state = "支付成功！";
			statue_title.setText("交易成功！");
		} else {
			order_statue.setText("交易失败！");
			state = "支付失败！";
			statue_title.setText("交易失败！");
		}
		back.setOnTouchListener(this);
		// Started only after state is set, because doInBackground reads it.
		new SubmitOrderAsy().execute("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Always returns true. Each button changes its background on down and acts on up; back
		// finishes, while the other two start a new activity without finishing this one.
		switch (v.getId()) {
		case R.id.product_back:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.icon_back_pressed);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.icon_back);
				finish();
				break;
			}
			break;
		case R.id.back_map:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_white_dn);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.button_white_up);
				Intent intent = new Intent();
				intent.setClass(ProductOrderStatueActivity.this, Main.class);
				this.startActivity(intent);
				break;
			}
			break;
		case R.id.continue_buy:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_white_dn);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.button_white_up);
				Intent inte = new Intent();
				inte.setClass(ProductOrderStatueActivity.this,
						ProductListActivity.class);
				this.startActivity(inte);
				break;
			}
			break;
		}
		return true;
	}

	private class SubmitOrderAsy extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gt = new GetXMLByHTTP();
			// Uses the three-argument submitOreder overload and reports the order id, the state
			// text and the fixed "alipay" type.
			json = gt.submitOreder(orderid, state, "alipay");
			return json != null && !"".equals(json) ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// 分析数据
			if (result) {
				try {
					JSONObject jso = new JSONObject(json);
					// Code 0 needs no action; any other code shows a toast, and a JSON error is
					// only logged.
					if (jso != null && jso.getInt("code") == 0) {

					} else {
						Toast.makeText(ProductOrderStatueActivity.this,
								"订单提交失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
