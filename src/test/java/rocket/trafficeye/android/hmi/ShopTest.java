/*
 * Walks the shop from the product list through the cart, order, payment and status screens.
 * fillCart puts 2 of product 3 and 1 of product 1 into the static ProductListActivity.shoppingCar
 * and hands on the cart's Intent. pay() waits for the order number the server assigned and pays it
 * in the Alipay app. Each screen is built from the Intent its predecessor started. The first order
 * of a test is TE10001, and its state is read from stub.server.services.orders.
 * MobileSecurePayer.setPaidForTest picks the payment outcome; the rule sets it to unpaid before
 * each test.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.call;
import static rocket.trafficeye.android.hmi.Jobs.started;
import static rocket.trafficeye.android.hmi.Jobs.tap;
import static rocket.trafficeye.android.hmi.Jobs.text;
import static rocket.trafficeye.android.hmi.Jobs.until;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vallavia.ShoppingCart;
import com.vallavia.alipay.MobileSecurePayer;
import com.vallavia.alipay.hmi.ProductCartActivity;
import com.vallavia.alipay.hmi.ProductListActivity;
import com.vallavia.alipay.hmi.ProductOrderActivity;
import com.vallavia.alipay.hmi.ProductOrderStatueActivity;
import com.vallavia.alipay.hmi.WapPayActivity;

import java.net.URL;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The shop, started at its product list, against the server replacement and the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	/**
	 * setClassName gives the Intent this class as its component in the app's package, so a bare
	 * Intent such as orderOfOne's also opens the intended screen.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClassName("rocket.trafficeye.android.hmi", cls.getName())).setup().get();
	}

	/** On the product list: 2 of the third product, then the first at the count shown (1); the cart screen's Intent. */
	private static Intent fillCart() throws Exception {
		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class).setup().get();
		ListView rows = list.getListView();
		// The product list loads from the server, so the rows exist only once the adapter is set.
		until(() -> rows.getAdapter() != null);
		choose(rows, 2, "2");
		choose(rows, 0, null);
		// The toast counts the pieces across both adds: 2 + 1 = 3.
		assertEquals("成功加入3件商品到购物车！", ShadowToast.getTextOfLatestToast());
		tap(list.findViewById(R.id.product_pay));
		return shadowOf(list).getNextStartedActivity();
	}

	private static void choose(ListView rows, int position, String count) {
		// The click comes first. populateItems then lays out the rows, so getChildAt(position)
		// finds the row.
		shadowOf(rows).performItemClick(position);
		shadowOf(rows).populateItems();
		View row = rows.getChildAt(position);
		// A null count leaves the count field as the row shows it.
		if (count != null)
			((EditText) row.findViewById(R.id.product_num)).setText(count);
		row.findViewById(R.id.add_cart).performClick();
	}

	/** Waits for the order the screen submitted, then pays it in the Alipay app; the status screen. */
	private static ProductOrderStatueActivity pay(ProductOrderActivity order) throws Exception {
		// The order number appears only after the server has answered the submitted order.
		until(() -> text(order, R.id.order_order).length() > 0);
		order.findViewById(R.id.layout_alipay).performClick();
		// Running the main looper lets the payment answer arrive and start the status screen.
		shadowOf(Looper.getMainLooper()).idle();
		return open(ProductOrderStatueActivity.class, shadowOf(order).getNextStartedActivity());
	}

	/** An order of one product as the cart screen hands it on. */
	private static ProductOrderActivity orderOfOne() {
		ShoppingCart line = new ShoppingCart();
		line.setId("3");
		line.setCount(1);
		ProductListActivity.shoppingCar.put("3", line);
		// Product 3 with a count of 1, and the subject and body query pieces that the cart screen
		// would pass on.
		return open(ProductOrderActivity.class, new Intent().putExtra("info", "&subject=x&body=y").putExtra("teninfo", "&subject=x&body=y"));
	}

	@Test
	public void buyFromListToUnpaidStatus() throws Exception {
		ProductCartActivity cart = open(ProductCartActivity.class, fillCart());
		tap(cart.findViewById(R.id.submit_order));
		ProductOrderActivity order = open(ProductOrderActivity.class, shadowOf(cart).getNextStartedActivity());
		ProductOrderStatueActivity status = pay(order);
		assertEquals("TE10001", text(order, R.id.order_order));
		// The items are id-count pairs: product 1 at 39.50 plus 2 of product 3 at 6.00 each gives
		// 51.50.
		assertEquals("51.50", text(order, R.id.order_cost));
		assertEquals("1-1,3-2", stub.server.services.orders.get("TE10001").getString("items"));
		// The payment request logged under the "orderInfo:" tag must carry the order number, the
		// names, the descriptions and the total, and end with the RSA sign type.
		String sent = ShadowLog.getLogsForTag("orderInfo:").get(0).msg;
		assertTrue(sent, sent.startsWith("out_trade_no=\"TE10001\"&subject=\"车载手机支架,路况月卡\"&body=\"吸盘式，可单手取放,一个月的路况语音播报\"&total_fee=\"51.50\"&"));
		assertTrue(sent, sent.endsWith("&sign_type=\"RSA\""));

		// Unpaid by default, so the screen shows failure and the server's order state becomes
		// "支付失败！".
		assertEquals("交易失败！", text(status, R.id.order_statue));
		assertEquals("交易失败！", text(status, R.id.product_title));
		until(() -> "支付失败！".equals(stub.server.services.orders.get("TE10001").getString("state")));
	}

	@Test
	public void cartShowsTotalsAndDeletesALine() throws Exception {
		ProductCartActivity cart = open(ProductCartActivity.class, fillCart());
		ListView lines = cart.getListView();
		shadowOf(lines).populateItems();
		// The cart's lines are 39.5 and 12, which add up to 51.5. Deleting the first line leaves
		// 12 and one row.
		assertEquals("51.5", text(cart, R.id.product_account));
		assertEquals("39.5", ((TextView) lines.getChildAt(0).findViewById(R.id.pro_account)).getText().toString());
		assertEquals("12", ((TextView) lines.getChildAt(1).findViewById(R.id.pro_account)).getText().toString());
		lines.getChildAt(0).findViewById(R.id.pro_del_name).performClick();
		shadowOf(lines).populateItems();
		assertEquals("12", text(cart, R.id.product_account));
		assertEquals(1, lines.getChildCount());
		assertEquals("路况月卡", ((TextView) lines.getChildAt(0).findViewById(R.id.pro_cart_name)).getText().toString());
	}

	@Test
	public void emptyCountAddsNothing() throws Exception {
		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class).setup().get();
		ListView rows = list.getListView();
		until(() -> rows.getAdapter() != null);
		// An empty count toasts a request for the quantity and leaves the cart empty.
		choose(rows, 1, "");
		assertEquals("请输入购买数量！", ShadowToast.getTextOfLatestToast());
		assertTrue(ProductListActivity.shoppingCar.isEmpty());
	}

	@Test
	public void paidAnswerShowsSuccess() throws Exception {
		MobileSecurePayer.setPaidForTest(true);
		ProductOrderStatueActivity status = pay(orderOfOne());
		assertEquals("交易成功！", text(status, R.id.order_statue));
		assertEquals("交易成功！", text(status, R.id.product_title));
		until(() -> "支付成功！".equals(stub.server.services.orders.get("TE10001").getString("state")));
	}

	@Test
	public void wapPayPageAndItsBridges() throws Exception {
		ProductOrderActivity order = orderOfOne();
		until(() -> text(order, R.id.order_order).length() > 0);
		order.findViewById(R.id.layout_alipay_web).performClick();
		WapPayActivity wap = open(WapPayActivity.class, shadowOf(order).getNextStartedActivity());
		WebView page = (WebView) wap.findViewById(R.id.webview);
		String url = shadowOf(page).getLastLoadedUrl();
		// One of product 3 gives total_fee 6.00. The pay page is loaded from the stub server with
		// the order's fields in the query.
		assertEquals(stub.server.url() + "/AlipayService/WAPPay?out_trade_no=TE10001&subject=x&body=y&total_fee=6.00", url);
		// Reads the page itself and checks that it calls the wapPay bridge.
		assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("wapPay.goShopping()"));

		// A link off the pay host opens in the browser, not in the page that has the bridge.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/");
		assertEquals(url, shadowOf(page).getLastLoadedUrl());
		assertEquals("http://example.com/", shadowOf(wap).getNextStartedActivity().getDataString());

		// goShopping starts the product list.
		call(page, "wapPay", "goShopping");
		assertEquals(ProductListActivity.class.getName(), started(wap).getComponent().getClassName());
		// goMap starts Main with tab 0, where the rule had set it to 1.
		call(page, "wapPay", "goMap");
		assertEquals(Main.class.getName(), started(wap).getComponent().getClassName());
		assertEquals(0, Main.mCurTab);
	}
}
