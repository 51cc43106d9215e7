// Stand-in for the Baidu location SDK (not served here): the options of a LocationClient, which don't change how it hands on Android's last known fix.
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean openGps) {
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
	}
}
