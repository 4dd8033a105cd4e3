// Stand-in for Baidu location's LocationClientOption. Only the GPS switch and the scan span change
// what the stand-in LocationClient does; the other settings belong to Baidu's own service.
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	/** Addresses come from Baidu's servers: none here. */
	public void setAddrType(String addrType) {
	}

	/** The stand-in keeps no cache. */
	public void disableCache(boolean disable) {
	}

	/** Fixes stay in the coordinates the device reports. */
	public void setCoorType(String coorType) {
	}

	/** There is only the one provider the GPS switch picks. */
	public void setPriority(int priority) {
	}
}
