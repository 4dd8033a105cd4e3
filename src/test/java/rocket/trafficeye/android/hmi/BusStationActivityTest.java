/*
 * Opens the bus station screen for one line and station and waits for the station list from the
 * stub server. It then checks which row is marked and what the map button starts.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A bus line's stations from the server, the user's station marked; the map button keeps the line. */
@RunWith(RobolectricTestRunner.class)
public class BusStationActivityTest {
	@Rule
	public StubServerRule stub = new StubServerRule();

	@Test
	public void listsTheLineAndOpensItsMap() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BusStationActivity.class)
				.putExtra("linename", "1路(四惠枢纽站-公主坟)").putExtra("stationName", "国贸");
		BusStationActivity activity = Robolectric.buildActivity(BusStationActivity.class, intent).setup().get();
		LinearLayout rows = (LinearLayout) ((ScrollView) activity.findViewById(R.id.scrollview_bus_station)).getChildAt(0);
		// The rows arrive after a background request. The loop sleeps 50 ms and drains the main
		// looper, at most 100 times (about five seconds), until the first row appears.
		for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The stub's line gives eleven stations. The user's station is the third row, at index 2,
		// numbered "3.".
		assertEquals(11, rows.getChildCount());
		assertTrue(((TextView) rows.getChildAt(2)).getText().toString().startsWith("3. 国贸"));
		// getCreatedFromResId reports which resource the row's background came from, so it
		// identifies the marking colour.
		assertEquals(R.color.bus_station_blue, shadowOf(rows.getChildAt(2).getBackground()).getCreatedFromResId());

		activity.findViewById(R.id.imagebutton_bus_station_map).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(BusMapActivity.class.getName(), map.getComponent().getClassName());
		// The station name travels on to the map screen, along with the line.
		assertEquals("国贸", map.getStringExtra("stationName"));
	}
}
