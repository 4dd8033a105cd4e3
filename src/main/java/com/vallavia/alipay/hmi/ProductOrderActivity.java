/*
 * Shows a newly submitted order and lets the user pay it by one of three routes. On create, a
 * background task submits the shopping cart. When the server answers with code 0, the task stores
 * the returned order id and total cost in fields that every pay route reads later. The in-app
 * route builds a signed request and hands it to MobileSecurePayer. Its result string comes back on
 * mHandler, which checks the signature and forwards the extracted status to
 * ProductOrderStatueActivity. The two web routes pass the same order id and cost, each with its
 * own info string, to WapPayActivity.
 */
package com.vallavia.alipay.hmi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vallavia.BaseHelper;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.alipay.MobileSecurePayHelper;
import com.vallavia.alipay.MobileSecurePayer;
import com.vallavia.alipay.PartnerConfig;
import com.vallavia.alipay.ResultChecker;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import rocket.trafficeye.android.hmi.R;
import rocket.trafficeye.android.hmi.controller.MeController;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class ProductOrderActivity extends Activity implements View.OnTouchListener, View.OnClickListener {

	private RelativeLayout alipay;
	private RelativeLayout alipay_web;
	private ImageView alipay_img;
	private ImageView alipayW_img;
	private RelativeLayout tenpay_wap;
	private ProgressDialog mProgress = null;
	private TextView username;
	private TextView orderID;
	private TextView totleCost;
	private ImageButton back;
	/**
	 * Raw response of the order submission, written on the background thread and parsed in
	 * onPostExecute.
	 */
	String json;
	/**
	 * orderid and cost stay null until a submission returns code 0, and each pay route reads
	 * whatever they hold at click time.
	 */
	String orderid;
	String cost;
	/**
	 * info and tenInfo come from the launching intent and are appended unchanged after the order
	 * id in the pay URLs.
	 */
	String info;
	String tenInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bul = getIntent().getExtras();
		// getExtras() must be non-null here, so the launching intent has to carry extras.
		info = bul.getString("info");
		tenInfo = bul.getString("teninfo");
		setContentView(R.layout.alipay_product_order_ayout);
		username = (TextView) findViewById(R.id.order_name);
		orderID = (TextView) findViewById(R.id.order_order); 
		totleCost = (TextView) findViewById(R.id.order_cost); 
		alipay = (RelativeLayout) findViewById(R.id.layout_alipay);
		alipay_web = (RelativeLayout) findViewById(R.id.layout_alipay_web);
		alipay_img = (ImageView) findViewById(R.id.layout_alipay_img);
		alipayW_img = (ImageView) findViewById(R.id.layout_alipayW_img);
		tenpay_wap = (RelativeLayout) findViewById(R.id.layout_Tenpay_web);
		back = (ImageButton) findViewById(R.id.product_back);
		alipay.setOnClickListener(this);
		alipay_web.setOnClickListener(this);
		back.setOnTouchListener(this);
		tenpay_wap.setOnClickListener(this);
		// Runs on every onCreate; doInBackground ignores the string argument.
		new SubmitOrderAsy().execute("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		StatisticsTool.onResume("201103","");
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
	}

	/**
	 * The server returns JSON whose "data" is URL-encoded and whose "sign" is kept apart; both are
	 * rejoined with the sign type and passed to pay, and the outcome arrives later on mHandler as
	 * message 1.
	 */
	void getAlipay() {
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(this);
		boolean isMobile_spExist = mspHelper.detectMobile_sp();
		// When detectMobile_sp reports false, nothing else happens here, with no toast and no
		// progress dialog.
		if (!isMobile_spExist)
			return;	 
		
		try { // start pay for this order.
				// 根据订单信息开始进行支付
			String orderInfo = getOrderInfo(PartnerConfig.API_URL, info);
			JSONObject jo = mspHelper.sendRequestToAPI(orderInfo);
			orderInfo =URLDecoder.decode(jo.getString("data"), "utf-8"); 
			String strsign = jo.getString("sign");
			// Example: data "a=1&b=2" and sign "xyz" give a=1&b=2&sign="xyz"&sign_type="RSA". This
			// local info hides the field of the same name.
			String info = orderInfo + "&sign=" + "\"" + strsign + "\"" + "&" + getSignType();
			Log.v("orderInfo:", info);
			// start the pay.
			// 调用pay方法进行支付
			MobileSecurePayer msp = new MobileSecurePayer();
			// The request code 1 has to match case 1 in mHandler, or the result is never handled.
			boolean bRet = msp.pay(info, mHandler, 1, this);
			if (bRet) {
				closeProgress();
				// The progress dialog is shown only when pay returned true; mHandler closes it
				// when the result arrives.
				mProgress = BaseHelper.showProgress(this, null, "正在支付", false, true);
			}
		} catch (Exception e) {
			// Any failure above, whether network, a missing JSON key or decoding, ends in this one
			// toast.
			Toast
					.makeText(ProductOrderActivity.this, R.string.remote_call_failed, Toast.LENGTH_SHORT)
					.show();
		}

	}

	String getSignType() {
		String getSignType = "sign_type=\"RSA\"";
		return getSignType;
	}

	/**
	 * Builds the request URL by plain concatenation, so info needs its own leading & to form
	 * separate parameters. Example: with endpoints E, url U, orderid 42, info "&s=x" and cost 9.9,
	 * the result is E + U + "?out_trade_no=42&s=x&total_fee=9.9".
	 */
	String getOrderInfo(String url, String info) {

		String strOrderInfo = GetXMLByHTTP.endpoints + url + "?out_trade_no=" + orderid;
		strOrderInfo += info;
		strOrderInfo += "&total_fee=" + cost;
		Log.v("alipay", "订单信息是：" + strOrderInfo);
		return strOrderInfo;
	}

	/**
	 * Nulls the field after dismissing, so repeated calls do nothing, and any exception from
	 * dismiss is only logged.
	 */
	void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns a dialog cancel into a back-key press on the given activity, passing a null KeyEvent.
	 */
	public static class AlixOnCancelListener implements
			DialogInterface.OnCancelListener {
		Activity mcontext;

		public AlixOnCancelListener(Activity context) {
			mcontext = context;
		}

		public void onCancel(DialogInterface dialog) {
			mcontext.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		}
	}

	/**
	 * the handler use to receive the pay result. 这里接收支付结果，支付宝手机端同步通知
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Extracts the status between "resultStatus={" and "};memo=". Example:
		// "resultStatus={abc};memo={}" gives a start of 0 + 14 = 14 and an end of 17, so the
		// status is "abc".
		public void handleMessage(Message msg) {

			try {
				String strRet = (String) msg.obj;
				Log.v("alipay", strRet);
				switch (msg.what) {
				case 1: {
					closeProgress();
					try {
						String tradeStatus = "resultStatus={";
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						// If "};memo=" is absent, the end is -1 and substring throws; the inner
						// catch then shows the raw result string in a dialog.
						int imemoEnd = strRet.indexOf("};memo=");
						tradeStatus = strRet
								.substring(imemoStart, imemoEnd);
						// 验签部分
						{
							ResultChecker resultChecker = new ResultChecker(
									strRet);
							// A result of 1 is treated as a signature failure; any other value
							// sends the extracted status on.
							int retVal = resultChecker.checkSign();
							// 1: sign check failed
							if (retVal == 1) {
								BaseHelper
										.showDialog(
												ProductOrderActivity.this,
												"提示",
												getResources()
														.getString(
																R.string.check_sign_failed),
												android.R.drawable.ic_dialog_alert);
							} else {
								// The status screen receives the order id, the cost and the
								// extracted status string under "code".
								Bundle bul = new Bundle();
								bul.putString("orderid", orderid);
								bul.putString("cost", cost);
								bul.putString("code",tradeStatus);
								Intent inte = new Intent();
								inte.setClass(ProductOrderActivity.this,
										ProductOrderStatueActivity.class);
								inte.putExtras(bul);
								startActivity(inte);
							}
						} 
					} catch (Exception e) {
						e.printStackTrace();
						BaseHelper.showDialog(ProductOrderActivity.this, "提示",
								strRet, R.drawable.info);
					}
					break;
				}
				}

				// Any message code other than 1 reaches only the superclass handler.
				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Always returns true and consumes every touch. The back button shows its pressed icon on
		// down, then restores it and finishes on up.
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
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_alipay:
			 getAlipay();
			break;
		// The two web routes differ only in the info string and the paytype, which WapPayActivity
		// uses to pick its URL.
		case R.id.layout_alipay_web:
			Bundle bun = new Bundle();
			bun.putString("cost", cost);
			bun.putString("orderid", orderid);
			bun.putString("info", info);
			bun.putString("paytype", "alipay");
			Intent inte = new Intent();
			inte.putExtras(bun);
			inte.setClass(ProductOrderActivity.this,WapPayActivity.class);
			startActivity(inte);
			break;
		case R.id.layout_Tenpay_web:
			Bundle buns = new Bundle();
			buns.putString("cost", cost);
			buns.putString("orderid", orderid);
			buns.putString("info", tenInfo);
			buns.putString("paytype", "tenpay");
			Intent intes = new Intent();
			intes.putExtras(buns);
			intes.setClass(ProductOrderActivity.this,WapPayActivity.class);
			startActivity(intes);
			break;
		}
	}
	
	private class SubmitOrderAsy extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP gt = new GetXMLByHTTP();
			// Appending "" turns mId into a string, whatever its type.
			String uid = MeController.getInstance().mId + "";
			String product = "";
			// Builds "key-count," for each cart entry in the map's iteration order. Example: p1
			// with 2 and p7 with 1 give "p1-2,p7-1,".
			for (String key : ProductListActivity.shoppingCar.keySet()) { 
			    product += key + "-" + ProductListActivity.shoppingCar.get(key).getCount() + ",";
			} 
			// Drops the trailing comma, so at least one cart entry is assumed; with an empty cart
			// the end index is -1 and substring throws.
			product = product.substring(0, product.length()-1);
			json = gt.submitOreder(uid, product);
			// True only for a non-null, non-empty response.
			return json != null && !"".equals(json) ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// 分析数据
			if (result) {
				try {
					JSONObject jso = new JSONObject(json);
					// Only code 0 fills the views and fields; malformed JSON is only logged and
					// leaves orderid and cost null.
					if (jso != null && jso.getInt("code") == 0) {
						username.setText(MeController.getInstance().mNickName);
						orderID.setText(jso.getString("orderid"));
						orderid = jso.getString("orderid");
						totleCost.setText(jso.getString("totleCost"));
						cost = jso.getString("totleCost");
					} else {
						Toast.makeText(ProductOrderActivity.this, "订单提交失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
