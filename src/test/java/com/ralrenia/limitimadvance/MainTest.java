package com.ralrenia.limitimadvance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.ralrenia.sak.LimitIMRev;
import com.ralrenia.sak.socket.SakMsgBean;
import com.ralrenia.util.HttpTool;
import com.ralrenia.util.MD5;
import com.ralrenia.util.SakConfig;

/** MainActivity, the hub after login. */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends StandInTestBase {

	/** Logs in through the login screen and opens the MainActivity it starts, its contacts loaded. */
	static MainActivity main(String ln, String pa, int contacts) throws Exception {
		Intent i = LoginTest.login(LoginTest.open(false), ln, pa);
		MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		// contacts is a lower bound on friends plus groups. Passing 0 returns as soon as setup is
		// done, while the tests pass 4 for alice and carol so their lists are filled before use.
		waitUntil(() -> m.friendList.size() + m.groupList.size() >= contacts, 10000);
		return m;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void longPress(ListView list, int pos, int button) {
		// Long-pressing item_linear1 opens an AlertDialog of actions, and the button picks the
		// action. On a session row, neutral adds a friend and positive deletes. idle then lets the
		// chosen work start.
		row(list, pos).findViewById(R.id.item_linear1).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	static List<Long> uids(List<ListBean> l) {
		// Keeps list order, so the tests use indexOf on the result as the adapter row position of
		// a contact.
		List<Long> r = new ArrayList<Long>();
		for (ListBean b : l) {
			r.add(b.getUid());
		}
		return r;
	}

	/** The stand-in's own contact list of a user, asked directly. */
	static String serverList(String ln, String pa) {
		// Posts loginName and the MD5 of the password straight to ClientFriendList, bypassing the
		// app. This lets a test see whether a delete reached the server, by searching the raw
		// response text for uids.
		ArrayList<String[]> q = new ArrayList<String[]>();
		q.add(new String[] { "loginName", ln });
		q.add(new String[] { "password", MD5.getMD5(pa.getBytes()) });
		return new HttpTool().executePost("http://127.0.0.1:" + SakConfig.IMU_PORT + "/IMUsers/ClientFriendList", q);
	}

	/** Taps a control of m and returns the intent it starts for a result. */
	static Intent started(MainActivity m, int id) {
		m.findViewById(id).performClick();
		// Meant for controls that start an activity for a result. If none was started,
		// getNextStartedActivityForResult gives null and this throws.
		return shadowOf(m).getNextStartedActivityForResult().intent;
	}

	static void back(MainActivity m, Intent started, Intent result) {
		// Always reports RESULT_OK, whatever the child screen would have set.
		shadowOf(m).receiveResult(started, Activity.RESULT_OK, result);
	}

	static void insertMsg(MainActivity m, long uid, String msg, String time, int fromType, int state) {
		// mid is 1 and gid is 0 for every inserted row, so only the arguments tell rows apart.
		m.db.execSQL("insert into msg_list(mid, uid, gid, msg, fromType, msgType, time, msgState) values(1, ?, 0, ?, ?, 1, ?, ?)",
				new Object[] { uid, msg, fromType, time, state });
	}

	@Test
	public void sessionRowShowsNewestMessageAndOpensChat() throws Exception {
		MainActivity m = main("alice", "alice123", 4);
		// Two messages for bob, uid 10011. The row must show the later one, at 11:00 with fromType
		// 1 and state 1, with item_stateImg visible.
		m.db.execSQL("insert into session_list(uid) values(10011)");
		insertMsg(m, 10011, "旧消息", "2026-01-01 10:00:00", 0, 2);
		insertMsg(m, 10011, "新消息", "2026-01-01 11:00:00", 1, 1);
		// The session adapter must pick the inserted rows up without a manual refresh, so the test
		// polls for up to 5 seconds.
		waitUntil(() -> m.sList.getAdapter().getCount() == 1, 5000);
		View r = row(m.sList, 0);
		assertEquals("Bob", text(r, R.id.item_name));
		assertEquals("新消息", text(r, R.id.item_msg));
		assertEquals("2026-01-01 11:00:00", text(r, R.id.item_time));
		assertEquals(View.VISIBLE, r.findViewById(R.id.item_stateImg).getVisibility());
		r.findViewById(R.id.item_linear1).performClick();
		ShadowActivity.IntentForResult im = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(ImActivity.class.getName(), im.intent.getComponent().getClassName());
		// 1000 is the request code for a chat opened from the sessions tab. The checks below
		// expect 2000 for a friend row and 4000 for a group row.
		assertEquals(1000, im.requestCode);
		assertEquals(10011, ((ListBean) im.intent.getSerializableExtra("tar")).getUid());
		// A message inserted while the chat is open must show right after the chat's result
		// arrives. The result intent has to carry the LoginBean under login.
		insertMsg(m, 10011, "回复", "2026-01-01 12:00:00", 0, 2);
		shadowOf(m).receiveResult(im.intent, Activity.RESULT_OK, new Intent().putExtra("login", m.lb));
		assertEquals("回复", text(row(m.sList, 0), R.id.item_msg));
	}

	@Test
	public void contactsComeFromStandInAndRowsOpenChat() throws Exception {
		MainActivity m = main("alice", "alice123", 4);
		// alice's friends must include 10011, 10021 and 10003. The fourth contact waited for is
		// the group.
		assertTrue(uids(m.friendList).containsAll(Arrays.asList(10011L, 10021L, 10003L)));
		assertEquals("Carol", text(row(m.uList, uids(m.friendList).indexOf(10021L)), R.id.item_name));
		row(m.uList, 0).findViewById(R.id.item_linear1).performClick();
		assertEquals(2000, shadowOf(m).getNextStartedActivityForResult().requestCode);
		// u_button2 switches uList from friends to groups.
		m.findViewById(R.id.u_button2).performClick();
		assertEquals("测试群", text(row(m.uList, 0), R.id.item_name));
		row(m.uList, 0).findViewById(R.id.item_linear1).performClick();
		assertEquals(4000, shadowOf(m).getNextStartedActivityForResult().requestCode);
		// Loading groups stores them in user_list. The guid of group 10010 is 10001, alice's uid,
		// the same value resultsOfAddCreateJoinAndCity sends when joining it.
		Cursor c = m.db.rawQuery("select guid from user_list where uid = 10010", null);
		c.moveToFirst();
		assertEquals(10001, c.getLong(0));
		c.close();
	}

	@Test
	public void discoverButtonsOpenJobLists() throws Exception {
		MainActivity m = main("alice", "alice123", 0);
		// button2 shows the discover panel moudle4.
		m.findViewById(R.id.button2).performClick();
		assertEquals(View.VISIBLE, m.findViewById(R.id.moudle4).getVisibility());
		int[] ids = { R.id.f_button1, R.id.f_button2, R.id.f_button3 };
		Class<?>[] cls = { HomeNewActivity.class, HomeGoodActivity.class, HomeXSActivity.class };
		for (int i = 0; i < ids.length; i++) {
			m.findViewById(ids[i]).performClick();
			Intent it = shadowOf(m).getNextStartedActivity();
			assertEquals(cls[i].getName(), it.getComponent().getClassName());
			// Each job list receives the LoginBean, whose cityValue for alice is 2.
			assertEquals("2", ((LoginBean) it.getSerializableExtra("login")).getCityValue());
		}
		((EditText) m.findViewById(R.id.keyword)).setText("java");
		// The search passes the keyword, the area taken from cityValue, and an empty zid.
		m.findViewById(R.id.f_button4).performClick();
		Intent it = shadowOf(m).getNextStartedActivity();
		assertEquals(HomeSearchActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("java", it.getStringExtra("keyword"));
		assertEquals("2", it.getStringExtra("area"));
		assertEquals("", it.getStringExtra("zid"));
	}

	@Test
	public void controlsOpenTheirScreens() throws Exception {
		MainActivity m = main("alice", "alice123", 0);
		int[] ids = { R.id.button3, R.id.button4, R.id.button5, R.id.s_scan, R.id.s_link, R.id.u_button3,
				R.id.u_button4, R.id.u_link };
		Class<?>[] cls = { ShowWebNewActivity.class, MainNewActivity.class, SelfActivity.class,
				ChooseCityActivity.class, SelfInfoActivity.class, AddFriendActivity.class, CreateGroupActivity.class,
				AddGroupActivity.class };
		// getNextStartedActivity removes the intent it returns, so each check sees only the intent
		// from its own click.
		for (int i = 0; i < ids.length; i++) {
			m.findViewById(ids[i]).performClick();
			Intent it = shadowOf(m).getNextStartedActivity();
			assertEquals(cls[i].getName(), it.getComponent().getClassName());
		}
		// button3 is clicked a second time just to read its url extra.
		m.findViewById(R.id.button3).performClick();
		assertEquals(SakConfig.QZ_URL, shadowOf(m).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void sessionRowDeleteAndAddFriend() throws Exception {
		MainActivity m = main("alice", "alice123", 4);
		// Dave, 10031, exists only in temp_list, so the session row can name him although he is
		// not a friend.
		m.db.execSQL("insert into temp_list(uid, userName, sign, menu, img, imgb, type, remark) values(10031, 'Dave', '', '', '', '', 0, '')");
		m.db.execSQL("insert into session_list(uid) values(10031)");
		waitUntil(() -> m.sList.getAdapter().getCount() == 1, 5000);
		// Neutral adds the session's person as a friend. Positive then deletes the session from
		// both the adapter and session_list.
		longPress(m.sList, 0, AlertDialog.BUTTON_NEUTRAL);
		waitUntil(() -> uids(m.friendList).contains(10031L), 10000);
		longPress(m.sList, 0, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, m.sList.getAdapter().getCount());
		assertEquals(0, m.db.rawQuery("select * from session_list", null).getCount());
	}

	@Test
	public void friendAndGroupRowsDeleteExitAndDissolve() throws Exception {
		MainActivity m = main("alice", "alice123", 4);
		// Positive on a friend row deletes the friend locally and on the server, which serverList
		// confirms by no longer listing 10011.
		longPress(m.uList, uids(m.friendList).indexOf(10011L), AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> !uids(m.friendList).contains(10011L), 10000);
		assertTrue(!serverList("alice", "alice123").contains("10011"));
		// carol leaves group 10010 with positive. alice, whose uid is its guid, then removes it
		// with neutral, after which the server no longer lists 10010 for her.
		MainActivity b = main("carol", "carol123", 4);
		b.findViewById(R.id.u_button2).performClick();
		longPress(b.uList, 0, AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> b.groupList.isEmpty(), 10000);
		m.findViewById(R.id.u_button2).performClick();
		longPress(m.uList, 0, AlertDialog.BUTTON_NEUTRAL);
		waitUntil(() -> m.groupList.isEmpty(), 10000);
		assertTrue(!serverList("alice", "alice123").contains("10010"));
	}

	@Test
	public void resultsOfAddCreateJoinAndCity() throws Exception {
		// Passing 0 contacts means no wait, so each later wait sees only what that result adds.
		MainActivity m = main("dave", "dave123", 0);
		Intent it = started(m, R.id.u_button3);
		AddFriendActivity add = Robolectric.buildActivity(AddFriendActivity.class, it).setup().get();
		((EditText) add.findViewById(R.id.editText1)).setText("alice");
		// The search result intent for alice is passed back with RESULT_OK, and MainActivity must
		// then add uid 10001.
		add.findViewById(R.id.button1).performClick();
		back(m, it, shadowOf(add).getResultIntent());
		waitUntil(() -> uids(m.friendList).contains(10001L), 10000);
		it = started(m, R.id.u_button4);
		CreateGroupActivity cg = Robolectric.buildActivity(CreateGroupActivity.class, it).setup().get();
		((EditText) cg.findViewById(R.id.editText1)).setText("新群");
		cg.findViewById(R.id.button1).performClick();
		back(m, it, shadowOf(cg).getResultIntent());
		waitUntil(() -> m.groupList.size() == 1 && m.groupList.get(0).getUserName().equals("新群"), 10000);
		// The join screen's result is built by hand, with gid, guid and gname as strings.
		back(m, started(m, R.id.u_link), new Intent().putExtra("gid", "10010").putExtra("guid", "10001").putExtra("gname", "测试群"));
		waitUntil(() -> uids(m.groupList).contains(10010L), 10000);
		// One city result must update the bean, the u_scan label and login_info all at once.
		back(m, started(m, R.id.s_scan), new Intent().putExtra("city", "大理").putExtra("cityValue", "4"));
		assertEquals("4", m.lb.getCityValue());
		assertEquals("大理", ((TextView) m.findViewById(R.id.u_scan)).getText().toString());
		Cursor c = m.db.rawQuery("select city, cityValue from login_info", null);
		c.moveToFirst();
		assertEquals("大理", c.getString(0));
		assertEquals("4", c.getString(1));
		c.close();
	}

	@Test
	public void selfLogoutReturnsToLogin() throws Exception {
		MainActivity m = main("alice", "alice123", 0);
		m.findViewById(R.id.button5).performClick();
		ShadowActivity.IntentForResult self = shadowOf(m).getNextStartedActivityForResult();
		SelfActivity s = Robolectric.buildActivity(SelfActivity.class, self.intent).setup().get();
		// Logout is called directly. Its result must make MainActivity finish, start LoginActivity
		// and leave state 0 in login_info.
		s.Logout();
		shadowOf(m).receiveResult(self.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertTrue(m.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		Cursor c = db().rawQuery("select state from login_info", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
	}

	@Test
	public void messageArrivingWhileShownAppearsInSessions() throws Exception {
		MainActivity m = main("alice", "alice123", 0);
		// MainActivity starts IMService on the application, and the test creates that service
		// itself from the recorded intent.
		Intent svc = shadowOf(m.getApplication()).getNextStartedService();
		assertEquals(IMService.class.getName(), svc.getComponent().getClassName());
		ServiceController<IMService> sc = Robolectric.buildService(IMService.class, svc).create();
		IMService service = sc.get();
		// A second client logs in as bob. The send waits until both it and the service report
		// state 5.
		LimitIMRev bob = new LimitIMRev("127.0.0.1", SakConfig.SERVER_PORT + "", "bob", "bob123", "b");
		try {
			bob.Begin();
			waitUntil(() -> service.getState() == 5 && bob.getState() == 5, 20000);
			// 10001 is alice's uid. The message must appear in sessionList under bob's 10011 with
			// the same text.
			bob.SendMsg(10001, "来自Bob");
			waitUntil(() -> uids(m.sessionList).contains(10011L), 20000);
			assertEquals("来自Bob", m.sessionList.get(uids(m.sessionList).indexOf(10011L)).getMsg());
		} finally {
			// The client and the service are stopped even when an assertion fails, so they do not
			// run on into later tests.
			bob.End();
			sc.destroy();
		}
	}

	/** Someone not a contact writes; the row shows his name, the chat from it reaches him, 添加好友 adds him. */
	@Test
	public void strangerWritesAndIsAddedFromTheSessionRow() throws Exception {
		MainActivity m = main("alice", "alice123", 4);
		// The service comes from bindIMService here, instead of being built by hand as above.
		IMService service = bindIMService();
		LimitIMRev dave = new LimitIMRev("127.0.0.1", SakConfig.SERVER_PORT + "", "dave", "dave123", "d");
		List<SakMsgBean> got = new CopyOnWriteArrayList<SakMsgBean>();
		// CopyOnWriteArrayList lets dave's callbacks add single and batched messages while the
		// test thread polls the size.
		dave.setOnGetMsgListener(got::add);
		dave.setOnGetMsgSListener(b -> got.addAll(Arrays.asList(b)));
		try {
			dave.Begin();
			waitUntil(() -> service.getState() == 5 && dave.getState() == 5, 20000);
			dave.SendMsg(10001, "我是Dave");
			waitUntil(() -> uids(m.sessionList).contains(10031L), 20000);
			int r = uids(m.sessionList).indexOf(10031L);
			assertEquals("Dave", text(row(m.sList, r), R.id.item_name));
			row(m.sList, r).findViewById(R.id.item_linear1).performClick();
			// The chat opened from the stranger's row is followed into a real ImActivity. What it
			// sends must reach dave as exactly one message with the typed text.
			ImActivity im = follow(m, ImActivity.class);
			idle();
			type(im, R.id.im_content, "你好 Dave");
			im.findViewById(R.id.im_send).performClick();
			waitUntil(() -> got.size() == 1, 10000);
			assertEquals("你好 Dave", got.get(0).getText());
			// Neutral on the stranger's session row adds him, so 10031 must join friendList.
			longPress(m.sList, r, AlertDialog.BUTTON_NEUTRAL);
			waitUntil(() -> uids(m.friendList).contains(10031L), 10000);
		} finally {
			dave.End();
		}
	}
}
