/*
 * Robolectric tests of the job lists under SelfActivity and of ChooseCityActivity open each screen
 * with a LoginBean from SelfTest.loggedIn or from login. List contents are read back by asking
 * each adapter for its row views. Paging is driven by dragging PullToRefreshLayout: a downward
 * drag at the top refreshes, and an upward drag at the bottom loads more. The tests wait on row
 * counts because the lists fill in the background.
 */
package com.ralrenia.limitimadvance;

import static com.ralrenia.limitimadvance.SelfTest.loggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrenia.limitimadvance.tools.refresh.PullToRefreshLayout;
import com.ralrenia.util.SakConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** My job lists and the city chooser, through the real screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelfJobsTest extends StandInTestBase {

	static List<String> shown(ListView l, int id) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Builds each row with getView instead of reading on-screen children, so rows outside
			// the viewport count too.
			TextView t = (TextView) l.getAdapter().getView(i, null, l).findViewById(id);
			// A hidden TextView is recorded as an empty string, which lets the tests tell a hidden
			// badge from a shown one.
			r.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "");
		}
		return r;
	}

	@Test
	public void sentListRefreshesLoadsMoreAndOpensAJob() throws Exception {
		LoginBean lb = loggedIn("alice", "alice123");
		SelfActivity self = open(SelfActivity.class, lb);
		ListView rows = (ListView) self.findViewById(R.id.self_list2);
		// Row 2 of self_list2 opens SelfYTActivity.
		rows.getAdapter().getView(2, null, rows).findViewById(R.id.self_Item).performClick();
		SelfYTActivity ms = follow(self, SelfYTActivity.class);
		final ListView l = (ListView) ms.findViewById(R.id.content_view);
		final PullToRefreshLayout p = (PullToRefreshLayout) ms.findViewById(R.id.refresh_view);
		// The first page holds 8 rows.
		waitUntil(() -> count(l) == 8, 20000);

		// Selecting the last row puts the list at its bottom, so the upward drag of -600 loads
		// more instead of refreshing.
		l.setSelection(7);
		idle();
		drag(p, -600);
		waitUntil(() -> count(l) > 8, 20000);
		final int all = count(l);
		// 1 s 后 loadmoreFinish，再 1 s 收回底部
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		l.setSelection(0);
		idle();
		drag(p, 600);
		waitUntil(() -> count(l) == 8, 20000);
		// Load-more added 2 rows, making 10, and the refresh at the top reset the list to the
		// first page of 8.
		assertEquals(10, all);

		// Each row is a String[] whose field 0 becomes the jid in the opened url.
		String[] row = (String[]) l.getAdapter().getItem(0);
		l.getAdapter().getView(0, null, l).findViewById(R.id.qz_Item_top).performClick();
		Intent web = shadowOf(ms).getNextStartedActivity();
		assertEquals(ShowWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(SakConfig.QZ_URL + "?jid=" + row[0] + "&isA=1&f43=1", web.getStringExtra("url"));
		assertEquals("alice", web.getStringExtra("username"));
	}

	@Test
	public void invitationAndWantListsShowRemarksAndStateBadges() throws Exception {
		LoginBean lb = loggedIn("alice", "alice123");
		SelfMSActivity msScreen = open(SelfMSActivity.class, lb);
		final ListView ms = (ListView) msScreen.findViewById(R.id.content_view);
		final ListView td = (ListView) open(SelfTDActivity.class, lb).findViewById(R.id.content_view);
		final ListView xs = (ListView) open(SelfXSActivity.class, lb).findViewById(R.id.content_view);
		waitUntil(() -> count(ms) > 0 && count(td) > 0 && count(xs) > 0, 20000);
		// The invitation and want lists must hide the state badge and show a non-empty remark on
		// every row.
		for (ListView l : new ListView[] { ms, td }) {
			for (String s : shown(l, R.id.textViewState))
				assertEquals("", s);
			for (String s : shown(l, R.id.textViewRemark))
				assertTrue(!s.isEmpty());
		}
		List<String> badges = shown(xs, R.id.textViewState);
		for (int i = 0; i < badges.size(); i++) {
			// Field 11 of each row is its state. -4, -1, 0 and 1 each map to their own badge, and
			// any other value maps to 完成.
			String state = ((String[]) xs.getAdapter().getItem(i))[11];
			String want = state.equals("-4") ? "没去" : state.equals("-1") ? "被拒" : state.equals("0") ? "想去"
					: state.equals("1") ? "同意" : "完成";
			assertEquals(want, badges.get(i));
		}
		// a refresh that brings no rows (dave has no invitations) empties the shown list
		msScreen.lb = login("dave", "dave123");
		drag((PullToRefreshLayout) msScreen.findViewById(R.id.refresh_view), 600);
		waitUntil(() -> ms.getCount() == 0, 20000);
	}

	@Test
	public void cityChooserReturnsAHotOrFixedCity() throws Exception {
		LoginBean lb = loggedIn("alice", "alice123");
		ChooseCityActivity c = open(ChooseCityActivity.class, lb);
		final GridView hot = (GridView) c.findViewById(R.id.gridView1);
		waitUntil(() -> hot.getAdapter() != null, 20000);
		// Four hot cities are expected. Item 1 is picked, and its text and value must come back as
		// city and cityValue.
		assertEquals(4, hot.getAdapter().getCount());
		@SuppressWarnings("unchecked")
		java.util.Map<String, Object> item = (java.util.Map<String, Object>) hot.getAdapter().getItem(1);
		hot.performItemClick(null, 1, 1);
		assertTrue(c.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		assertEquals(item.get("text"), shadowOf(c).getResultIntent().getStringExtra("city"));
		assertEquals(item.get("value"), shadowOf(c).getResultIntent().getStringExtra("cityValue"));

		c = open(ChooseCityActivity.class, lb);
		GridView d = (GridView) c.findViewById(R.id.gridViewD);
		// Position 2 of the fixed gridViewD must return 迪庆 with value 16.
		d.performItemClick(null, 2, 2);
		assertEquals("迪庆", shadowOf(c).getResultIntent().getStringExtra("city"));
		assertEquals("16", shadowOf(c).getResultIntent().getStringExtra("cityValue"));
	}
}
