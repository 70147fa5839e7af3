/*
 * Lets the user pick a position on a Baidu map and returns it to the caller. onCreate initializes
 * the map manager before inflating the layout, then buttonInit wires the map view and buttons, and
 * mapInit centers on a fixed point and places a marker there. updateMap keeps a single marker
 * overlay and records its position in lat and lon, which the select button returns as a RESULT_OK
 * result. The pause, resume and destroy callbacks pass through to the map view and the manager.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ralrenia.limitimadvance.map.MapViewTest;

public class MapActivity extends Activity {
	// --------------------------------------------------------------control
	View bt1 = null;
	Button bt2 = null;
	TextView tv1 = null;
	BMapManager mBMapMan = null;
	MapViewTest mMapView = null;
	MapController mMapController = null;
	
	/**
	 * Position of the current marker in degrees; 0 means no position has been set.
	 */
	double lat = 0;
	double lon = 0;
	int r = 0;

	public void buttonInit() {
		bt1 = findViewById(R.id.button1);
		bt2 = (Button) findViewById(R.id.button2);
		tv1 = (TextView) findViewById(R.id.textview1);
		mMapView = (MapViewTest) findViewById(R.id.map1);
		mMapView.init(this);
		bt1.setOnClickListener(new ButtonClick1());
		bt2.setOnClickListener(new ButtonClick2());
	}

	// --------------------------------------------------------------init
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mBMapMan = new BMapManager(getApplication());
		this.mBMapMan.init("YOUR_BAIDU_MAP_KEY", null);
		setContentView(R.layout.activity_map);
		// ------控件事件初始化
		buttonInit();
		// ------地图初始化
		mapInit();
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before the manager, and the manager field is nulled so the
		// null checks in onPause and onResume skip it.
		mMapView.destroy();
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		if (mBMapMan != null) {
			mBMapMan.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		if (mBMapMan != null) {
			mBMapMan.start();
		}
		super.onResume();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	// --------------------------------------------------------------------function
	public void mapInit() {
		mMapView.setBuiltInZoomControls(true);
		mMapController = mMapView.getController();
		// GeoPoint takes microdegrees: 25049611 is 25.049611° latitude and 102722722 is
		// 102.722722° longitude.
		GeoPoint point = new GeoPoint(25049611, 102722722);
		mMapController.setCenter(point);
		mMapController.setZoom(15);
		// The center is read back from the map and marked with moveToCenter false, because the map
		// is already centered there.
		GeoPoint pt = mMapView.getMapCenter();
		updateMap(pt.getLatitudeE6(), pt.getLongitudeE6(), false);
	}

	public void showMsg(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Scales degrees by 1e6 and truncates to int, for example 25.0496115 becomes 25049611; a
	 * coordinate that is exactly 0 is treated as "no position yet" and only shows a toast.
	 */
	public void updateMap(double lt, double ln, boolean moveToCenter) {
		if (lt == 0 || ln == 0) {
			showMsg("当前位置还没获取到，请等一会儿");
		} else {
			updateMap((int) (lt * 1000000), (int) (ln * 1000000), moveToCenter);
		}
	}

	public void updateMap(int lat, int lon, boolean moveToCenter) {
		if (lat == 0 || lon == 0) {
			showMsg("当前位置还没获取到，请等一会儿");
		} else {
			// Stores degrees again, for example 25049611 / 1E6 = 25.049611, which are the values
			// ButtonClick2 returns.
			this.lat = (double) lat / 1E6;
			this.lon = (double) lon / 1E6;
			GeoPoint p1 = new GeoPoint(lat, lon);
			Drawable mark = getResources().getDrawable(R.drawable.loc);
			OverlayItem item1 = new OverlayItem(p1, "item1", "item1");
			ItemizedOverlay<OverlayItem> itemOverlay = new ItemizedOverlay<OverlayItem>(
					mark, mMapView);
			// Clearing all overlays first means only the newest marker stays on the map.
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(itemOverlay);
			itemOverlay.addItem(item1);
			// refresh redraws the map so the new overlay appears.
			mMapView.refresh();
			if (moveToCenter) {
				mMapController.setCenter(p1);
			}
		}
	}

	private void clearMap() {
		// Resetting to 0 puts the activity back in the "no position" state that updateMap also
		// uses.
		this.lat = 0;
		this.lon = 0;
		mMapView.getOverlays().clear();
		mMapView.refresh();
	}

	/**
	 * 关闭界面
	 * 
	 */
	class ButtonClick1 implements OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	
	/**
	 * 选择位置
	 * 
	 */
	class ButtonClick2 implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Returned as double extras; they are 0.0 if no marker has been placed.
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
}
