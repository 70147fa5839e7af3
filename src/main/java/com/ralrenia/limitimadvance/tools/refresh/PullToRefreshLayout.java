/*
 * Lays out a header, the single content child and a footer in a column shifted by pullDownY +
 * pullUpY. dispatchTouchEvent turns finger travel into the two pull distances and moves between
 * INIT and the release states against thresholds. On release it enters REFRESHING or LOADING and
 * calls the listener. The caller ends that with refreshFinish or loadmoreFinish, which shows the
 * result; hide then clears both distances and returns to INIT. Each change in distance ends in
 * requestLayout, and onLayout reads the distances to place the three views.
 */
package com.ralrenia.limitimadvance.tools.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrenia.limitimadvance.R;

/**
 * 下拉刷新、上拉加载更多的布局：
 * 布局中唯一的子View是内容（实现Pullable），头部refresh_head和底部load_more由本控件自己加载。
 * 内容在顶端时向下拉，超过头部高度松开即刷新（onRefresh）；在底端时向上拉，超过底部高度松开即加载（onLoadMore）。
 * 调用者做完后用refreshFinish/loadmoreFinish告知结果（SUCCEED或FAIL），结果显示一会儿后收回。
 */
public class PullToRefreshLayout extends RelativeLayout {
	// 状态
	public static final int INIT = 0;
	public static final int RELEASE_TO_REFRESH = 1;
	public static final int REFRESHING = 2;
	public static final int RELEASE_TO_LOAD = 3;
	public static final int LOADING = 4;
	public static final int DONE = 5;
	// 结果
	public static final int SUCCEED = 0;
	public static final int FAIL = 1;
	// 结果显示的时间
	private static final int SHOW_RESULT_MS = 1000;
	// 手指移动距离与控件移动距离之比
	private static final float RATIO = 2f;

	/**
	 * Shared by touch handling and the finish calls; REFRESHING, LOADING and DONE freeze pulling
	 * until hide sets INIT.
	 */
	private int state = INIT;
	private OnRefreshListener mListener;

	/**
	 * Y of the previous event; each move measures dy from it, so the pull grows step by step.
	 */
	private float lastY;
	// 下拉的距离（>=0）与上拉的距离（<=0）
	private float pullDownY = 0;
	private float pullUpY = 0;
	/**
	 * Thresholds start at 60 dp from initView and are replaced in onLayout by the measured header
	 * and footer heights whenever those are positive.
	 */
	private float refreshDist = 0;
	private float loadmoreDist = 0;

	private View refreshView;
	private View pullView;
	private View refreshingView;
	private View refreshStateImageView;
	private TextView refreshStateTextView;

	private View loadmoreView;
	private View pullUpView;
	private View loadingView;
	private View loadStateImageView;
	private TextView loadStateTextView;

	private View pullableView;

	private Animation rotateAnimation;
	private Animation refreshingAnimation;

