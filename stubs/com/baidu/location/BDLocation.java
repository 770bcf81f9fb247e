package com.baidu.location;

import android.location.Location;

/**
 * Stand-in for the Baidu location SDK's BDLocation (com.baidu.location): one position fix,
 * here made from the fix that Android's own LocationManager gives.
 */
public class BDLocation {

	private final double latitude;
	private final double longitude;
	private final String addrStr;

	public BDLocation(Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		// Android's fix carries no address; callers then look the address up themselves.
		addrStr = null;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
