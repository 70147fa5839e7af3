package com.baidu.mapapi;

/**
 * Stand-in for the Baidu map SDK's general event listener (network / key check callbacks), the
 * type of BMapManager.init's second argument. The stand-in never calls it.
 */
public interface MKGeneralListener {
	void onGetNetworkState(int error);

	void onGetPermissionState(int error);
}
