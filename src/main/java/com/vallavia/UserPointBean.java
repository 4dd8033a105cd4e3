/*
 * Bean for one points record. All three fields are kept as strings as received, so the points
 * value is text and needs parsing before any arithmetic.
 */
package com.vallavia;

/**
 * One record of the user's points list (pointList): what it was for, the points and when.
 */
public class UserPointBean {
	private String desc;
	private String point;
	private String time;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
