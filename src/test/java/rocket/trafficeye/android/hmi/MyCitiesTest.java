/*
 * Walks the my-cities flow screen by screen. Each started intent is taken with
 * TrafficPageTest.next and passed to the next buildActivity, and results are handed back with
 * receiveResult, because Robolectric does not run the flow between activities. Chosen cities are
 * kept in the "myCity" preference as names joined by commas, and the traffic page then reloads
 * with their codes.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rocket.trafficeye.android.hmi.Jobs.tap;
import static rocket.trafficeye.android.hmi.TrafficPageTest.loaded;
import static rocket.trafficeye.android.hmi.TrafficPageTest.next;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My cities, from the traffic page's city button: add from the picker, delete, save. */
@RunWith(RobolectricTestRunner.class)
public class MyCitiesTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void addedCitiesAreSavedAndSent() {
		RefactorTrafficActivity page = TrafficPageTest.trafficPage("traffic_group.html");
		tap(page.findViewById(R.id.refactor_traffic_button_setting));
		Intent toSetting = next();
		TrafficCitySettingActivity setting = Robolectric.buildActivity(TrafficCitySettingActivity.class, toSetting).setup().get();
		tap(setting.findViewById(R.id.refactor_city_button_add));
		Intent toAll = next();
		RefactorAllCityActivity all = Robolectric.buildActivity(RefactorAllCityActivity.class, toAll).setup().get();
		ListView cities = (ListView) all.findViewById(R.id.refactor_listview_all_city);
		assertEquals(25, cities.getCount()); // 北京 is already chosen
		shadowOf(cities).performItemClick(5); // 上海
		shadowOf(cities).performItemClick(0); // 福州
		shadowOf(cities).performItemClick(0); // 福州 again: not picked
		tap(all.findViewById(R.id.refactor_all_city_button_ok));
		// OK returns RESULT_OK to the city settings screen.
		assertEquals(Activity.RESULT_OK, shadowOf(all).getResultCode());

		// The result data is null, so the settings screen must find the picked cities somewhere
		// other than the result intent.
		shadowOf(setting).receiveResult(toAll, Activity.RESULT_OK, null);
		// Two rows: 北京 and 上海; 福州 was tapped twice and so is not added.
		assertEquals(2, ((ListView) setting.findViewById(R.id.refactor_listview_setting)).getAdapter().getCount());
		tap(setting.findViewById(R.id.refactor_city_button_ok));
		// Order is kept: the city already chosen first, then the added one.
		assertEquals("北京,上海", TrafficeyeOlApp.sharedPreferences.getString("myCity", null));

		shadowOf(page).receiveResult(toSetting, Activity.RESULT_OK, null);
		// The page reload runs delayed; a second of looper time lets it load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The page script receives both cities' codes joined by an underscore, in the saved order.
		assertTrue(loaded(page, R.id.refactor_webview).contains("'101010100_101020100'"));
	}

	@Test
	public void lastCityCannotBeDeleted() {
		// Starts with two cities so one can be deleted.
		TrafficeyeOlApp.sharedPreferences.edit().putString("myCity", "北京,上海").commit();
		TrafficCitySettingActivity setting = Robolectric.buildActivity(TrafficCitySettingActivity.class).setup().get();
		ListView list = (ListView) setting.findViewById(R.id.refactor_listview_setting);
		// Tapping a row shows its delete button.
		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		View del = list.getChildAt(0).findViewById(R.id.btn_del);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One city is left after the delete.
		assertEquals(1, list.getCount());

		shadowOf(list).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// With a single city, tapping no longer shows the delete button.
		assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.btn_del).getVisibility());
		del.performClick(); // a delete button still on screen from before
		// The stale button deletes nothing: the last city is kept.
		assertEquals(1, list.getCount());
		tap(setting.findViewById(R.id.refactor_city_button_ok));
		// 北京 was deleted, so only 上海 is saved.
		assertEquals("上海", TrafficeyeOlApp.sharedPreferences.getString("myCity", null));
	}
}
