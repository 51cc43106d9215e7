// Stand-in for the Baidu location SDK (not served here): a fix built from the Android Location that LocationClient takes from LocationManager.
package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
	public static final int TypeGpsLocation = 1;
	public static final int TypeNetWorkLocation = 2;

	private final String time;
	private final int locType;
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final float speed;
	private final int satelliteNumber;

	public BDLocation(Location location) {
		this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(location.getTime()));
		this.locType = LocationManager.GPS_PROVIDER.equals(location.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
		// Android's WGS-84 degrees pass through unchanged. The Baidu SDK instead returns them
		// converted to the coordinate type set in its options, such as gcj02 or bd09ll.
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.radius = location.getAccuracy();
		this.speed = location.getSpeed();
		Bundle extras = location.getExtras();
		this.satelliteNumber = extras != null && extras.containsKey("satellites") ? extras.getInt("satellites") : 0;
	}

	public String getTime() {
		return time;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return radius;
	}

	public float getSpeed() {
		return speed;
	}

	public int getSatelliteNumber() {
		return satelliteNumber;
	}

	/** Always null: Android's fixes carry no address. */
	public String getAddrStr() {
		return null;
	}
}
