/*
 * Maps a route imgid to its position in the parsed route array by a linear search, so each lookup
 * costs one comparison per catalogued route until a match.
 */
package com.vallavia;

import com.vallavia.prase.InitialCityAndRoute;

public class TransformBuffer {

	/**
	 * Returns the global ID of the route with this imgid, i.e. its index in
	 * InitialCityAndRoute.routesArray, or -1 when no parsed route has it.
	 */
	public static int getRoadPos(String imgid) {
		if (InitialCityAndRoute.routesArray == null || imgid == null)
			return -1;
		for (int i = 0; i < InitialCityAndRoute.routesArray.length; i++) {
			if (imgid.equals(InitialCityAndRoute.routesArray[i].getImgid()))
				return i;
		}
		return -1;
	}
}
