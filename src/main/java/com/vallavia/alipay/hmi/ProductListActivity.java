/*
 * Loads the product catalog from the server in the background and lists it. Tapping a row expands
 * its detail panel, which has a quantity field and an add button. The cart lives in the static
 * shoppingCar map keyed by product id, which ProductCartActivity also reads and edits. Quantity
 * text is captured into buyNumMap keyed by row index, and the add listener reads it back with the
 * row index captured when the row was bound. The pay button computes the total through
 * goShoppingCart, which also stores each line total on its cart entry, and passes it as
 * "totleCost".
 */
package com.vallavia.alipay.hmi;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.vallavia.GetXMLByHTTP;
import com.vallavia.Product;
import com.vallavia.RemoteImageView1;
import com.vallavia.ShoppingCart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rocket.trafficeye.android.hmi.R;
import rocket.trafficeye.android.hmi.util.StatisticsTool;

public class ProductListActivity extends ListActivity implements View.OnTouchListener, AdapterView.OnItemClickListener {
	/**
	 * Static, so it outlives this activity; there is at most one entry per product id, and adding
	 * the same product again raises that entry's count.
	 */
	public static Map<String, ShoppingCart> shoppingCar = new HashMap<String, ShoppingCart>();
	/**
	 * Replaced wholesale when the load finishes, so readers must go through this field rather than
	 * keep an older list reference.
	 */
	public static List<Product> proList = new ArrayList<Product>();

	private ImageButton back;

	private ListView product_list;

	private TextView buyNum;

	private Button payProduct;

	private ViewAdapter adapter;
	
