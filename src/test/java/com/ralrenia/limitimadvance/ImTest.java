/*
 * Drives the IM layer over real TCP against the local server: loginAs seeds login_info and binds
 * IMService for alice, and extra peers are built as LimitIMRev clients or SakManager instances,
 * each recorded in ends so endAll shuts it after the test. Chat screens are opened with openChat,
 * and results are read from the chat list's ImBean rows (shown, shows) and from the msg_list table
 * (count). An outgoing row's msgState is waited on through 1 while the receiver is offline, 2 once
 * delivered and 3 once read. started and waitStarted drain the application's started-activity
 * queue to find notifier screens.
 */
package com.ralrenia.limitimadvance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.ralrenia.limitimadvance.socket.SakGet;
import com.ralrenia.limitimadvance.socket.SakGetBean;
import com.ralrenia.limitimadvance.socket.SakGetRead;
import com.ralrenia.limitimadvance.socket.SakManager;
import com.ralrenia.sak.LimitIMRev;
import com.ralrenia.sak.socket.SakMsgBean;
import com.ralrenia.util.HttpTool;
import com.ralrenia.util.StrWithByte;

/** The IM engine (IMService with LimitIMRev and SakManager) through the real chat screen and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ImTest extends StandInTestBase {
	/**
	 * Set by loginAs; tests that build their own peers without logging in leave it null.
	 */
	private IMService svc;
	/**
	 * Holds only LimitIMRev and SakManager objects; endAll casts anything that is not a LimitIMRev
	 * to SakManager.
	 */
	private final List<Object> ends = new ArrayList<Object>();

	@After
	public void endAll() {
		for (Object o : ends) {
			if (o instanceof LimitIMRev) {
				((LimitIMRev) o).End();
			} else {
				((SakManager) o).Stop();
			}
		}
	}

	/** What LoginActivity leaves behind: login_info of the user, then the service bound as the host does. */
	private LoginBean loginAs(String name, String pass) throws Exception {
		LoginBean lb = login(name, pass);
		SQLiteDatabase db = db();
		// The insert names no columns, so its fifteen values must match login_info's columns in
		// count and order; the blanks and the constants 2, 1 and '2' fill columns the test does
		// not read.
		db.execSQL("insert into login_info values(?, ?, ?, ?, '', '', ?, '', 2, '', '', 1, ?, '', '2')",
				new Object[] { lb.getUid(), name, pass, lb.getUserName(), lb.getAvatarCode(), lb.getKey() });
		db.close();
		svc = bindIMService();
		return lb;
	}

	private static int count(String where, Object... args) {
		// Every argument is turned into a string for rawQuery's selection args, so numbers such as
		// a mid bind to the ? placeholders; only the where text itself is pasted into the SQL.
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			a[i] = String.valueOf(args[i]);
		}
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery("select * from msg_list where " + where, a);
		int n = c.getCount();
		c.close();
		// Opening and closing the database on each call makes every count a fresh read of what the
		// app has written.
		db.close();
		return n;
	}

	/**
	 * menu carries a public account's menu JSON; the other tests pass an empty string.
	 */
	private static ImActivity open(LoginBean lb, long uid, String name, int type, String menu) {
		ListBean tar = new ListBean();
		tar.setUid(uid);
		tar.setUserName(name);
		tar.setType(type);
		tar.setMenu(menu);
		return openChat(lb, tar);
	}

	/** The rows the screen shows now. */
	private static List<ImBean> shown(ImActivity a) {
		List<ImBean> l = new ArrayList<ImBean>();
		ListView lv = (ListView) a.findViewById(R.id.im_list);
		Adapter ad = lv.getAdapter();
		// Unlike ContactsTest.shown, a plain adapter or none at all is accepted; with no adapter
		// the list comes back empty.
		if (ad instanceof HeaderViewListAdapter) {
			ad = ((HeaderViewListAdapter) ad).getWrappedAdapter();
		}
		for (int i = 0; ad != null && i < ad.getCount(); i++) {
			l.add((ImBean) ad.getItem(i));
		}
		return l;
	}

	private static boolean shows(ImActivity a, String msg, int fromType, int state) {
		for (ImBean b : shown(a)) {
			// A negative state matches any msgState; fromType 0 is used for rows this user sent
			// and 1 for rows received.
			if (msg.equals(b.getMsg()) && b.getFromType() == fromType && (state < 0 || b.getMsgState() == state)) {
				return true;
			}
		}
		return false;
	}

	private static void send(ImActivity a, String text) {
		((EditText) a.findViewById(R.id.im_content)).setText(text);
		a.findViewById(R.id.im_send).performClick();
		// idle runs the main looper so the click's work and its toast happen before the caller
		// asserts.
		idle();
	}

	private LimitIMRev other(String name, String pass) throws Exception {
		// A second client on localhost logs in at the server's TCP port with the given account;
		// being in ends, it gets End called on it after the test.
		LimitIMRev r = new LimitIMRev("127.0.0.1", server.tcpPort + "", name, pass, "test");
		ends.add(r);
		return r;
	}

	private static Intent started(Class<?> c) {
		Intent i;
		// getNextStartedActivity removes each intent it returns, so intents of other classes are
		// thrown away here and a later call will not see them; null means none matched.
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (c.getName().equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** Waits (bounded) until the app has started an activity of class c, and returns its intent. */
	private static Intent waitStarted(Class<?> c) throws InterruptedException {
		// The array lets the lambda hand the found intent out, since a lambda cannot assign a
		// local variable.
		Intent[] found = new Intent[1];
		waitUntil(() -> (found[0] = started(c)) != null, 5000);
		return found[0];
	}

	/** Text both ways; my row goes offline (held), delivered, read; theirs is read back when shown. */
	@Test
	public void textBothWaysWithReceipts() throws Exception {
		LoginBean lb = loginAs("alice", "alice123");
		ImActivity a = open(lb, 10011, "Bob", 0, "");
		waitUntil(() -> svc.getState() == 5, 15000);
		// An empty message is refused with a toast before anything reaches msg_list.
		send(a, "");
		assertEquals("参数不足", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("uid = 10011"));

		send(a, "你好 bob");
		// With bob not connected yet, alice's row sits at state 1.
		waitUntil(() -> shows(a, "你好 bob", 0, 1), 5000);

		LimitIMRev bob = other("bob", "bob123");
		List<SakMsgBean> got = new CopyOnWriteArrayList<SakMsgBean>(), receipts = new CopyOnWriteArrayList<SakMsgBean>();
		bob.setOnGetMsgSListener(b -> got.addAll(java.util.Arrays.asList(b)));
		bob.setOnGetMsgListener(got::add);
		bob.setOnGetMsgStateListener(receipts::add);
		// Bob connects only now, so the single message he gets is the held one, and alice's row
		// moves to state 2.
		bob.Begin();
		waitUntil(() -> got.size() == 1 && shows(a, "你好 bob", 0, 2), 15000);
		assertEquals("你好 bob", got.get(0).getText());
		assertEquals(10001, got.get(0).getFrom());
		// A read receipt for that mid moves alice's row to state 3.
		bob.SendRead(10001, got.get(0).getMid());
		waitUntil(() -> shows(a, "你好 bob", 0, 3), 5000);

		bob.SendMsg(10001, "hi alice");
		waitUntil(() -> shows(a, "hi alice", 1, -1), 5000);
		SakMsgBean[] read = new SakMsgBean[1];
		// anyMatch captures the receipt of type 113: the assignment runs only once the type
		// matches and always yields true, so the first such receipt is kept.
		waitUntil(() -> receipts.stream().anyMatch(r -> r.getType() == 113 && (read[0] = r) != null), 5000);
		// Bob's message is stored once with state 3 and the mid of that receipt, showing alice's
		// screen read it back.
		assertEquals(1, count("msg = 'hi alice' and uid = 10011 and fromType = 1 and msgState = 3 and mid = ?",
				read[0].getMid()));
		// With the chat open, no ImNotifiActivity is started for the incoming message.
		assertNull(started(ImNotifiActivity.class));
	}

	/** FF cards show as msgType 7 rows and are read back; a menu click brings a card; a second login stops the service, after which nothing is sent. */
	@Test
	public void ffCardsReadAndSecondLoginStopsService() throws Exception {
		LoginBean lb = loginAs("alice", "alice123");
		waitUntil(() -> svc.getState() == 5 && svc.sm.getState() == 4, 15000);
		// The menu JSON has one button with key K_NEW and no url, which menuB1 sends.
		ImActivity a = open(lb, 10003, "招聘快讯", 1,
				"{\"button\":[{\"name\":\"最新职位\",\"key\":\"K_NEW\",\"url\":\"\",\"button\":[]}]}");
		waitUntil(() -> shown(a).size() > 0, 5000);
		// cards is the count shown once the first rows arrive; every later step compares against
		// it.
		int cards = shown(a).size();
		for (ImBean b : shown(a)) {
			assertEquals(7, b.getMsgType());
			assertTrue(b.getMsg().startsWith("\"sakFF\""));
		}
		// Each card shown must be stored as msgType 7 with state 3.
		waitUntil(() -> count("uid = 10003 and msgType = 7 and msgState = 3") == cards, 5000);

		// menuB1 sends the key, and exactly one more card must come back.
		a.findViewById(R.id.menuB1).performClick();
		waitUntil(() -> shown(a).size() == cards + 1, 5000);
		waitUntil(() -> count("uid = 10003 and msgType = 7 and msgState = 3") == cards + 1, 5000);

		// A second client logging in as alice makes the service stop itself, seen through the
		// Robolectric shadow's isStoppedBySelf.
		other("alice", "alice123").Begin();
		waitUntil(() -> shadowOf(svc).isStoppedBySelf(), 15000);
		assertEquals("您的账号已在其他终端登录，通讯服务已停止", ShadowToast.getTextOfLatestToast());
		assertTrue(svc.getState() != 5);
		// After the stop, sending only toasts and stores no row.
		send(a, "after the kick");
		assertEquals("网络拥挤，请稍后再发", ShadowToast.getTextOfLatestToast());
		assertEquals(0, count("msg = 'after the kick'"));
	}

	/** With no chat open, a message starts ImNotifiActivity, an FF card MainNotifiActivity; button1 opens the chat. */
	@Test
	public void newMessagePopsUpNotifiers() throws Exception {
		loginAs("alice", "alice123");
		waitUntil(() -> svc.getState() == 5, 15000);
		// At login no chat is open, so the card from public account 10003 starts
		// MainNotifiActivity.
		Intent ff = waitStarted(MainNotifiActivity.class);
		assertEquals(10003, ((ListBean) ff.getSerializableExtra("tar")).getUid());

		LimitIMRev bob = other("bob", "bob123");
		bob.Begin();
		waitUntil(() -> bob.getState() == 5, 15000);
		bob.SendMsg(10001, "在吗");
		Intent pop = waitStarted(ImNotifiActivity.class);
		// The incoming message is stored even though only the notifier, not the chat, is showing.
		assertEquals(1, count("msg = '在吗' and uid = 10011 and fromType = 1"));
		ListBean tar = (ListBean) pop.getSerializableExtra("tar");
		assertEquals(10011, tar.getUid());
		assertEquals("alice", ((LoginBean) pop.getSerializableExtra("login")).getLoginName());

		// Robolectric does not launch the notifier, so it is built from the captured intent.
		ActivityController<ImNotifiActivity> c = Robolectric.buildActivity(ImNotifiActivity.class, pop).setup();
		c.get().findViewById(R.id.button1).performClick();
		Intent chat = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(ImActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(10011, ((ListBean) chat.getSerializableExtra("tar")).getUid());
		assertScreenLocksBack(c);
		ActivityController<MainNotifiActivity> m = Robolectric.buildActivity(MainNotifiActivity.class, ff).setup();
		m.get().findViewById(R.id.button2).performClick();
		assertScreenLocksBack(m);
	}

	/** A notifier that took the bright wake lock and hid the keyguard gives both back when it is destroyed. */
	private void assertScreenLocksBack(ActivityController<?> c) {
		// While the notifier lives, the latest wake lock is held and a new keyguard lock reports
		// disabled; pause, stop and destroy must release the one and re-enable the other.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		KeyguardManager km = (KeyguardManager) c.get().getSystemService(Context.KEYGUARD_SERVICE);
		assertFalse(shadowOf(km.newKeyguardLock("test")).isEnabled());
		c.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(km.newKeyguardLock("test")).isEnabled());
	}

	/** Group text (and a picture, 0x41) out and text in through SakManager; the other member is bob's own SakManager. */
	@Test
	public void groupTextOutAndIn() throws Exception {
		LoginBean lb = loginAs("alice", "alice123");
		List<ImBean> bobGot = new CopyOnWriteArrayList<ImBean>();
		// An anonymous IMService overrides GetSakMsg, so bob's incoming group messages are
		// collected in bobGot instead of reaching any screen.
		SakManager bob = new SakManager("bob", "bob123", new IMService() {
			@Override
			public void GetSakMsg(ImBean ib) {
				bobGot.add(ib);
			}
		});
		ends.add(bob);
		bob.Start();
		// All three must be ready before the group chat opens, so both members are online when the
		// first text goes out.
		waitUntil(() -> svc.getState() == 5 && svc.sm.getState() == 4 && bob.getState() == 4, 15000);
		ImActivity a = open(lb, 10010, "测试群", 2, "");

		send(a, "大家好");
		// Alice's row at state 2 and one message at bob mean the text went out and arrived; bob
		// must see gid 10010 and sender uid 10001.
		waitUntil(() -> shows(a, "大家好", 0, 2) && bobGot.size() == 1, 5000);
		assertEquals("大家好", bobGot.get(0).getMsg());
		assertEquals(10010, bobGot.get(0).getGid());
		assertEquals(10001, bobGot.get(0).getUid());

		// a picture to the group: slot (0x41), upload (0x42), the members get "small/big"
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888);
		// A 4 by 4 bitmap is encoded to bytes and then to a hex string, passed as both the small
		// and the big image.
		String png = StrWithByte.bytesToHexStr(new HttpTool().getBitmapByte(bm));
		a.mService.sendBigToGroup(10010, png, png);
		// Success is bob's second message plus exactly one stored outgoing picture row (msgType 4,
		// state 2) with a nonzero mid.
		waitUntil(() -> bobGot.size() == 2 && count("gid = 10010 and msgType = 4 and fromType = 0 and msgState = 2 and mid <> 0") == 1, 5000);
		assertEquals("big", bobGot.get(1).getMsg());
		// The image field splits on '/' into two parts, the small and big pieces named in the
		// comment above.
		assertEquals(2, new String(bobGot.get(1).getImg()).split("/").length);

		bob.SendMSGGroup(1, 10010, "收到");
		waitUntil(() -> shows(a, "收到", 1, -1), 5000);
		// Bob's reply is stored under his uid 10011 within group 10010.
		assertEquals(1, count("msg = '收到' and gid = 10010 and uid = 10011 and msgType = 1"));
		assertNull(started(ImNotifiActivity.class));
	}

	/** Texts sent at once from several threads each get their own index, so every send result comes back. */
	@Test
	public void textsSentTogetherAllGetResults() throws Exception {
		LimitIMRev bob = other("bob", "bob123");
		List<Integer> results = new CopyOnWriteArrayList<Integer>();
		bob.setOnSendListener((res, req) -> results.add(req.getIndex()));
		bob.Begin();
		waitUntil(() -> bob.getState() == 5, 15000);
		Thread[] senders = new Thread[4];
		// Four threads each send 50 texts, 200 in total, all at the same time.
		for (int t = 0; t < senders.length; t++) {
			senders[t] = new Thread(() -> {
				for (int i = 0; i < 50; i++) {
					bob.SendMsg(10001, "hi " + i);
				}
			});
			senders[t].start();
		}
		for (Thread t : senders) {
			t.join();
		}
		waitUntil(() -> results.size() == 200, 10000);
		// 200 results with 200 distinct indexes show that no two sends shared an index.
		assertEquals(200, results.stream().distinct().count());
	}

	/** A dropped IM line is disconnected once, so the manager logs in again with its key (1), not from the start (0). */
	@Test
	public void droppedImLineLogsInAgainOnce() throws Exception {
		SakManager bob = new SakManager("bob", "bob123", new IMService());
		ends.add(bob);
		bob.Start();
		waitUntil(() -> bob.getState() == 4, 15000);
		boolean[] sawZero = new boolean[1];
		// The watcher polls bob's state every millisecond and remembers whether it ever reads 0
		// during the reconnect.
		Thread watch = new Thread(() -> {
			try {
				while (true) {
					sawZero[0] |= bob.getState() == 0;
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
				// done
			}
		});
		watch.start();
		// Dropping the IM line must lead back to state 4 without passing through 0.
		bob.getSakIm().disconnect();
		waitUntil(() -> bob.getState() == 4, 15000);
		// One more second is watched, so a late second disconnect would still be caught.
		Thread.sleep(1000);
		watch.interrupt();
		watch.join();
		assertFalse(sawZero[0]);
		assertEquals(4, bob.getState());
	}

	/** The dispatcher's reply read after the line was dropped is the empty failure bean. */
	@Test
	public void dispatcherReadAfterDisconnectIsEmpty() throws Exception {
		SakManager sm = new SakManager("bob", "bob123");
		// SakGet connects to the server's TCP port and is disconnected before anything is read.
		SakGet g = new SakGet(sm, "127.0.0.1", server.tcpPort);
		SakGetRead r = new SakGetRead(sm, g);
		g.disconnect();
		SakGetBean b = r.read();
		// Reading from the dropped line gives result 1 and an empty url instead of throwing.
		assertEquals(1, b.getResult());
		assertEquals("", b.getUrl());
	}

	/** A request to a dispatcher that has dropped the line raises its IOException. */
	@Test
	public void dispatcherRequestOnDroppedLineThrows() throws Exception {
		// A server socket with a backlog of one, on an ephemeral localhost port, plays the
		// dispatcher.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		SakGet g = new SakGet(new SakManager("bob", "bob123"), "127.0.0.1", ss.getLocalPort());
		Socket s = ss.accept();
		// Linger with timeout 0 makes close reset the connection instead of closing it normally,
		// and the 300 ms pause lets that reset reach the client.
		s.setSoLinger(true, 0);
		s.close();
		ss.close();
		Thread.sleep(300);
		try {
			// The request on the reset line must throw IOException; reaching fail means it did
			// not.
			g.request((byte) 0x0C, "bob".getBytes());
			fail("no IOException");
		} catch (IOException e) {
			// expected
		}
		g.disconnect();
	}
}
