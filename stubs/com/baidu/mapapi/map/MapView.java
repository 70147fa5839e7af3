/*
 * Keeps the centre, zoom and overlays in fields that MapController and touch drags change, and
 * paints only a flat colour plus each ItemizedOverlay marker, whereas Baidu's MapView renders map
 * tiles.
 */
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

/**
 * Stand-in for the Baidu map SDK's MapView (its renderer and tiles can't be had). A plain View
 * that holds the centre, zoom and overlays the project's code gives it, pans the centre when it is
 * dragged, and draws a plain background with each overlay item's marker.
 */
public class MapView extends View {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private int centerLatE6 = 0;
	private int centerLonE6 = 0;
	private float zoom = 12;
	private float lastX, lastY;

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBuiltInZoomControls(boolean on) {
		// 替身没有缩放按钮
	}

	public MapController getController() {
		return controller;
	}

	public GeoPoint getMapCenter() {
		return new GeoPoint(centerLatE6, centerLonE6);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	/**
	 * Empty here; in Baidu's SDK, onPause and onResume pause and resume the map's rendering.
	 */
	public void onPause() {
	}

	public void onResume() {
	}

	public void destroy() {
		overlays.clear();
	}

	void setCenter(GeoPoint p) {
		centerLatE6 = p.getLatitudeE6();
		centerLonE6 = p.getLongitudeE6();
		invalidate();
	}

	float setZoom(float z) {
		zoom = Math.max(3, Math.min(19, z));
		invalidate();
		return zoom;
	}

	/** 每像素的微度数：256 像素一块瓦片，第 zoom 级全图 2^zoom 块 */
	private double e6PerPixel() {
		return 360e6 / (256 * Math.pow(2, zoom));
	}

	/** 拖动地图：中心点向手指移动的反方向移动（抬起时不再移动，子类在抬起时读中心点） */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			double scale = e6PerPixel();
			centerLonE6 -= (int) Math.round((ev.getX() - lastX) * scale);
			centerLatE6 += (int) Math.round((ev.getY() - lastY) * scale);
			lastX = ev.getX();
			lastY = ev.getY();
			invalidate();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xE4, 0xD8));
		double scale = e6PerPixel();
		for (Overlay o : overlays) {
			if (!(o instanceof ItemizedOverlay))
				continue;
			ItemizedOverlay<?> io = (ItemizedOverlay<?>) o;
			Drawable d = io.getMarker();
			if (d == null)
				continue;
			for (OverlayItem item : io.getAllItem()) {
				int x = getWidth() / 2 + (int) ((item.getPoint().getLongitudeE6() - centerLonE6) / scale);
				int y = getHeight() / 2 - (int) ((item.getPoint().getLatitudeE6() - centerLatE6) / scale);
				int w = Math.max(1, d.getIntrinsicWidth());
				int h = Math.max(1, d.getIntrinsicHeight());
				d.setBounds(x - w / 2, y - h, x + w / 2, y);
				d.draw(canvas);
			}
		}
	}
}