	/**
	 * Written by doInBackground and read in onPostExecute; AsyncTask makes the background write
	 * visible before onPostExecute runs.
	 */
	String json;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.alipay_product_listlayout);
		product_list = this.getListView();
		back = (ImageButton) this.findViewById(R.id.product_back);
		buyNum = (TextView) this.findViewById(R.id.product_cart_num);
		payProduct = (Button) this.findViewById(R.id.product_pay);

		// The adapter is created only when the load returns products, so the list stays empty
		// until then.
		new GetproductListAsy().execute("");
		product_list.setOnItemClickListener(this);
		back.setOnTouchListener(this);
		payProduct.setOnTouchListener(this);
		// Counts distinct products (map entries), not units.
		buyNum.setText("购物车中共" + shoppingCar.size() + "种商品");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		StatisticsTool.onResume("201101", "");
		super.onResume();
	}

	@Override
	protected void onPause() {
		StatisticsTool.onPause();
		super.onPause();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Marks the row whose detail panel getView shows; all other rows are hidden on redraw.
		adapter.setSelect(position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * pro 无商品返回 0
	 * shoppingCar 无商品返回 0
	 * @return
	 */
	double goShoppingCart() {
		// Both empty proList and empty shoppingCar give 0. For each product whose id is in the
		// cart, it stores price times count on that entry and adds it to the sum. Cart ids with no
		// matching product add nothing and keep their old line total.
		double cost = 0;
		for (Product pro : proList) {
			for (String id : shoppingCar.keySet()) {
				if (pro.getId().equals(id)) {
					ShoppingCart cart = shoppingCar.get(id);
					// For example, price 2.5 with count 4 gives 10.0; adding price 3 with count 1
					// makes the total 13.0.
					double acctount = pro.getPrice() * cart.getCount();
					cart.setTotleCost(acctount);
					cost = cost + acctount;
				}
			}
		}
		return cost;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every touch on back and pay. The pay button has no pressed image
		// and acts only on ACTION_UP.
		switch (v.getId()) {
		case R.id.product_back:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.icon_back_pressed);
				break;
			case MotionEvent.ACTION_UP:
				v.setBackgroundResource(R.drawable.icon_back);
				// Finishing returns to the previous screen; the static cart is kept.
				ProductListActivity.this.finish();
				break;
			}
			break;
		case R.id.product_pay:
			switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if (shoppingCar.size() > 0) {
					Bundle bundle = new Bundle();
					// Calling goShoppingCart here refreshes each entry's line total just before
					// the cart screen displays them.
					bundle.putDouble("totleCost", goShoppingCart());
					Intent intent = new Intent();
					intent.setClass(this, ProductCartActivity.class);
					intent.putExtras(bundle);
					this.startActivity(intent);
				}
				else
					Toast.makeText(this, "您的购物车中没有商品！", Toast.LENGTH_SHORT).show();
				break;
			}
			break;
		}
		return true;
	}

	class ViewAdapter extends BaseAdapter {
		private Context context;
		private ViewHolder holder;
		/**
		 * -1 hides every detail panel.
		 */
		private int select = -1;

		public ViewAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return proList.size();
		}

		public Object getItem(int position) {
			return proList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills the row from proList at this position and stores the field's current text under
		 * the position in buyNumMap. Typed text is then recorded under the expanded row's index.
		 * Rows other than the selected one have their detail panel hidden.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.v("apliy", "执行adptergetView方法：" + position);
			if (convertView == null) {
				convertView = ((LayoutInflater) context.getSystemService("layout_inflater")).inflate(
						R.layout.alipay_product_list_adapter, null);
				holder = new ViewHolder();
				holder.add = (Button) convertView.findViewById(R.id.add_cart);
				holder.proInfo = (RelativeLayout) convertView.findViewById(R.id.product_info);
				holder.proDesc = (TextView) convertView.findViewById(R.id.product_info_desc);
				holder.proName = (TextView) convertView.findViewById(R.id.product_name);
				holder.proPrice = (TextView) convertView.findViewById(R.id.product_info_price);
				holder.buyNum = (EditText) convertView.findViewById(R.id.product_num);
				holder.proButton = (ImageView) convertView.findViewById(R.id.product_button);
				holder.proImg = (RemoteImageView1) convertView.findViewById(R.id.product_info_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.proDesc.setText(proList.get(position).getDesc());
			holder.proName.setText(proList.get(position).getName());
			holder.proPrice.setText("￥" + proList.get(position).getPrice());
			buyNumMap.put(position, holder.buyNum.getText().toString());
			holder.proImg.setBackgroundResource(R.drawable.icon);
			holder.buyNum.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						// Remembers which expanded row's field was touched, so the focus step
						// below can return focus there after a redraw.
						index = select;
					}
					return false;
				}
			});
			holder.buyNum.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before, int count) {//s是输入的内容
					// Keyed by select, the expanded row, which is the same index the add listener
					// captured at bind time, so the lookup finds what was typed.
					buyNumMap.put(select, s.toString());
				}

				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				public void afterTextChanged(Editable s) {

				}
			});
			// Focus is cleared on every bind and requested only on the row equal to index; because
			// index starts at 0, the first row is the one that takes focus before any touch.
			holder.buyNum.clearFocus();
			if (index != -1) {
				if (index == position)
					holder.buyNum.requestFocus();
			}
			// Captures this row's product and the currently expanded row index.
			holder.add.setOnClickListener(new addCartLister(proList.get(position), select));
			if (position == select) {
				holder.proInfo.setVisibility(View.VISIBLE);
			} else {
				holder.proInfo.setVisibility(View.GONE);
			}
			return convertView;
		}

		public void setSelect(int selectId) {
			select = selectId;
		}

		private class ViewHolder {
			private EditText buyNum;
			private Button add;
			private TextView proDesc;
			private TextView proPrice;
			private TextView proName;
			private RemoteImageView1 proImg;
			private ImageView proButton;
			private RelativeLayout proInfo;
		}

		class addCartLister implements View.OnClickListener {
			Product pro;
			int selected;

			public addCartLister(Product pro, int selected) {
				this.pro = pro;
				this.selected = selected;
			}

			public void onClick(View v) {
				if (v.getId() == R.id.add_cart) {
					// The quantity must be all digits: "3" is accepted, while "", "-1" and "2.5"
					// show the prompt and add nothing.
					String text = buyNumMap.get(selected);
					if (text == null || !text.matches("[0-9]+")) {
						Toast.makeText(ProductListActivity.this, "请输入购买数量！", Toast.LENGTH_SHORT).show();
						return;
					}
					String id = pro.getId();
					ShoppingCart cart;
					if (shoppingCar.containsKey(id)) {
						cart = shoppingCar.get(id);
						// An existing entry has its count raised; for example, a count of 2 plus
						// typed "3" becomes 5.
						int num = Integer.valueOf(text) + cart.getCount();
						cart.setCount(num);
					} else {
						int num = Integer.valueOf(text);
						// A new entry copies id, name and price from the product, so later price
						// changes in proList do not touch it until goShoppingCart recomputes its
						// line total.
						cart = new ShoppingCart();
						cart.setId(id);
						cart.setCount(num);
						cart.setName(pro.getName());
						cart.setPrice(pro.getPrice());
					}
					shoppingCar.put(id, cart);
					buyNum.setText("购物车中共" + shoppingCar.size() + "种商品");
					adapter.holder.proInfo.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					// The toast reports units across the whole cart, not only this addition;
					// entries with counts 5 and 1 give 6.
					int totleNum = 0;
					for (String ids : shoppingCar.keySet()) {
						totleNum = totleNum + shoppingCar.get(ids).getCount();
					}
					Toast.makeText(ProductListActivity.this, "成功加入" + totleNum + "件商品到购物车！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	int index;
	/**
	 * Maps row index to the latest quantity text for that row.
	 */
	HashMap<Integer, String> buyNumMap = new HashMap<Integer, String>();

	/**
	 * 获取产品列表的异步任务
	 * @return true为有数据
	 */
	private class GetproductListAsy extends AsyncTask<String, Void, Boolean> {

		/**
		 * Runs off the UI thread and returns true only for a non-null, non-empty reply.
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			GetXMLByHTTP htp = new GetXMLByHTTP();
			json = htp.getProductList();
			if (json != null && !"".equals(json))
				return true;
			else
				return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// fastjson reads the reply's "productList" field as a Product array. An empty or
				// null list returns early with no adapter and no toast, so the screen stays blank.
				JSONObject reply = JSONObject.parseObject(json);
				proList = JSONArray.parseArray(reply.getString("productList"), Product.class);
				if(proList==null||proList.size()<=0)
				{
					return;
				}
				adapter = new ViewAdapter(ProductListActivity.this);
				product_list.setAdapter(adapter);
			} else {
				// Shown only when the server reply was null or empty.
				Toast.makeText(ProductListActivity.this, "没有要显示的商品信息！", Toast.LENGTH_SHORT).show();

			}
		}
	}
}
