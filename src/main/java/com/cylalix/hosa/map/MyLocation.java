/*
 * Runs a Baidu location client and reports the first fix after each location() call. location()
 * raises the first-fix flag, builds the client if needed and starts it. The listener takes the
 * first non-null fix, stores its latitude and longitude for getLocation and passes it to the
 * LocationFinishListener. It then drops every later fix until location() is called again. stopLoc
 * unregisters, stops and discards the client, so the next call builds a new one.
 */
package com.cylalix.hosa.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;

/**
 * 获取定位信息
 * 
 */
public class MyLocation {
	private Context context;
	private MapView mMapView = null;
	private MapController mMapController;

	LocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	locationOverlay myLocationOverlay = null;
	private LocationClient mLocClient;

	private boolean isUpdateLocation = true;
	/**
	 * Set by location() and cleared by the first fix, so each location() call yields one callback.
	 */
	boolean isFirstLoc = false;
	
	private static boolean isFirst = false; // 是否首次定位

	public MyLocation(Context context) {
		this.context = context;
	}

	public void setMapView(MapView view) {
		this.mMapView = view;
		mMapController = mMapView.getController();
	}

	/**
	 * 得到LocationClient，如果为空，则new一个
	 * @return
	 */
	public LocationClient getLocationClient() {
		// Created once and reused until stopLoc: GPS off, bd09ll coordinates, and a fix every
		// 1000 ms while started.
		if (mLocClient == null) {
			mLocClient = new LocationClient(context);
			locData = new LocationData();
			mLocClient.registerLocationListener(myListener); // 注册监听函数
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(false);
			option.setCoorType("bd09ll");
			option.setScanSpan(1000); // 每1s钟定位一次
			mLocClient.setLocOption(option);
		}
		return mLocClient;
	}
	
	private double longitude, latitude;

	/**
	 * 开始定位
	 */
	public void location() {
		isFirstLoc = true;
		isUpdateLocation = true;
		isFirst = true;
		getLocationClient();//初始LocationClient
		requestLocClick();//开启执行定位
	}

	/**
	 * 注销定位地图监听
	 */
	public void unRegisterLocationListener() {
		mLocClient.unRegisterLocationListener(myListener);
	}
	
	/**
	 * 关闭定位
	 */
	public void stopLoc() {
		// Only a started client is torn down; otherwise the client and its listener stay as they
		// are.
		if (mLocClient != null && mLocClient.isStarted()) {
			unRegisterLocationListener();
			mLocClient.stop();
			mLocClient = null;
		}
	}

	/**
	 * 开始定位
	 */
	public void requestLocClick() {
		// Needs the client built by getLocationClient first; location() calls them in that order.
		mLocClient.start();
		mLocClient.requestLocation();// 开始请求本地定位
	}

	/**
	 * 修改位置图标
	 */
	public void modifyLocationOverlayIcon(Drawable marker) {
		myLocationOverlay.setMarker(marker);
		
		mMapView.refresh();
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A LocationFinishListener must be set before the first fix arrives, because it is
			// called directly here.
			if (location != null && isFirstLoc == true) {
				isFirstLoc = false;
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				mLocationFinishListener.locationFinish(location);
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * 创建弹出泡泡图
	 */
	public void createPaopao() {

	}

	/**
	 * Returns {latitude, longitude} of the last reported fix, or {0.0, 0.0} if none has arrived
	 * yet.
	 */
	public double[] getLocation() {
		double[] location = new double[2];
		location[0] = latitude;
		location[1] = longitude;

		return location;
	}

	/**
	 * 内部类
	 *
	 */
	public class locationOverlay extends MyLocationOverlay {

		public locationOverlay(MapView mapView) {
			super(mapView);
		}

		/**
		 * Each tap on the overlay is reported as handled, with no further action.
		 */
		@Override
		protected boolean dispatchTap() {
			return true;
		}

	}
	
	public interface LocationFinishListener {
		void locationFinish(BDLocation location);
	}
	
	private LocationFinishListener mLocationFinishListener;

	public void setLocationFinishListener(
			LocationFinishListener mLocationFinishListener) {
		this.mLocationFinishListener = mLocationFinishListener;
	}

}
