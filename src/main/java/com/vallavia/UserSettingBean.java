/*
 * Bean that pairs a setting type with its value. The value is kept in favroads for every type, not
 * only for route lists.
 */
package com.vallavia;

/**
 * One user setting from the server's "setting" list: its type (transform, firstPage, infoCity)
 * and its value.
 */
public class UserSettingBean {
	private String type;
	private String favroads;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFavroads() {
		return favroads;
	}

	public void setFavroads(String favroads) {
		this.favroads = favroads;
	}
}
