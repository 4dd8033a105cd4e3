/*
 * Opens the city picker and clicks one city button. It checks that the routes screen starts with
 * that city's name and code, and that the picker finishes.
 */
package rocket.trafficeye.android.hmi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Picking a city opens its index routes with the city's name and the code the saved items carry. */
@RunWith(RobolectricTestRunner.class)
public class IndexCityActivityTest {
	@Test
	public void cityOpensItsRoutes() {
		IndexCityActivity activity = Robolectric.buildActivity(IndexCityActivity.class).setup().get();
		// button4 is 深圳, and its code 440300 is passed as citycode.
		activity.findViewById(R.id.button4).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(IndexRoutesActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("深圳", next.getStringExtra("cityname"));
		assertEquals("440300", next.getStringExtra("citycode"));
		// The picker closes once the routes screen has been started.
		assertTrue(activity.isFinishing());
	}
}
