// Stand-in for the Baidu location SDK (com.baidu.location): the client's settings. The stand-in
// keeps them; it never switches a receiver on, so GPS, coordinate type and scan span change nothing.
package com.baidu.location;

public class LocationClientOption {

	boolean openGps;
	String coorType = "";
	int scanSpan;

	public void setOpenGps(boolean open) {
		openGps = open;
	}

	public void setCoorType(String type) {
		coorType = type;
	}

	public void setScanSpan(int ms) {
		scanSpan = ms;
	}
}
