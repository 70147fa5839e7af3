/*
 * Adds a pull-down header to a ListView and drives it from a four-value state field. The header is
 * hidden by a negative top padding equal to its measured height. Pulling down while row 0 is
 * visible reveals it in proportion to finger travel, and releasing past the full height calls the
 * listener. The header then stays open until onRefreshComplete sets DONE. changeHeaderViewByState
 * is the one place that turns the state into arrow, progress, text and padding. With no listener
 * set, every touch goes straight to the ListView.
 */
package com.ralrenia.limitimadvance;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉加载的ListView：在第一行时下拉，松开后回调OnRefreshListener，
 * 加载完成后调用onRefreshComplete()收起刷新头
 */
public class MyListView extends ListView {

	private final static int RELEASE_TO_REFRESH = 0;// 松开刷新
	private final static int PULL_TO_REFRESH = 1;// 下拉刷新
	private final static int REFRESHING = 2;// 正在刷新
	private final static int DONE = 3;// 完成

	// 实际的padding距离与手指移动距离的比例
	private final static int RATIO = 3;

	private LinearLayout headView;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;

	/**
	 * The header's natural height, set once in init; it is both the hiding padding and the pull
	 * distance (after dividing by RATIO) that means RELEASE_TO_REFRESH.
	 */
	private int headContentHeight;
	private int startY;
	private boolean isRecored;// 是否记录了下拉的起点
	private int state = DONE;

	private OnRefreshListener refreshListener;

	public interface OnRefreshListener {
		public void onRefresh();
	}

	public MyListView(Context context) {
		super(context);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MyListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.lv_header, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.lvHeaderArrowIv);
		progressBar = (ProgressBar) headView.findViewById(R.id.lvHeaderProgressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.lvHeaderTipsTv);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.lvHeaderLastUpdatedTv);

		// UNSPECIFIED specs give the header's natural height before it is attached, so it can be
		// hidden by a negative top padding of exactly that amount.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView);
		changeHeaderViewByState();
	}

	public void setonRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 加载完成，收起刷新头
	 */
	public void onRefreshComplete() {
		// Only the state is reset here; the DONE branch of changeHeaderViewByState restores the
		// negative padding that hides the header.
		state = DONE;
		lastUpdatedTextView.setText("最近更新:"
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		changeHeaderViewByState();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshListener != null) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (getFirstVisiblePosition() == 0 && !isRecored) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				// A pull can also begin mid-gesture: if the list reaches row 0 during a move, the
				// current point becomes the start.
				if (!isRecored && getFirstVisiblePosition() == 0) {
					isRecored = true;
					startY = tempY;
				}
				if (isRecored && state != REFRESHING) {
					// Example: with a 60 px header, a 150 px move gives dy 50 (PULL_TO_REFRESH,
					// padding -10), and a 180 px move gives dy 60 (RELEASE_TO_REFRESH, padding 0).
					int dy = (tempY - startY) / RATIO;
					if (dy >= headContentHeight) {
						state = RELEASE_TO_REFRESH;
					} else if (dy > 0) {
						state = PULL_TO_REFRESH;
					} else {
						state = DONE;
					}
					changeHeaderViewByState();
					// Returning true skips super.onTouchEvent, so the list does not scroll while
					// the header is out; when dy <= 0 the event falls through and the list scrolls
					// as usual.
					if (dy > 0) {
						headView.setPadding(0, dy - headContentHeight, 0, 0);
						// 下拉时不让列表自己滚动
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Releasing short of the threshold closes the header. Releasing past it keeps the
				// header fully open until onRefreshComplete.
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				} else if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					refreshListener.onRefresh();
				}
				// Cleared on every up or cancel, so the next gesture records a fresh start point.
				isRecored = false;
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	// 根据状态改变刷新头
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(180);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText("松开加载");
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText("下拉加载更多消息");
			break;
		case REFRESHING:
			// Padding 0 shows the header at exactly its full height, however far it was pulled.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextview.setText("正在加载...");
			break;
		case DONE:
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.setVisibility(View.VISIBLE);
			arrowImageView.setRotation(0);
			progressBar.setVisibility(View.GONE);
			tipsTextview.setText("下拉加载更多消息");
			break;
		}
	}
}
