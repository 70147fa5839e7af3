package com.ralrenia.limitimadvance;

import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZzMainShot extends StandInTestBase {
	@Test
	public void shot() throws Exception {
		MainActivity m = MainTest.main("alice", "alice123", 4);
		shot(m, "/tmp/main-s.png");
		m.findViewById(R.id.button1).performClick();
		shot(m, "/tmp/main-u.png");
		m.findViewById(R.id.button2).performClick();
		shot(m, "/tmp/main-f.png");
		shot(LoginTest.open(false), "/tmp/login.png");
	}
	void shot(Activity a, String f) throws Exception {
		idle();
		View d = a.getWindow().getDecorView();
		d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		d.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
	}
}
