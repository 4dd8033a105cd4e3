/*
 * Bean for one saved favourite route. Its get/set names match the JSON keys that postRoads writes
 * (city, road, city_name, road_name), so that JSON binds back to it by name.
 */
package com.vallavia;

/**
 * A favourite route as saved in "favroads": city code, route imgid and their names.
 */
public class Road {
	private String city;
	private String road;
	private String city_name;
	private String road_name;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRoad() {
		return road;
	}

	public void setRoad(String road) {
		this.road = road;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public String getRoad_name() {
		return road_name;
	}

	public void setRoad_name(String road_name) {
		this.road_name = road_name;
	}
}
