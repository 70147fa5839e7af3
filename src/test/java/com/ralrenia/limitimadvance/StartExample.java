/*
 * Opens LoginActivity with Robolectric's native graphics and draws its window into a bitmap saved
 * as a PNG. It prints each visible, non-empty text found by walking the view tree, then asserts
 * that the login button is shown.
 */
package com.ralrenia.limitimadvance;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: does the host's part only. The stand-in server runs (StandInTestBase), SakConfig points
 * at it, the manifest's LAUNCHER activity opens, a screenshot goes to target/start.png and the texts
 * on screen are printed. Run with: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends StandInTestBase {

	@Test
	public void start() throws Exception {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		idle();
		View decor = login.getWindow().getDecorView();
		// If the window has no size yet, 480x800 is used, and the decor view is measured and laid
		// out exactly at that size so draw has bounds to paint into.
		int w = decor.getWidth() > 0 ? decor.getWidth() : 480, h = decor.getHeight() > 0 ? decor.getHeight() : 800;
		if (decor.getWidth() == 0) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// try-with-resources closes the stream even if compress throws. FileOutputStream fails if
		// the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<String>();
		collect(decor, texts);
		System.out.println("Screenshot: " + png.getAbsolutePath());
		System.out.println("On screen (" + login.getClass().getSimpleName() + "): " + texts);
		assertTrue(login.findViewById(R.id.button1).isShown());
	}

	/**
	 * Walks the tree depth-first in child order. A TextView is added only if it is shown and its
	 * text is non-empty; a ViewGroup's children are always visited.
	 */
	private static void collect(View v, List<String> texts) {
		if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
