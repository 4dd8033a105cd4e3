/*
 * Turns each city start tag into a City in document order, so a city's list position matches its
 * place in the file. A missing attribute leaves that field null.
 */
package com.vallavia.prase;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler for assets city/citylist.xml: one <city code="..." name="..."/> per city, in the
 * order the screens list them.
 */
public class XmlController extends DefaultHandler {
	private List<City> cityList = new ArrayList<City>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("city".equals(qName)) {
			City city = new City();
			city.cityCode = attributes.getValue("code");
			city.cityName = attributes.getValue("name");
			cityList.add(city);
		}
	}

	public List<City> getCityList() {
		return cityList;
	}
}
