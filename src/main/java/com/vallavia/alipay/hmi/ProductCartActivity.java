/*
 * Shows the cart held in the static ProductListActivity.shoppingCar map, with a starting total
 * read from the "totleCost" extra. Buttons work through onTouch: a press swaps in the pressed
 * background and a release acts. Continue opens ProductListActivity, clear empties the map, submit
 * builds URL-encoded subject/body strings for ProductOrderActivity, and close opens Main. The
 * inner adapter maps list positions to map entries by counting through the key order. Each row's
 * delete icon subtracts that line's cost from the displayed total before removing the entry, so
 * the total is adjusted in place rather than recomputed.
 */
package com.vallavia.alipay.hmi;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.vallavia.Product;
import com.vallavia.ShoppingCart;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.ParseException;

import rocket.trafficeye.android.hmi.Main;
import rocket.trafficeye.android.hmi.R;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class ProductCartActivity extends ListActivity implements View.OnTouchListener,AdapterView.OnItemClickListener{
	private Button clearCart;
	private Button continueBuy;
	private Button submitOrder;
	private ListView productList;
	private TextView totleCost;
	private ImageButton close;
	private ViewAdpter adpter;
	NumberFormat format;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The total comes from the "totleCost" double that ProductListActivity's pay button puts
		// in; this screen does not recompute it from the cart.
		Bundle bundle = this.getIntent().getExtras();
		setContentView(R.layout.alipay_shopping_cart_layout);
		clearCart = (Button)this.findViewById(R.id.clear_cart);
		continueBuy= (Button)this.findViewById(R.id.continue_buy);
		submitOrder = (Button)this.findViewById(R.id.submit_order);
		productList = this.getListView();
		totleCost = (TextView)this.findViewById(R.id.product_account);
		close =(ImageButton)this.findViewById(R.id.product_close);
		// The same instance is later used by the delete listener to parse the total text back, so
		// the format and parse settings must stay matched; with two fraction digits, 3.14159 shows
		// as "3.14".
		format = NumberFormat.getInstance();  
		format.setMaximumFractionDigits(2);
		totleCost.setText(format.format(bundle.getDouble("totleCost")));
		continueBuy.setOnTouchListener(this);
		submitOrder.setOnTouchListener(this);
		clearCart.setOnTouchListener(this);
		adpter = new ViewAdpter(this);
		productList.setAdapter(adpter);
		productList.setOnItemClickListener(this);
		close.setOnTouchListener(this);
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		StatisticsTool.onResume("201102", "");
		super.onResume();
	}
	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
	}
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		adpter.setSelected(position);
		adpter.notifyDataSetChanged();
	}

	/**
	 * Each button acts only on ACTION_UP, after restoring its normal background; ACTION_DOWN only
	 * shows the pressed image and other actions are ignored. Returning false leaves the event
	 * unconsumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		switch(v.getId()){
		case R.id.continue_buy:
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_white_dn);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.button_white_up);
				// Opens ProductListActivity with no extras; that activity starts reloading the
				// product list from the server in its onCreate.
				Intent intent = new Intent();
				intent.setClass(this, ProductListActivity.class);
				this.startActivity(intent);
				break;
			}
			break;
		case R.id.clear_cart:
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_white_dn);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.button_white_up);
				// This clears the static map shared with ProductListActivity, so getCount returns
				// 0 and the notifyDataSetChanged below empties the list.
				ProductListActivity.shoppingCar.clear();
				totleCost.setText("0");
				adpter.notifyDataSetChanged();
				break;
			}
			break;
		case R.id.submit_order:
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_green_dn);
				break;
			case  MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.button_green_up);
				// Both strings are built from the same cart contents and differ only in the
				// charset used for URL encoding.
				if(ProductListActivity.shoppingCar.size()>0){
					Bundle bul = new Bundle();
					bul.putString("info", getOrderInfo());
					bul.putString("teninfo", getOrderInfoten());
					Intent inte =new Intent();
					inte.putExtras(bul);
					inte.setClass(this, ProductOrderActivity.class);
					this.startActivity(inte);
				}else
					Toast.makeText(this, "您的购物车中没有商品！", Toast.LENGTH_LONG).show();
				
				break;
			}
			break;
		case R.id.product_close:
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.icon_close_pressed);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.icon_close);
				Intent it = new Intent();
				it.setClass(this, Main.class);
				this.startActivity(it);
				break;
			}
			break;
		}
		return false;
	}
	/**
	 * For each cart id, scans proList for the product with that id and appends its name and
	 * description with commas. Order follows HashMap key iteration, not the order items were
	 * added. Each field is URL-encoded as UTF-8 and prefixed with '&'. For names "x" and "y" the
	 * result starts "&subject=x%2Cy", because URLEncoder escapes the comma. If encoding throws,
	 * whatever was built so far is returned.
	 */
	String getOrderInfo() {
		String strOrderInfo = "";
		try {
			String subject = "";
			String body = "";
			//中文要转码
			for (String id : ProductListActivity.shoppingCar.keySet()) {
				for (Product pro : ProductListActivity.proList) {
					if (pro.getId().equals(id)) {
						subject = subject + pro.getName() + ",";
						body += pro.getDesc() + ",";
					}
				}
			}

			// Drops the one trailing comma left by the loop; this requires at least one cart id to
			// match a product in proList.
			subject = subject.substring(0, subject.length() - 1);
			body = body.substring(0, body.length() - 1);
			strOrderInfo += "&subject=" + URLEncoder.encode(subject, "utf-8");
			strOrderInfo += "&body=" + URLEncoder.encode(body, "utf-8");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.v("alipay", "订单信息是：" + strOrderInfo);
		return strOrderInfo;
	}
	
	/**
	 * Builds the same string as getOrderInfo but encodes with GBK, so the same Chinese text yields
	 * different escapes; a common CJK character becomes three %XX groups in UTF-8 but two in GBK.
	 */
	String getOrderInfoten() {
		String strOrderInfo = "";
		try {
			String subject = "";
			String body = "";
			//中文要转码
			for (String id : ProductListActivity.shoppingCar.keySet()) {
				for (Product pro : ProductListActivity.proList) {
					if (pro.getId().equals(id)) {
						subject = subject + pro.getName() + ",";
						body += pro.getDesc() + ",";
					}
				}
			}

			subject = subject.substring(0, subject.length() - 1);
			body = body.substring(0, body.length() - 1);
			strOrderInfo += "&subject=" + URLEncoder.encode(subject, "gbk");
			strOrderInfo += "&body=" + URLEncoder.encode(body, "gbk");

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		Log.v("alipay", "订单信息是：" + strOrderInfo);
		return strOrderInfo;
	}
	/**
	 * Positions are resolved on every call by walking keySet and counting, so a row always shows
	 * whatever entry is currently at that index of the map's iteration order.
	 */
	class ViewAdpter extends BaseAdapter{
		private Context context;
		private ViewHolder holder;
		/**
		 * -1 means no row has been tapped yet.
		 */
		private int selected=-1;
		public ViewAdpter(Context context){
			this.context = context;
		}
		public void setSelected(int index){
			selected = index;
		}
		public int getCount() {
			return ProductListActivity.shoppingCar.size();
		}

		/**
		 * Returns a new, empty ShoppingCart rather than null when no key is at that position.
		 */
		public Object getItem(int position) {
			int i =0;
			ShoppingCart cart = new ShoppingCart();
			for(String id: ProductListActivity.shoppingCar.keySet()){
				if(i==position){
					cart =ProductListActivity.shoppingCar.get(id); 
				}
				
				i++;
			}
			return cart;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A holder is created once per inflated row and kept in the view's tag, so recycled rows
		 * skip findViewById. The holder field is overwritten on every call and therefore refers
		 * only to the last bound row. Each bind attaches a fresh delete listener that captures the
		 * entry shown in that row.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView==null){
				convertView = ((LayoutInflater)context.getSystemService
						("layout_inflater")).inflate(R.layout.alipay_shopping_cart_adpter_layout, null);
				holder = new ViewHolder();
				holder.ProCost= (TextView)convertView.findViewById(R.id.pro_account);
				holder.proName = (TextView)convertView.findViewById(R.id.pro_cart_name);
				holder.ProNum = (TextView)convertView.findViewById(R.id.pro_num_name);
				holder.proPrice = (TextView)convertView.findViewById(R.id.pro_price_name);
				holder.proDel = (ImageView)convertView.findViewById(R.id.pro_del_name);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}
			int i = 0;
			for(String id: ProductListActivity.shoppingCar.keySet()){
				if(i==position){
					ShoppingCart cart =ProductListActivity.shoppingCar.get(id); 
					NumberFormat fromat = NumberFormat.getInstance();
					fromat.setMaximumFractionDigits(2);
					// getTotleCost is the price-times-count line total that goShoppingCart stored
					// on the entry before this screen opened.
					holder.ProCost.setText(fromat.format(cart.getTotleCost()));
					holder.proName.setText(cart.getName());
					holder.ProNum.setText(cart.getCount()+"");
					holder.proPrice.setText(fromat.format(cart.getPrice()));
					holder.proDel.setOnClickListener(new delOnclickLister(cart));
				}
				
				i++;
			}
			
			return convertView;
		}
		
		private class ViewHolder{
			private TextView proName;
			private TextView proPrice;
			private TextView ProNum;
			private TextView ProCost;
			private ImageView proDel;
		}
		/**
		 * Captures the ShoppingCart object rather than a position, so a delete still targets the
		 * right entry if the map's key order shifts.
		 */
		class delOnclickLister implements View.OnClickListener{
			private ShoppingCart cart;
			
			
			public delOnclickLister(ShoppingCart cart) {
				super();
				this.cart = cart;
			}

			public void onClick(View v) {
				if(ProductListActivity.shoppingCar.size()>0)
				{
					// The new total is the displayed total minus this line's cost; for example,
					// "1,234.5" parses to 1234.5, and removing a 200 line shows "1,034.5". Text
					// that cannot be parsed counts as 0.
					double cost = cart.getTotleCost();
					// 总价文本由 format 生成，需用同一格式解析（可能含分组符）
					double totle;
					try {
						totle = format.parse(totleCost.getText().toString()).doubleValue();
					} catch (ParseException e) {
						totle = 0;
					}
				    totleCost.setText(format.format(totle-cost));
					// Removes by cart id, the same key ProductListActivity used when it added the
					// entry.
					ProductListActivity.shoppingCar.remove(cart.getId());
				    adpter.notifyDataSetChanged();
				}
			}
			
		}
	}
}
