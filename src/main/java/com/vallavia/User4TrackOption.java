/*
 * Bean for one vote entry, filled through its setters. optionType uses the same codes that
 * optionTrack sends, 1 agree and 2 disagree.
 */
package com.vallavia;

/**
 * One user's vote on a reported event or track; id "0" is a user who was not logged in,
 * optionType 1 agrees.
 */
public class User4TrackOption {
	private String id;
	private String username;
	private String minis;
	private int optionType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getMinis() {
		return minis;
	}

	public void setMinis(String minis) {
		this.minis = minis;
	}

	public int getOptionType() {
		return optionType;
	}

	public void setOptionType(int optionType) {
		this.optionType = optionType;
	}
}