	public PullToRefreshLayout(Context context) {
		super(context);
		initView(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.reverse_anim);
		refreshingAnimation = AnimationUtils.loadAnimation(context, R.anim.rotating);
		float density = context.getResources().getDisplayMetrics().density;
		refreshDist = 60 * density;
		loadmoreDist = 60 * density;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 布局里写的子View就是内容
		pullableView = getChildAt(0);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		refreshView = inflater.inflate(R.layout.refresh_head, this, false);
		loadmoreView = inflater.inflate(R.layout.load_more, this, false);
		addView(refreshView, 0);
		addView(loadmoreView);

		pullView = refreshView.findViewById(R.id.pull_icon);
		refreshingView = refreshView.findViewById(R.id.refreshing_icon);
		refreshStateImageView = refreshView.findViewById(R.id.state_iv);
		refreshStateTextView = (TextView) refreshView.findViewById(R.id.state_tv);

		pullUpView = loadmoreView.findViewById(R.id.pullup_icon);
		loadingView = loadmoreView.findViewById(R.id.loading_icon);
		loadStateImageView = loadmoreView.findViewById(R.id.loadstate_iv);
		loadStateTextView = (TextView) loadmoreView.findViewById(R.id.loadstate_tv);
		changeState(INIT);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/**
	 * 刷新完毕，显示结果后收回头部
	 * @param refreshResult SUCCEED或FAIL
	 */
	public void refreshFinish(int refreshResult) {
		refreshingView.clearAnimation();
		refreshingView.setVisibility(View.GONE);
		refreshStateImageView.setVisibility(View.VISIBLE);
		if (refreshResult == SUCCEED) {
			refreshStateTextView.setText(R.string.refresh_succeed);
			((ImageView) refreshStateImageView).setImageResource(R.drawable.refresh_succeed);
		} else {
			refreshStateTextView.setText(R.string.refresh_fail);
			((ImageView) refreshStateImageView).setImageResource(R.drawable.refresh_failed);
		}
		// A positive pullDownY means the header is on screen, so the result stays visible for
		// SHOW_RESULT_MS before collapsing; otherwise it resets at once.
		if (pullDownY > 0) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					changeState(DONE);
					hide();
				}
			}, SHOW_RESULT_MS);
		} else {
			changeState(DONE);
			hide();
		}
	}

	/**
	 * 加载完毕，显示结果后收回底部
	 * @param refreshResult SUCCEED或FAIL
	 */
	public void loadmoreFinish(int refreshResult) {
		loadingView.clearAnimation();
		loadingView.setVisibility(View.GONE);
		loadStateImageView.setVisibility(View.VISIBLE);
		if (refreshResult == SUCCEED) {
			loadStateTextView.setText(R.string.load_succeed);
			((ImageView) loadStateImageView).setImageResource(R.drawable.load_succeed);
		} else {
			loadStateTextView.setText(R.string.load_fail);
			((ImageView) loadStateImageView).setImageResource(R.drawable.load_failed);
		}
		// Same as refreshFinish, keyed on a negative pullUpY.
		if (pullUpY < 0) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					changeState(DONE);
					hide();
				}
			}, SHOW_RESULT_MS);
		} else {
			changeState(DONE);
			hide();
		}
	}

	// 收回头部和底部
	private void hide() {
		// With both distances at 0, onLayout puts the header just above the top and the footer
		// just below the content, out of view.
		pullDownY = 0;
		pullUpY = 0;
		changeState(INIT);
		requestLayout();
	}

	/**
	 * Only INIT resets every view; the other states touch just the views of their own side, so
	 * they rely on INIT having run first.
	 */
	private void changeState(int to) {
		state = to;
		switch (state) {
		case INIT:
			refreshStateImageView.setVisibility(View.GONE);
			refreshStateTextView.setText(R.string.pull_to_refresh);
			pullView.clearAnimation();
			pullView.setVisibility(View.VISIBLE);
			refreshingView.setVisibility(View.GONE);
			loadStateImageView.setVisibility(View.GONE);
			loadStateTextView.setText(R.string.pullup_to_load);
			pullUpView.clearAnimation();
			pullUpView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			break;
		case RELEASE_TO_REFRESH:
			refreshStateTextView.setText(R.string.release_to_refresh);
			pullView.startAnimation(rotateAnimation);
			break;
		case REFRESHING:
			pullView.clearAnimation();
			pullView.setVisibility(View.GONE);
			refreshingView.setVisibility(View.VISIBLE);
			refreshingView.startAnimation(refreshingAnimation);
			refreshStateTextView.setText(R.string.refreshing);
			break;
		case RELEASE_TO_LOAD:
			loadStateTextView.setText(R.string.release_to_load);
			pullUpView.startAnimation(rotateAnimation);
			break;
		case LOADING:
			pullUpView.clearAnimation();
			pullUpView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			loadingView.startAnimation(refreshingAnimation);
			loadStateTextView.setText(R.string.loading);
			break;
		default:
			break;
		}
	}

	private boolean canPullDown() {
		// Content that does not implement Pullable can never be pulled.
		return pullableView instanceof Pullable && ((Pullable) pullableView).canPullDown();
	}

	private boolean canPullUp() {
		return pullableView instanceof Pullable && ((Pullable) pullableView).canPullUp();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Dividing by RATIO moves the column half the finger distance. Example: a 40 px move
			// gives dy 20.
			float dy = (ev.getY() - lastY) / RATIO;
			lastY = ev.getY();
			if (state == REFRESHING || state == LOADING || state == DONE) {
				break;
			}
			// Once a pull down has started it continues even when dy turns negative, until the
			// distance reaches zero. A new pull down starts only when no pull up is in progress.
			if (pullDownY > 0 || (pullUpY == 0 && dy > 0 && canPullDown())) {
				// 下拉
				pullDownY = Math.max(0, Math.min(pullDownY + dy, getMeasuredHeight()));
				if (pullDownY >= refreshDist && state == INIT) {
					changeState(RELEASE_TO_REFRESH);
				} else if (pullDownY < refreshDist && state == RELEASE_TO_REFRESH) {
					changeState(INIT);
				}
				requestLayout();
				// 拉动时不让内容响应点击
				ev.setAction(MotionEvent.ACTION_CANCEL);
			} else if (pullUpY < 0 || (dy < 0 && canPullUp())) {
				// 上拉
				pullUpY = Math.min(0, Math.max(pullUpY + dy, -getMeasuredHeight()));
				// Thresholds compare the magnitude of pullUpY, which is clamped to between minus
				// this layout's height and 0.
				if (-pullUpY >= loadmoreDist && state == INIT) {
					changeState(RELEASE_TO_LOAD);
				} else if (-pullUpY < loadmoreDist && state == RELEASE_TO_LOAD) {
					changeState(INIT);
				}
				requestLayout();
				ev.setAction(MotionEvent.ACTION_CANCEL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release past a threshold parks the column at exactly the threshold distance while
			// work runs. A release in INIT collapses. In REFRESHING or LOADING everything stays
			// until the matching finish call.
			if (state == RELEASE_TO_REFRESH) {
				changeState(REFRESHING);
				pullDownY = refreshDist;
				requestLayout();
				if (mListener != null)
					mListener.onRefresh(this);
			} else if (state == RELEASE_TO_LOAD) {
				changeState(LOADING);
				pullUpY = -loadmoreDist;
				requestLayout();
				if (mListener != null)
					mListener.onLoadMore(this);
			} else if (state == INIT) {
				hide();
			}
			break;
		default:
			break;
		}
		// super always gets the event, rewritten or not. Returning true keeps this layout
		// receiving the rest of the gesture even if no child consumed the down.
		super.dispatchTouchEvent(ev);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Before onFinishInflate there is no content child, so the RelativeLayout layout is used.
		if (pullableView == null) {
			super.onLayout(changed, l, t, r, b);
			return;
		}
		// Example: pullDownY 60 with a 60 px header puts the header at 0..60 and the content from
		// 60 down; at offset 0 the header sits just above the top edge.
		int offset = (int) (pullDownY + pullUpY);
		int w = r - l;
		int headH = refreshView.getMeasuredHeight();
		// Thresholds follow the real header and footer heights once measured, so a release point
		// matches full exposure.
		if (headH > 0)
			refreshDist = headH;
		if (loadmoreView.getMeasuredHeight() > 0)
			loadmoreDist = loadmoreView.getMeasuredHeight();
		int contentH = pullableView.getMeasuredHeight();
		refreshView.layout(0, offset - headH, w, offset);
		pullableView.layout(0, offset, w, offset + contentH);
		loadmoreView.layout(0, offset + contentH, w, offset + contentH
				+ loadmoreView.getMeasuredHeight());
	}

	/**
	 * 刷新与加载更多的监听
	 */
	public interface OnRefreshListener {
		/** 下拉刷新 */
		void onRefresh(PullToRefreshLayout pullToRefreshLayout);

		/** 上拉加载更多 */
		void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
	}
}
