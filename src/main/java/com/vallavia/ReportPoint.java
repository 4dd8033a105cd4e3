/*
 * Every field is fixed by the constructor except disFromLastPoint, which stays 0 until its setter
 * is called. The constructor copies every argument except time.
 */
package com.vallavia;

/**
 * One GPS fix queued for a track report: the fix time text, lon/lat in microdegrees, altitude,
 * bearing, speed, an accuracy grade, whether it opens a sequence, and its distance from the fix
 * queued before it. The fix time in ms is taken but not kept.
 */
public class ReportPoint {
	private String data;
	private int lon;
	/**
	 * Microdegrees, e.g. 116.4 degrees is stored as 116400000.
	 */
	private int lat;
	private int alt;
	private int bearing;
	private int speed;
	private int accuracy;
	private boolean is_start;
	/**
	 * The only mutable field; it is written solely through setDisFromLastPoint.
	 */
	private int disFromLastPoint;

	public ReportPoint(String data, long time, int lon, int lat, int alt,
			int bearing, int speed, int accuracy, boolean is_start) {
		this.data = data;
		this.lon = lon;
		this.lat = lat;
		this.alt = alt;
		this.bearing = bearing;
		this.speed = speed;
		this.accuracy = accuracy;
		this.is_start = is_start;
	}

	public String getData() {
		return data;
	}

	public int getLon() {
		return lon;
	}

	public int getLat() {
		return lat;
	}

	public int getAlt() {
		return alt;
	}

	public int getBearing() {
		return bearing;
	}

	public int getSpeed() {
		return speed;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public boolean isIs_start() {
		return is_start;
	}

	public int getDisFromLastPoint() {
		return disFromLastPoint;
	}

	public void setDisFromLastPoint(int disFromLastPoint) {
		this.disFromLastPoint = disFromLastPoint;
	}
}
