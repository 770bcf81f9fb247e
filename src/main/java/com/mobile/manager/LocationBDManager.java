/*
 * Wraps one lazily created Baidu LocationClient shared through getInstance. Callers must call init
 * first, which stops any running client and stores the application context and the callback.
 * startLocation builds the client on first use, registers the shared listener and starts it, and
 * the listener hands each fix to the stored callback. destoryLocationManager stops the client and
 * drops it, so the next startLocation builds a new one with the current context.
 */
package com.mobile.manager;

import android.content.Context;
import android.location.LocationManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * The app's one Baidu location client: init keeps the callback, startLocation starts locating
 * (again after destoryLocationManager) and hands each fix to the callback.
 */
public class LocationBDManager {

	public interface LocationCallBack {
		void onCurrentLocation(BDLocation location);
	}

	private static LocationBDManager instance;

	private Context context;

	private LocationCallBack callBack;

	private LocationClient client;

	/**
	 * Drops the fix when init was given a null callback.
	 */
	private final BDLocationListener listener = new BDLocationListener() {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (callBack != null) {
				callBack.onCurrentLocation(location);
			}
		}
	};

	public static synchronized LocationBDManager getInstance() {
		if (instance == null) {
			instance = new LocationBDManager();
		}
		return instance;
	}

	public void init(Context context, LocationCallBack callBack) {
		// Stopping first means a second init never leaves a client running with the old context.
		destoryLocationManager();
		this.context = context.getApplicationContext();
		this.callBack = callBack;
	}

	public void startLocation() {
		if (client == null) {
			client = new LocationClient(context);
			client.registerLocationListener(listener);
		}
		client.start();
	}

	public boolean gpsEnable() {
		return providerEnabled(LocationManager.GPS_PROVIDER);
	}

	public boolean netWorkEnable() {
		return providerEnabled(LocationManager.NETWORK_PROVIDER);
	}

	private boolean providerEnabled(String provider) {
		// Needs init to have run: context is null until then, and this call would throw.
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm != null && lm.isProviderEnabled(provider);
	}

	public void destoryLocationManager() {
		if (client != null) {
			client.stop();
			client = null;
		}
	}
}
