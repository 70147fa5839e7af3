/*
 * Displays a Baidu map centred on the latitude and longitude passed in the launching intent, with
 * one marker at that point. onCreate initialises the map manager, inflates the layout, reads the
 * coordinates, wires the back button and then builds the map. mapInit converts degrees to
 * microdegrees, centres and zooms the map, and passes the map centre to updateMap, which replaces
 * every overlay with a single marker. The pause, resume and destroy callbacks forward to both the
 * MapView and the manager.
 */
package com.ralrenia.limitimadvance;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;

public class ShowMapActivity extends Activity {

	View bt1=null;
	TextView tv1=null;
	
	// 定位相关
	BMapManager mBMapMan = null;
	MapView mMapView = null;
	MapController mMapController = null;
	long uid=0;
	String username="";
	String password="";
	int type=0;
	double lat=0;
	double lon=0;
	int r=0;
	public void buttonInit(){
		bt1=findViewById(R.id.button1);
		tv1=(TextView)findViewById(R.id.textview1);
		mMapView = (MapView) findViewById(R.id.map1);

		bt1.setOnClickListener(new ButtonClick1());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The manager is created and initialised ahead of setContentView, so it exists when the
		// layout's MapView is inflated.
		mBMapMan = new BMapManager(getApplication());
		mBMapMan.init("YOUR_BAIDU_MAP_KEY", null);

		setContentView(R.layout.activity_show_map);
		
		
		// The intent must carry extras; a missing lat or lon key reads as 0.0, which updateMap
		// treats as no position yet.
		Bundle bd = this.getIntent().getExtras();
		lat=bd.getDouble("lat");
		lon=bd.getDouble("lon");
		
		buttonInit();
		mapInit();
	}

	@Override
	protected void onDestroy() {
		// After destroy the manager is set to null, so any later pause or resume skips it.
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

	// 关闭Activity的动画效果
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	public void mapInit() {

		mMapView.setBuiltInZoomControls(true);
		// 设置启用内置的缩放控件
		mMapController = mMapView.getController();
		// 得到mMapView的控制权,可以用它控制和驱动平移和缩放

		// 用给定的经纬度构造GeoPoint，单位是微度 (度 * 1E6)
		GeoPoint point = new GeoPoint((int) (lat * 1E6),(int) (lon * 1E6));
		// 设置地图中心点
		mMapController.setCenter(point);
		// 设置地图zoom级别
		mMapController.setZoom(15);
		// The centre is read back as microdegree ints, so the int overload runs, e.g. 31.5°
		// arrives as 31500000; isMove is false because the map is already centred.
		GeoPoint pt = mMapView.getMapCenter();
		updateMap(pt.getLatitudeE6(), pt.getLongitudeE6(), false);
	}

	public void showMsg(String msg) {
		Toast.makeText(ShowMapActivity.this, msg, Toast.LENGTH_SHORT).show();;
	}

	// 更新地图状态
	/**
	 * 在地图中设置标记点
	 * 
	 * @param la
	 *            纬度
	 * @param lo
	 *            经度
	 * @param isMove
	 *            是否移动中心点
	 */
	public void updateMap(double la, double lo, boolean isMove) {
		// A zero in either coordinate only shows a toast and places no marker.
		if (la == 0 || lo == 0)
			showMsg("当前位置还没获取到，请等一会儿");
		else
			updateMap((int) (la * 1E6), (int) (lo * 1E6), isMove);
	}
	public void updateMap(int la, int lo, boolean isMove) {
		if (la == 0 || lo == 0)
			showMsg("当前位置还没获取到，请等一会儿");
		else {
			// Stores the point back as degrees, e.g. 31500000 becomes 31.5.
			lat = la / 1E6;
			lon = lo / 1E6;
			GeoPoint p1 = new GeoPoint(la, lo);
			// 准备要添加的标注
			Drawable busMark = getResources().getDrawable(R.drawable.loc);
			OverlayItem item1 = new OverlayItem(p1, "item1", "item1");
			ItemizedOverlay<OverlayItem> itemOverlay = new ItemizedOverlay<OverlayItem>(
					busMark, mMapView);
			// Clearing first keeps exactly one marker on the map; refresh is needed for the new
			// overlay to be drawn.
			mMapView.getOverlays().clear();
			mMapView.getOverlays().add(itemOverlay);
			itemOverlay.addItem(item1);
			mMapView.refresh();
			if (isMove) {
				mMapController.setCenter(p1);
			}
		}
	}

	// 清除地图上标记点 重置参数
	private void clearMap() {
		lat = 0;
		lon = 0;
		mMapView.getOverlays().clear();
		mMapView.refresh();
	}

	class ButtonClick1 implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}
	}
}
