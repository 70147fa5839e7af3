/*
 * A ListView that always measures its height with an AT_MOST spec of Integer.MAX_VALUE >> 2,
 * whatever the parent offers, so it takes the full height of all its rows.
 */
package com.ralrenia.limitimadvance;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在ScrollView里的ListView：按全部行的高度量出自己，所有行都显示出来，由外面的ScrollView滚动
 */
public class QZListView extends ListView {
	public QZListView(Context context) {
		super(context);
	}

	public QZListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QZListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The size is shifted right by two because MeasureSpec keeps the mode in the top two bits,
		// and a larger size would spill into them.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
				MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
