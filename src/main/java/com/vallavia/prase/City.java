/*
 * Holds a city's code and name, which XmlController sets directly through package access, plus
 * that city's routes. The typed lists and count fields start empty or zero and are filled by other
 * code.
 */
package com.vallavia.prase;

import java.util.ArrayList;
import java.util.List;

/**
 * A city of the route catalogue (assets city/citylist.xml) with its routes, grouped by picture
 * type as InitialCityAndRoute counts them.
 */
public class City {
	/**
	 * Package-private so the SAX handler in this package can set it without a setter; other
	 * packages can only read it.
	 */
	String cityCode;
	String cityName;
	private int cityID;
	/**
	 * setRouteList replaces this list object itself, so a caller holding the old reference stops
	 * seeing changes.
	 */
	private List<Route> routeList = new ArrayList<Route>();
	private List<Route> type1List = new ArrayList<Route>();
	private List<Route> type2List = new ArrayList<Route>();
	private List<Route> type3List = new ArrayList<Route>();
	public int type0count;
	public int type1count;
	public int type2count;
	public int type3count;
	public int typeCount;

	public String getCityCode() {
		return cityCode;
	}

	public String getCityName() {
		return cityName;
	}

	public int getCityID() {
		return cityID;
	}

	public void setCityID(int cityID) {
		this.cityID = cityID;
	}

	public List<Route> getRouteList() {
		return routeList;
	}

	public void setRouteList(List<Route> routeList) {
		this.routeList = routeList;
	}

	public List<Route> getType1List() {
		return type1List;
	}

	public List<Route> getType2List() {
		return type2List;
	}

	public List<Route> getType3List() {
		return type3List;
	}
}
