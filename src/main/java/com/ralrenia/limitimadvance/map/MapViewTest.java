/*
 * Extends the map view so that, each time a touch gesture ends, the current map centre goes to the
 * MapActivity given to init before normal map touch handling runs. Until init is called, nothing
 * is reported.
 */
package com.ralrenia.limitimadvance.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ralrenia.limitimadvance.MapActivity;

public class MapViewTest extends MapView {

	MapActivity map = null;

	public MapViewTest(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MapViewTest(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapViewTest(Context context) {
		super(context);
	}

	public void init(MapActivity map) {
		this.map = map;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(map!=null){
			if(ev.getAction()==MotionEvent.ACTION_UP){
		        GeoPoint p=this.getMapCenter();
		        // GeoPoint gives coordinates in E6 form (degrees times one million), so 39.9
		        // degrees arrives as 39900000.
		        map.updateMap(p.getLatitudeE6(), p.getLongitudeE6(), false);
			}
		}
		
		// Passing every event on keeps the map's own panning and zooming working.
		return super.onTouchEvent(ev);
	}

}
