/*
 * An ImageView subclass that adds no behaviour of its own; each of its three constructors passes
 * its arguments straight to the matching ImageView constructor.
 */
package com.ralrenia.limitimadvance;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 显示大图的ImageView
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
