/*
 * Parses the bundled city list and checks the static lookups InitialCityAndRoute fills. A city can
 * be found by its code. A city's routes can be found by type index, by index within the city, or
 * by global route ID.
 */
package com.vallavia.prase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The city and route catalogue, as InitialCityAndRoute builds it from assets/city. */
@RunWith(RobolectricTestRunner.class)
public class InitialCityAndRouteTest {
	private final Context cxt = RuntimeEnvironment.getApplication();

	@Test
	public void cityRoutesComeBackGroupedByType() {
		// Parsing fills static tables, so the lookups below are called on the class and not on the
		// instance.
		new InitialCityAndRoute().praseCityList(cxt);
		int id = InitialCityAndRoute.getCityByCode("101010100").getCityID();
		// Type index 0 counts every route of the city: 3 + 1 + 1 = 5 across the three types
		// checked below.
		assertEquals(5, InitialCityAndRoute.getRouteCountByTypeIdxAndCityID(0, id));
		assertEquals(3, InitialCityAndRoute.getRouteTypeCountByCityID(id));
		// Type 1 ("区域") takes both the whole-city and the area sketches.
		String[][] types = { { "全市简图", "区域简图", "区域简图" }, { "道路简图" }, { "交通枢纽" } };
		for (int t = 1; t <= 3; t++) {
			assertEquals(types[t - 1].length, InitialCityAndRoute.getRouteCountByTypeIdxAndCityID(t, id));
			for (int i = 0; i < types[t - 1].length; i++)
				assertEquals(types[t - 1][i],
						InitialCityAndRoute.getRouteByCityIDAndTypeAndIdx(id, t, i).getImgtype());
		}
		// A route's global ID follows its city's ID, whatever the city's place in the list.
		City fuzhou = InitialCityAndRoute.getCityByCode("101230101");
		// Index 0 within the city and the global ID cityID + 1 must return the very same Route
		// object, not just an equal one.
		assertSame(InitialCityAndRoute.getRouteByCityIDAndIdx(fuzhou.getCityID(), 0),
				InitialCityAndRoute.getRouteByID(fuzhou.getCityID() + 1));
	}

	@Test
	public void unknownCityCodeGivesNothing() {
		InitialCityAndRoute ini = new InitialCityAndRoute();
		ini.praseCityList(cxt);
		// An unknown code gives null from the lookup and an empty route list, and neither call
		// throws.
		assertNull(InitialCityAndRoute.getCityByCode("000000000"));
		assertTrue(ini.praseRouteList(cxt, "000000000").isEmpty());
	}
}
