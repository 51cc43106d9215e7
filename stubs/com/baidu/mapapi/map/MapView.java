// Stand-in for the Baidu map SDK (not served here): map rendering can't be had, this only lets MyLocation compile.
package com.baidu.mapapi.map;

public class MapView {
	private final MapController controller = new MapController();

	public MapController getController() {
		return controller;
	}

	public void refresh() {
	}
}
