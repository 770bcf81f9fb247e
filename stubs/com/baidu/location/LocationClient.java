package com.baidu.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), a device service:
 * while started it hands its listeners each fix of Android's own LocationManager (GPS and
 * network providers) as a BDLocation.
 */
public class LocationClient {

	private final LocationManager locationManager;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private boolean started;

	private final LocationListener androidListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			BDLocation bdLocation = new BDLocation(location);
			for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
				listener.onReceiveLocation(bdLocation);
			}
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

	public LocationClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				// The stub fixes updates at every 1000 ms on the main thread, whereas the Baidu
				// SDK takes its scan interval from a LocationClientOption passed to setLocOption,
				// which this stub does not have.
				locationManager.requestLocationUpdates(provider, 1000, 0, androidListener, Looper.getMainLooper());
			}
		}
	}

	public void stop() {
		started = false;
		locationManager.removeUpdates(androidListener);
	}

	public boolean isStarted() {
		return started;
	}
}
