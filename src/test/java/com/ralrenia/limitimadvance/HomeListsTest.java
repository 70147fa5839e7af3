/*
 * Checks the job list screens: each opens with a logged-in user, waits for a fixed row count, then
 * reads row views, pulls to load or refresh through PullToRefreshLayout, or lets the main looper's
 * clock run. later advances that clock so delayed work, such as the pull-state reset and the
 * slide-show flip, runs without real waiting. The local text helper takes a row view rather than a
 * screen, and reads an invisible view as empty text.
 */
package com.ralrenia.limitimadvance;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralrenia.limitimadvance.tools.refresh.PullToRefreshLayout;
import com.ralrenia.util.SakConfig;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The job lists, the slide-show screen and the list widgets, through the real screens. */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest extends StandInTestBase {

	/**
	 * Invisible text views read as an empty string, so a hidden label compares equal to an empty
	 * one; row 0's four labels join as 五险一金|双休|提成| because the fourth gives an empty string.
	 */
	static String text(View v, int id) {
		TextView t = (TextView) v.findViewById(id);
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
	}

	@Test
	public void newJobsShowTheCitysRowsAndARowOpensTheJobPage() throws Exception {
		LoginBean lb = login("alice", "alice123", "2");
		HomeNewActivity a = open(HomeNewActivity.class, lb);
		final ListView l = (ListView) a.findViewById(R.id.content_view);
		// Seven rows must arrive before any row is read.
		waitUntil(() -> count(l) == 7, 10000);

		// 第一行：春城贸易的销售代表，信使职位，三个标签
		View r0 = row(l, 0);
		assertEquals("销售代表", text(r0, R.id.textView22));
		assertEquals("春城贸易", text(r0, R.id.textViewCom));
		assertEquals("4000", text(r0, R.id.textViewMoney));
		assertEquals("五华区", text(r0, R.id.textViewArea));
		assertEquals("五险一金|双休|提成|", text(r0, R.id.textViewLabel1) + "|" + text(r0, R.id.textViewLabel2)
				+ "|" + text(r0, R.id.textViewLabel3) + "|" + text(r0, R.id.textViewLabel4));
		assertEquals(View.VISIBLE, r0.findViewById(R.id.mps).getVisibility());
		assertEquals(View.VISIBLE, r0.findViewById(R.id.imageViewFace).getVisibility());
		// 第三行没有图片：显示公司名的第一个字，不是信使职位
		View r2 = row(l, 2);
		assertEquals("滇", text(r2, R.id.imageViewFaceText));
		assertEquals(View.GONE, r2.findViewById(R.id.imageViewFace).getVisibility());
		assertEquals(View.GONE, r2.findViewById(R.id.mps).getVisibility());

		// qz_Item_top is the click target that opens the job page; the intent is only recorded,
		// not launched.
		r0.findViewById(R.id.qz_Item_top).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(SakConfig.QZ_URL + "?jid=1&isA=1", web.getStringExtra("url"));
		assertEquals(lb.getUid(), web.getLongExtra("uid", 0));
		assertEquals("alice", web.getStringExtra("username"));
	}

	@Test
	public void searchPullsUpForTheNextEightAndDownToRefresh() throws Exception {
		LoginBean lb = login("bob", "bob123", "2");
		HomeSearchActivity a = open(HomeSearchActivity.class, new Intent().putExtra("login", lb)
				.putExtra("zid", "").putExtra("area", "").putExtra("keyword", ""));
		final ListView l = (ListView) a.findViewById(R.id.content_view);
		PullToRefreshLayout p = (PullToRefreshLayout) a.findViewById(R.id.refresh_view);
		TextView loadState = (TextView) p.findViewById(R.id.loadstate_tv);
		waitUntil(() -> count(l) == 8, 10000);

		// Selecting the last of the 8 rows puts the list at its bottom, where a drag of -600
		// (upwards) starts a pull-up load instead of a refresh.
		l.setSelection(7);
		idle();
		drag(p, -600);
		// The loading text is set at once by the drag, before any reply arrives.
		assertEquals("正在加载...", loadState.getText().toString());
		// 12 rows means the second page added only 4, not a full 8.
		waitUntil(() -> count(l) == 12, 10000);
		// 1秒后告知加载完毕，结果显示一会儿后底部收回
		later(2500);
		assertEquals("上拉加载更多", loadState.getText().toString());

		// Back at the top, a downward drag of 600 refreshes, replacing the 12 rows with a first
		// page of 8.
		l.setSelection(0);
		idle();
		drag(p, 600);
		assertEquals("正在刷新...", ((TextView) p.findViewById(R.id.state_tv)).getText().toString());
		waitUntil(() -> count(l) == 8, 10000);
		later(2500);
		assertEquals("下拉刷新", ((TextView) p.findViewById(R.id.state_tv)).getText().toString());
	}

	@Test
	public void searchFiltersByTypeCityAndKeyword() throws Exception {
		LoginBean lb = login("bob", "bob123", "2");
		HomeSearchActivity a = open(HomeSearchActivity.class, new Intent().putExtra("login", lb)
				.putExtra("zid", "2").putExtra("area", "2").putExtra("keyword", "工程师"));
		final ListView l = (ListView) a.findViewById(R.id.content_view);
		waitUntil(() -> count(l) == 3, 10000);
		assertEquals("前端开发工程师", text(row(l, 0), R.id.textView22));
	}

	@Test
	public void recommendedAndMessengerListsShowTheirJobs() throws Exception {
		LoginBean lb = login("carol", "carol123", "4");
		HomeGoodActivity g = open(HomeGoodActivity.class, lb);
		final ListView gl = (ListView) g.findViewById(R.id.content_view);
		// Five recommended jobs and two messenger jobs are expected for this user; messenger row 1
		// shows the mps mark.
		waitUntil(() -> count(gl) == 5, 10000);

		HomeXSActivity x = open(HomeXSActivity.class, lb);
		final ListView xl = (ListView) x.findViewById(R.id.content_view);
		waitUntil(() -> count(xl) == 2, 10000);
		assertEquals("旅游顾问", text(row(xl, 0), R.id.textView22));
		assertEquals(View.VISIBLE, row(xl, 1).findViewById(R.id.mps).getVisibility());
		// button1 on the messenger list closes the screen.
		x.findViewById(R.id.button1).performClick();
		assertTrue(x.isFinishing());
	}

	@Test
	public void aRefreshThatFindsNoJobsEmptiesEachList() throws Exception {
		LoginBean lb = login("carol", "carol123", "2");
		HomeGoodActivity g = open(HomeGoodActivity.class, lb);
		HomeNewActivity n = open(HomeNewActivity.class, lb);
		HomeXSActivity x = open(HomeXSActivity.class, lb);
		HomeSearchActivity s = open(HomeSearchActivity.class, new Intent().putExtra("login", lb)
				.putExtra("zid", "").putExtra("area", "").putExtra("keyword", ""));
		// All four list screens are loaded first, so each holds old rows that the empty refresh
		// must then clear.
		Activity[] lists = { g, n, x, s };
		for (Activity a : lists) {
			final ListView l = (ListView) a.findViewById(R.id.content_view);
			waitUntil(() -> count(l) > 0, 10000);
		}

		// 职位都已下架：下拉刷新后列表里不再留着旧的行
		restartStandIn(new JSONObject(seedData()).put("jobs", new JSONArray()).toString());
		for (Activity a : lists) {
			final ListView l = (ListView) a.findViewById(R.id.content_view);
			l.setSelection(0);
			idle();
			// Each list is scrolled to the top first, so the drag of 600 is a pull-down refresh
			// rather than a scroll.
			drag(a.findViewById(R.id.refresh_view), 600);
			waitUntil(() -> count(l) == 0, 10000);
			later(2500);
			// Both the adapter count and the laid-out child views must be zero once the state text
			// has settled, so no stale row is left drawn.
			assertEquals(0, l.getCount());
			assertEquals(0, l.getChildCount());
		}
	}

	@Test
	public void mainNewCyclesTheSlideShowOverTheWholeList() throws Exception {
		// visible() attaches the window, so the list is laid out and getChildCount counts real row
		// views.
		MainNewActivity a = Robolectric.buildActivity(MainNewActivity.class).setup().visible().get();
		final ListView l = (ListView) a.findViewById(R.id.qz_list1);
		waitUntil(() -> count(l) == 8, 10000);
		// 100 ms on the looper clock lets the layout pass run after the data arrives.
		later(100);
		// 所有行都显示出来（由外面的ScrollView滚动）
		assertEquals(8, l.getChildCount());
		assertEquals("222", text(l.getChildAt(1), R.id.textView22));

		ViewFlipper f = (ViewFlipper) a.findViewById(R.id.viewPager);
		LinearLayout dots = (LinearLayout) a.findViewById(R.id.linearlayout);
		// The flipper holds two slides and starts on the first, with dot 0 lit.
		assertEquals(2, f.getChildCount());
		assertEquals(0, f.getDisplayedChild());
		assertEquals(R.drawable.zph1_1, shadowOf(((ImageView) f.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.main_dot_light, dot(dots, 0));
		// Each 4000 ms step flips one slide and moves the lit dot; two steps bring the show back
		// to slide 0, so it cycles.
		later(4000);
		assertEquals(1, f.getDisplayedChild());
		assertEquals(R.drawable.main_dot_white, dot(dots, 0));
		assertEquals(R.drawable.main_dot_light, dot(dots, 1));
		later(4000);
		assertEquals(0, f.getDisplayedChild());
	}

	/** Lets ms of the main looper's clock pass. */
	static void later(long ms) {
		// idleFor runs each message posted on the paused main looper whose time falls within ms,
		// then stops; nothing actually sleeps.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static int dot(LinearLayout dots, int i) {
		// Returns the resource id the i-th dot's drawable was made from, so a lit dot can be told
		// from an unlit one.
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}
}
