package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener (com.baidu.location): told of each fix.
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
