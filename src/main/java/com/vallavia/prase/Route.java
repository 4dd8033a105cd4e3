/*
 * Holds one route's attributes, which RouteXMLController assigns directly through package access.
 * id has only a setter, so it cannot be read from outside.
 */
package com.vallavia.prase;

/**
 * A route sketch of a city (assets city/<cityCode>.xml): its picture id, name, the pinyin initial
 * the route list groups it under, and its picture type (全市简图, 区域简图, 道路简图, 交通枢纽).
 */
public class Route {
	String imgid;
	String imgname;
	String firstletter;
	String imgtype;
	private int id;

	public String getImgid() {
		return imgid;
	}

	public String getImgname() {
		return imgname;
	}

	public String getFirstletter() {
		return firstletter;
	}

	public String getImgtype() {
		return imgtype;
	}

	public void setId(int id) {
		this.id = id;
	}
}
