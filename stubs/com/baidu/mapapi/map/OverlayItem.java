package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map SDK's OverlayItem: one marked point (title and snippet are only
 * shown in Baidu's info windows, which the stand-in does not have).
 */
public class OverlayItem {
	private final GeoPoint point;

	/**
	 * Title and snippet are dropped here; Baidu's OverlayItem keeps them.
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}
}
