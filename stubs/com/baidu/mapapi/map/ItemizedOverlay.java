package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Baidu map SDK's ItemizedOverlay: markers drawn with one drawable on a MapView.
 * MapView's stand-in draws its items.
 */
public class ItemizedOverlay<T extends OverlayItem> extends Overlay {
	private final Drawable marker;
	private final MapView mapView;
	private final List<T> items = new ArrayList<T>();

	public ItemizedOverlay(Drawable marker, MapView mapView) {
		this.marker = marker;
		this.mapView = mapView;
	}

	public void addItem(T item) {
		items.add(item);
	}

	public List<T> getAllItem() {
		return items;
	}

	public Drawable getMarker() {
		return marker;
	}
}
