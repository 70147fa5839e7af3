package com.ralrenia.limitimadvance.tools.refresh;

/**
 * PullToRefreshLayout里的内容View实现它，告诉布局现在能否下拉或上拉
 */
public interface Pullable {
	/** 内容已在顶端，可以下拉刷新 */
	boolean canPullDown();

	/** 内容已到底端，可以上拉加载更多 */
	boolean canPullUp();
}
