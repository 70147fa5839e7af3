/*
 * Lets a ListView tell a pull-to-refresh parent when a drag may begin: down only at the very top,
 * up only when the last row's bottom is inside the view. An empty list allows down but not up.
 */
package com.ralrenia.limitimadvance.tools.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 放在PullToRefreshLayout里的ListView：在第一行顶端时可下拉，在最后一行底端时可上拉
 */
public class PullableListView extends ListView implements Pullable {
	public PullableListView(Context context) {
		super(context);
	}

	public PullableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		if (getCount() == 0 || getChildCount() == 0) {
			// 没有内容时也可以下拉刷新
			return true;
		}
		// The first row must be adapter position 0 and not scrolled partly above the view's top
		// edge. A negative top blocks the pull.
		return getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= 0;
	}

	@Override
	public boolean canPullUp() {
		if (getCount() == 0 || getChildCount() == 0) {
			return false;
		}
		View last = getChildAt(getChildCount() - 1);
		// The last adapter position must be on screen and its bottom edge must fit, so a tall last
		// row still hanging below the edge blocks pull-up.
		return getLastVisiblePosition() == getCount() - 1
				&& last.getBottom() <= getMeasuredHeight();
	}
}
