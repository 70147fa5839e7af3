/*
 * Robolectric tests cover the map screen that picks a position and the one that shows a received
 * position, with no database or server involved. Each reads the marker back from the MapView
 * overlays. The pick screen is driven by synthetic touch events on MapViewTest and must return the
 * marker's position, in degrees, as lat and lon. The show screen must centre on the coordinates it
 * is given and mark them.
 */
package com.ralrenia.limitimadvance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.ralrenia.limitimadvance.map.MapViewTest;

/** Location: picking a position in MapActivity and showing a received one in ShowMapActivity. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	/** The single marker the map holds. */
	static GeoPoint marker(MapView map) {
		// Fails unless there is exactly one overlay holding exactly one item. A screen that adds a
		// second marker instead of moving the first is caught this way.
		assertEquals(1, map.getOverlays().size());
		ItemizedOverlay<?> o = (ItemizedOverlay<?>) map.getOverlays().get(0);
		assertEquals(1, o.getAllItem().size());
		return ((OverlayItem) o.getAllItem().get(0)).getPoint();
	}

	@Test
	public void dragMovesMarkerAndButton2ReturnsIt() {
		MapActivity a = Robolectric.buildActivity(MapActivity.class).setup().get();
		MapViewTest map = (MapViewTest) a.findViewById(R.id.map1);
		GeoPoint start = marker(map);
		// The start values are in E6 units, so 25049611 is latitude 25.049611 and 102722722 is
		// longitude 102.722722.
		assertEquals(25049611, start.getLatitudeE6());
		assertEquals(102722722, start.getLongitudeE6());

		// drag the map up and to the left: the centre moves south-east, and on release
		// MapViewTest puts the marker there
		long t = SystemClock.uptimeMillis();
		// Down at (200,200), two moves, then up at (100,100): a 100-pixel drag on each axis over
		// 100 ms.
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 150, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_MOVE, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
		GeoPoint c = map.getMapCenter();
		assertTrue(c.getLatitudeE6() < start.getLatitudeE6());
		assertTrue(c.getLongitudeE6() > start.getLongitudeE6());
		GeoPoint m = marker(map);
		assertEquals(c.getLatitudeE6(), m.getLatitudeE6());
		assertEquals(c.getLongitudeE6(), m.getLongitudeE6());

		a.findViewById(R.id.button2).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		// The E6 integers divided by 1E6 give degrees, for example 25049611 becomes 25.049611, and
		// they are compared within 1e-9.
		assertEquals(c.getLatitudeE6() / 1E6, r.getDoubleExtra("lat", 0), 1e-9);
		assertEquals(c.getLongitudeE6() / 1E6, r.getDoubleExtra("lon", 0), 1e-9);
	}

	@Test
	public void showMapCentresOnTheGivenLocation() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowMapActivity.class);
		i.putExtra("lat", 39.915);
		i.putExtra("lon", 116.404);
		ShowMapActivity a = Robolectric.buildActivity(ShowMapActivity.class, i).setup().get();
		MapView map = (MapView) a.findViewById(R.id.map1);
		GeoPoint c = map.getMapCenter();
		// 39.915 degrees becomes 39915000 in E6. A tolerance of 1 absorbs rounding from the
		// double.
		assertEquals(39915000, c.getLatitudeE6(), 1);
		assertEquals(116404000, c.getLongitudeE6(), 1);
		GeoPoint m = marker(map);
		assertEquals(c.getLatitudeE6(), m.getLatitudeE6());
		assertEquals(c.getLongitudeE6(), m.getLongitudeE6());

		// button1 only closes the screen.
		a.findViewById(R.id.button1).performClick();
		assertTrue(a.isFinishing());
	}
}
