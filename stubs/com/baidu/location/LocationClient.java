// Stand-in for the Baidu location SDK (not served here): hands the last known fix from Android's LocationManager to its
// listeners, or else asks it for one and hands on the first fix that arrives.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile boolean started;
	private LocationListener pendingRequest;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		started = true;
	}

	public void stop() {
		started = false;
		if (pendingRequest != null) {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			manager.removeUpdates(pendingRequest);
			pendingRequest = null;
		}
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * While started, posts the last known fix (GPS first, then network) to every registered
	 * listener on the main thread. Without one, asks an enabled provider (network, else GPS) for
	 * a fix and hands the first that arrives on the same way.
	 */
	public void requestLocation() {
		if (!started) {
			return;
		}
		Location fix = lastKnownLocation(LocationManager.GPS_PROVIDER);
		if (fix == null) {
			fix = lastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (fix == null) {
			requestUpdate();
			return;
		}
		deliver(fix);
	}

	private void deliver(Location fix) {
		final BDLocation location = new BDLocation(fix);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	private void requestUpdate() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null || pendingRequest != null) {
			return;
		}
		String provider = LocationManager.NETWORK_PROVIDER;
		if (!manager.isProviderEnabled(provider)) {
			provider = LocationManager.GPS_PROVIDER;
			if (!manager.isProviderEnabled(provider)) {
				return;
			}
		}
		LocationListener request = new LocationListener() {
			@Override
			public void onLocationChanged(Location fix) {
				pendingRequest = null;
				deliver(fix);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		try {
			manager.requestSingleUpdate(provider, request, Looper.getMainLooper());
			pendingRequest = request;
		} catch (SecurityException e) {
		} catch (IllegalArgumentException e) {
		}
	}

	private Location lastKnownLocation(String provider) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		try {
			return manager.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
