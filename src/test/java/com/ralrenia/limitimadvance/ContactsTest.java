/*
 * Drives the contact screens end to end: each test logs in, opens a chat, profile, main list or
 * history screen, clicks through to the next screen, and waits for what the server's reply puts on
 * screen or into the local user_list table. The static helpers tar, chat and shown are shared with
 * GroupTest, which imports tar and chat. Every wait carries a timeout of 10 or 15 seconds.
 */
package com.ralrenia.limitimadvance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.ralrenia.util.SakMsg;

/** Friends, profiles, public accounts and their history, through the real screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends StandInTestBase {

	/**
	 * The type field picks the kind of contact; in these tests 0 is a friend (Bob, 10011), 1 a
	 * public account (10003) and 2 a group (10010).
	 */
	static ListBean tar(long uid, String userName, int type) {
		ListBean t = new ListBean();
		t.setUid(uid);
		t.setUserName(userName);
		t.setType(type);
		return t;
	}

	/** The chat screen, bound to the real IMService as the host binds it. */
	static ImActivity chat(LoginBean lb, ListBean tar) {
		bindIMService();
		return openChat(lb, tar);
	}

	/** The messages the chat list shows. */
	static String shown(ImActivity a) {
		// The chat list carries header or footer views, so its adapter is a HeaderViewListAdapter
		// and the rows live in the wrapped adapter; this cast throws ClassCastException if the
		// list is ever set without that wrapper. Each message ends with a newline, so callers test
		// the result with contains.
		Adapter ad = ((HeaderViewListAdapter) ((MyListView) a.findViewById(R.id.im_list)).getAdapter()).getWrappedAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ad.getCount(); i++) {
			sb.append(((ImBean) ad.getItem(i)).getMsg()).append('\n');
		}
		return sb.toString();
	}

	@Test
	public void addFriendFromTheContactList() throws Exception {
		MainActivity m = MainTest.main("dave", "dave123", 0);
		m.findViewById(R.id.u_button3).performClick();
		AddFriendActivity a = follow(m, AddFriendActivity.class);
		// The first click comes before anything is typed, to check the empty-input path.
		a.findViewById(R.id.button1).performClick();
		assertEquals("请输入完整", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		type(a, R.id.editText1, "alice");
		a.findViewById(R.id.button1).performClick();
		answer(m, a);
		// Success is judged only by uid 10001 appearing in dave's friend list.
		waitUntil(() -> MainTest.uids(m.friendList).contains(10001L), 10000);
	}

	@Test
	public void friendProfileRemarkReachesListAndChat() throws Exception {
		LoginBean alice = login("alice", "alice123");
		// Bob as the contact list keeps him
		SQLiteDatabase db = db();
		// Bob's row is seeded with an empty remark so the remark written later can be read back
		// from the same row.
		db.execSQL("insert into user_list(uid, userName, type, remark) values(?, ?, ?, ?)", new Object[] { 10011, "Bob", 0, "" });
		ImActivity im = chat(alice, tar(10011, "Bob", 0));
		im.findViewById(R.id.im_user).performClick();
		UserActivity u = follow(im, UserActivity.class);
		// 销售达人 appearing in user_text2 marks the profile as loaded from the server before its name
		// is clicked.
		waitUntil(() -> text(u, R.id.user_text2).equals("销售达人"), 10000);

		u.findViewById(R.id.user_text1).performClick();
		ChangeFriendActivity c = follow(u, ChangeFriendActivity.class);
		type(c, R.id.editText1, "老鲍");
		c.findViewById(R.id.button1).performClick();
		answer(u, c);
		waitUntil(() -> text(u, R.id.user_text1).equals("老鲍(Bob)"), 10000);
		assertEquals("更改备注成功", ShadowToast.getTextOfLatestToast());
		// The new remark must also be stored locally, in the user_list row seeded above, found by
		// uid.
		Cursor row = db.rawQuery("select remark from user_list where uid = ?", new String[] { "10011" });
		assertTrue(row.moveToFirst());
		assertEquals("老鲍", row.getString(0));
		row.close();
		db.close();

		// After user_button1 the chat screen's title must carry the remark instead of the name
		// Bob.
		u.findViewById(R.id.user_button1).performClick();
		answer(im, u);
		assertEquals("老鲍", text(im, R.id.im_title));
		// A fresh profile screen, given only the plain name Bob, must still show the remark, so
		// the remark comes from stored data rather than from the earlier screen.
		UserActivity again = open(UserActivity.class, alice, tar(10011, "Bob", 0));
		waitUntil(() -> text(again, R.id.user_text1_1).equals("老鲍(Bob)"), 10000);
	}

	@Test
	public void aRemarkOverSixteenCharactersIsRefused() throws Exception {
		UserActivity u = open(UserActivity.class, login("alice", "alice123"), tar(10011, "Bob", 0));
		waitUntil(() -> text(u, R.id.user_text2).equals("销售达人"), 10000);
		u.findViewById(R.id.user_text1_1).performClick();
		ChangeFriendActivity c = follow(u, ChangeFriendActivity.class);
		// Seventeen characters, ten plus seven, one over the sixteen the test name allows.
		type(c, R.id.editText1, "一二三四五六七八九十一二三四五六七");
		c.findViewById(R.id.button1).performClick();
		answer(u, c);
		// The refusal shows as a toast with the text SakMsg gives for code -1031, and the
		// displayed name stays plain Bob.
		waitUntil(() -> SakMsg.getMsg("-1031").equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertEquals("Bob", text(u, R.id.user_text1));
	}

	@Test
	public void publicMenuSubItemsClickAKeyAndOpenAUrl() throws Exception {
		MainActivity m = MainTest.main("alice", "alice123", 4);
		IMService s = bindIMService();
		// Both the service and its sm must reach their states (5 and 4) before the public
		// account's row is clicked; this wait gets 15 seconds.
		waitUntil(() -> s.getState() == 5 && s.sm.getState() == 4, 15000);
		// The row index comes from the position of uid 10003 in friendList, so uList and
		// friendList are taken to be in the same order; indexOf gives -1 if the account is absent.
		row(m.uList, MainTest.uids(m.friendList).indexOf(10003L)).findViewById(R.id.item_linear1).performClick();
		ImActivity im = follow(m, ImActivity.class);
		idle();
		assertEquals("更多", text(im, R.id.menuB2));

		im.findViewById(R.id.menuB2).performClick();
		// The popup's content is a LinearLayout of Buttons, one per sub-item of the 更多 menu; child
		// 0 is a key item and child 1 a url item.
		LinearLayout items = (LinearLayout) im.popupWindow.getContentView();
		assertTrue(im.popupWindow.isShowing());
		assertEquals("面试技巧", ((Button) items.getChildAt(0)).getText().toString());
		items.getChildAt(0).performClick();
		// The key click is answered by a message that lands in the chat list.
		waitUntil(() -> shown(im).contains("面试技巧三则"), 10000);

		// The menu is opened again, and the items view fetched above is reused for the second
		// sub-item.
		im.findViewById(R.id.menuB2).performClick();
		items.getChildAt(1).performClick();
		// The url item starts ShowWebActivity rather than sending anything; only the end of the
		// url is checked, so the host part may vary.
		Intent web = shadowOf(im).getNextStartedActivity();
		assertEquals(ShowWebActivity.class.getName(), web.getComponent().getClassName());
		assertTrue(web.getStringExtra("url").endsWith("/LimitJMX/session.jsp"));
	}

	@Test
	public void publicProfileAndPagedHistoryFromTheChat() throws Exception {
		// Type 1 with an empty name opens the chat with public account 10003.
		ImActivity im = chat(login("alice", "alice123"), tar(10003, "", 1));
		im.findViewById(R.id.im_user).performClick();
		PublicActivity p = follow(im, PublicActivity.class);
		waitUntil(() -> text(p, R.id.public_text1).equals("招聘快讯"), 10000);
		assertEquals("每天推送新职位", text(p, R.id.public_text2));

		// Robolectric records started activities without launching them, so the history screen is
		// built by hand from the intent the chat started.
		im.findViewById(R.id.im_history).performClick();
		Intent i = shadowOf(im).getNextStartedActivity();
		ShowHistoryActivity h = Robolectric.buildActivity(ShowHistoryActivity.class, i).setup().get();
		MyListView lv = (MyListView) h.findViewById(R.id.listview);
		// The wait view turning GONE marks the first page as loaded.
		waitUntil(() -> h.findViewById(R.id.wait).getVisibility() == View.GONE, 10000);
		Adapter rows = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// The first page holds 11 entries; the last one, index 10, is the one whose title is
		// checked.
		assertEquals(11, rows.getCount());
		TextView newest = (TextView) rows.getView(10, null, lv).findViewById(R.id.text1);
		assertEquals("简历优化指南", newest.getText().toString());

		// Scrolled to the top, a drag from y 0 to y 3000 within 100 ms pulls the list down, which
		// must load one more entry, taking the count from 11 to 12.
		lv.setSelection(0);
		idle();
		long t = SystemClock.uptimeMillis();
		lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 3000, 0));
		lv.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 3000, 0));
		waitUntil(() -> ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() == 12, 10000);
	}
}
