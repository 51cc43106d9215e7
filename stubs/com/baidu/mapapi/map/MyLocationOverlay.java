// Stand-in for the Baidu map SDK (not served here): map rendering can't be had, this only lets MyLocation compile.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

public class MyLocationOverlay {
	public MyLocationOverlay(MapView mapView) {
	}

	public void setMarker(Drawable marker) {
	}

	protected boolean dispatchTap() {
		return false;
	}
}
