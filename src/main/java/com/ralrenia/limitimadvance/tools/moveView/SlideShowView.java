/*
 * A FrameLayout that inflates layout_slideshow and cycles a ViewFlipper through image views built
 * from drawable ids, with one dot per image. setCurrentItem keeps the flipper child and the dot
 * drawables in step. slideTask advances every TIME_INTERVAL ms and reposts itself. Every post is
 * preceded by removeCallbacks, and detaching removes it, so at most one timer chain runs.
 */
package com.ralrenia.limitimadvance.tools.moveView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.ralrenia.limitimadvance.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 轮播图：依次显示给定的图片（drawable id），下面一排圆点标出当前是第几张
 */
public class SlideShowView extends FrameLayout {
	// 每张图停留的时间
	private static final int TIME_INTERVAL = 4000;

	private ViewFlipper viewFlipper;
	private LinearLayout dotLayout;
	private List<ImageView> dotViewsList = new ArrayList<ImageView>();
	/**
	 * Index of the shown image; the modulo in slideTask keeps it in range.
	 */
	private int currentItem = 0;

	private final Runnable slideTask = new Runnable() {
		@Override
		public void run() {
			// With zero or one image the task stops without reposting; setImageUris or reattaching
			// starts it again.
			if (viewFlipper.getChildCount() > 1) {
				// Example: with 3 images, item 2 wraps to (2 + 1) % 3 = 0.
				setCurrentItem((currentItem + 1) % viewFlipper.getChildCount());
				postDelayed(this, TIME_INTERVAL);
			}
		}
	};

	public SlideShowView(Context context) {
		this(context, null);
	}

	public SlideShowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlideShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.layout_slideshow, this, true);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewPager);
		dotLayout = (LinearLayout) findViewById(R.id.linearlayout);
	}

	/**
	 * 设置要轮播的图片并开始轮播
	 * @param imageUris drawable资源id，按顺序轮播
	 */
	public void setImageUris(List<Integer> imageUris) {
		removeCallbacks(slideTask);
		viewFlipper.removeAllViews();
		dotLayout.removeAllViews();
		dotViewsList.clear();
		for (Integer resId : imageUris) {
			ImageView view = new ImageView(getContext());
			view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.setImageResource(resId);
			viewFlipper.addView(view);

			ImageView dot = new ImageView(getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 4;
			params.rightMargin = 4;
			dotLayout.addView(dot, params);
			dotViewsList.add(dot);
		}
		// Starting at 0 lights the first dot; for an empty list the flipper call is skipped and
		// there are no dots.
		setCurrentItem(0);
		postDelayed(slideTask, TIME_INTERVAL);
	}

	private void setCurrentItem(int item) {
		currentItem = item;
		if (viewFlipper.getChildCount() > 0)
			viewFlipper.setDisplayedChild(item);
		for (int i = 0; i < dotViewsList.size(); i++) {
			dotViewsList.get(i).setImageResource(
					i == item ? R.drawable.main_dot_light : R.drawable.main_dot_white);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		removeCallbacks(slideTask);
		postDelayed(slideTask, TIME_INTERVAL);
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(slideTask);
		super.onDetachedFromWindow();
	}
}
