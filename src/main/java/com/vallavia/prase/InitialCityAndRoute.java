/*
 * Loads cities from the bundled asset city/citylist.xml and each city's routes from
 * city/<cityCode>.xml using SAX handlers. It then gives every city and route an integer ID and
 * fills the static lookup state. IDs come from one running sequence: each city takes the next
 * number and its routes take the numbers right after it. routesArray is indexed by that ID, and
 * each city's routes are also sorted into three image-type groups with per-group counts.
 * praseCityList must run before any static getter, because they all read cityList or routesArray.
 */
package com.vallavia.prase;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class InitialCityAndRoute {
	/**
	 * Written only by praseCityList; every static lookup below scans this list or indexes
	 * routesArray, so neither is usable until that call has finished.
	 */
	public static List<City> cityList;
	public static Route[] routesArray;
	/**
	 * Kept after parsing so getCityByID can take the parser's list again when cityList is null.
	 */
	private static XmlController handler;

	/**
	 * Returns the number of cities as a string, after IDs, routesArray, per-type lists and counts
	 * are set for every city.
	 */
	public String praseCityList(Context cxt) {
		InputStream is = null;
		try {
			is = cxt.getResources().getAssets().open("city/citylist.xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (is != null) {
			try {
				handler = new XmlController();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser saxParser = spf.newSAXParser();
				saxParser.parse(is, handler);
				cityList = handler.getCityList();
				is.close();

			} catch (Exception e) {
				
			}
		}

		int cityID = 1;
		// 为每个城市设置其路径集合
		for (int i = 0; i < cityList.size(); i++) {
			cityList.get(i)
					.setRouteList(praseRouteList(cxt, cityList.get(i).getCityCode()));
			cityList.get(i).setCityID(cityID);
			// The next ID skips over this city's routes: with 2 routes in city A and 3 in city B,
			// A gets 1, routes 2–3, and B gets 4, routes 5–7.
			cityID = cityID + 1 + cityList.get(i).getRouteList().size();
		}

		// 为所有路径设置一个一维的数组
		int count = 1;
		for (int i = 0; i < cityList.size(); i++) {
			// This repeats the ID arithmetic plus the unused slot 0, so with the A/B example count
			// is 1+3+4 = 8 and indices 0..7 cover every ID.
			count = count + 1 + cityList.get(i).getRouteList().size();
		}
		routesArray = new Route[count];
		// Slot 0 is never an ID, since numbering starts at 1.
		routesArray[0] = new Route(); // 空缺
		int curcityID, curroutesize;
		for (int i = 0; i < cityList.size(); i++) {
			curcityID = cityList.get(i).getCityID();
			// A city's own ID slot holds an empty Route, so getRouteByID on a city ID returns this
			// placeholder rather than null.
			routesArray[curcityID] = new Route();
			curroutesize = cityList.get(i).getRouteList().size();
			// Type 0 means all routes of the city.
			cityList.get(i).type0count = curroutesize;
			for (int j = 0; j < cityList.get(i).getRouteList().size(); j++) {
				Route route = cityList.get(i).getRouteList().get(j);
				// A route's ID is its city ID plus its 1-based position in the city's route list.
				routesArray[curcityID + j + 1] = route;
				route.setId(curcityID + j + 1);
				
				// 图片类型
				if ("全市简图".equals(route.getImgtype())) {
					// The first two image-type labels both feed group 1, the third feeds group 3
					// and the fourth group 2. A route with any other label is counted only in
					// type0count.
					cityList.get(i).type1count++;
					cityList.get(i).getType1List().add(route);
				}
				if ("区域简图".equals(route.getImgtype())) {
					cityList.get(i).type1count++;
					cityList.get(i).getType1List().add(route);
				}
				if ("交通枢纽".equals(route.getImgtype())) {
					cityList.get(i).type3count++;
					cityList.get(i).getType3List().add(route);
				}
				if ("道路简图".equals(route.getImgtype())) {
					cityList.get(i).type2count++;
					cityList.get(i).getType2List().add(route);
				}
			}

			// 确定有几种图片类型
			if (cityList.get(i).type1count != 0)
				cityList.get(i).typeCount++;
			// typeCount ends as the number of non-empty groups among 1–3, so it ranges from 0 to
			// 3.
			if (cityList.get(i).type2count != 0)
				cityList.get(i).typeCount++;
			if (cityList.get(i).type3count != 0)
				cityList.get(i).typeCount++;
		}

		return cityList.size() + "";

	}

	/**
	 * If the asset cannot be opened or parsing throws before the assignment, the empty list
	 * created here is returned.
	 */
	public List<Route> praseRouteList(Context cxt, String citycode) {
		InputStream is = null;
		List<Route> routeList = new ArrayList<Route>();

		try {
			is = cxt.getResources().getAssets().open("city/" + citycode + ".xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (is != null) {
			try {
				RouteXMLController routeHandler = new RouteXMLController();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser saxParser = spf.newSAXParser();
				saxParser.parse(is, routeHandler);
				routeList = routeHandler.getRouteList();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return routeList;
	}

	public static int getCityCount() {
		return cityList.size();
	}

	/**
	 * This is a linear scan; with duplicate IDs the last match wins, and an unknown ID yields
	 * null.
	 */
	public static City getCityByID(int cityID) {
		City city=null;
		Log.v("time","cityList------------------="+cityList);
		if(cityList!=null){
			for (int i = 0; i < cityList.size(); i++) {
				if (cityList.get(i).getCityID() == cityID)
					city = cityList.get(i);
			}
			return city;
		}else{
			cityList =  handler.getCityList();
			for (int i = 0; i < cityList.size(); i++) {
				if (cityList.get(i).getCityID() == cityID)
					city = cityList.get(i);
			}
			return city;
		}
		
	}
	/**
	 * The scan calls equals on citycode, so it must not be null; the last matching city wins and
	 * no match gives null.
	 */
	public static City getCityByCode(String citycode) {
		City city=null;
			for (int i = 0; i < cityList.size(); i++) {
				if (citycode.equals(cityList.get(i).getCityCode()))
					city = cityList.get(i);
			}
			return city;
		
	}
	public static int getRouteCountByCityID(int cityID) {
		return getCityByID(cityID).getRouteList().size();
	}
	
	public static Route getRouteByCityIDAndIdx(int cityID, int idx) {
		City city = getCityByID(cityID);
		return city.getRouteList().get(idx);
	}

	// 很简单的id 应该直接对应，数组中因为加了一个空的不影响
	public static Route getRouteByID(int routeID) {
		// An ID outside 0 to routesArray.length-1 throws ArrayIndexOutOfBoundsException.
		return routesArray[routeID];
	}

	public static int getRouteCountByTypeIdxAndCityID(int type, int cityID) {
		City city = getCityByID(cityID);
		// Any type outside 0–3 gives 0.
		if(type == 0) {
			return city.type0count;
		 }else if (type == 1){
			return city.type1count;
		}else if (type == 2){
			return city.type2count;
		}else if (type == 3){
			return city.type3count;
		}
			return 0;
	}
	
	public static int getRouteTypeCountByCityID(int cityID) {
		City city = getCityByID(cityID);
		return city.typeCount;
	}
	
	/**
	 * cityID is not used here; the label depends only on idx 0–3, and any other idx gives an empty
	 * string.
	 */
	public static String getRouteTypeNameByCityID(int cityID, int idx) {
		if(idx == 0)
			return "全部";
		else if (idx == 1)
			return "区域";
		else if (idx == 2)
			return "街道";
		else if (idx == 3)
			return "火车站";
		return "";
	}
	
	public static Route getRouteByCityIDAndTypeAndIdx(int cityID, int type, int index){
		// Type 0 is not handled here, so asking for it, or any type other than 1–3, returns null.
		if(type == 1) {
			return getCityByID(cityID).getType1List().get(index);
		}else if (type == 2) {
			return getCityByID(cityID).getType2List().get(index);
		}else if (type == 3){
			return getCityByID(cityID).getType3List().get(index);
		}
		return null;		
	}
	
	
}
