/*
 * Collects one Route per route start tag that the SAX parser reports, in document order. Other
 * elements are ignored, and the list keeps growing if the same handler parses a second file.
 */
package com.vallavia.prase;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler for assets city/<cityCode>.xml: one
 * <route imgid="..." imgname="..." firstletter="..." imgtype="..."/> per route.
 */
public class RouteXMLController extends DefaultHandler {
	private List<Route> routeList = new ArrayList<Route>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("route".equals(qName)) {
			Route route = new Route();
			// SAX getValue returns null for a missing attribute, so such a route keeps a null
			// field.
			route.imgid = attributes.getValue("imgid");
			route.imgname = attributes.getValue("imgname");
			route.firstletter = attributes.getValue("firstletter");
			route.imgtype = attributes.getValue("imgtype");
			routeList.add(route);
		}
	}

	public List<Route> getRouteList() {
		return routeList;
	}
}
