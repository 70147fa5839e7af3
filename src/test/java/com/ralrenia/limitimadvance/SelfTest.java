/*
 * Drives the own profile screen (SelfActivity) and the screens it starts through Robolectric,
 * against the HTTP server that StandInTestBase starts on loopback before each test. Each test logs
 * in over HTTP and writes the login_info row with loggedIn, then opens the screen with that bean.
 * It clicks a button or menu grid item, builds the started screen with follow, fills it, and hands
 * its result back with answer. Effects are checked in three places: on-screen texts, rows in the
 * app's SQLite database read through one, and a fresh ClientLogin POST that shows what the server
 * kept. Background work is awaited with waitUntil, which idles the main looper until a condition
 * holds.
 */
package com.ralrenia.limitimadvance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The own profile screen, its menu and the résumé, through the real screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SelfTest extends StandInTestBase {

	/**
	 * Sends a form POST to the user port on loopback and parses the reply as JSON. kv alternates
	 * names and values, so ("loginName","bob","password","bob123") becomes two pairs; kv must have
	 * an even length.
	 */
	static JSONObject post(String path, String... kv) throws Exception {
		ArrayList<String[]> q = new ArrayList<String[]>();
		for (int i = 0; i < kv.length; i += 2)
			q.add(new String[] { kv[i], kv[i + 1] });
		// SakConfig.IMU_PORT holds the server's HTTP port because pointAt sets it before each
		// test.
		String res = new HttpTool().executePost("http://127.0.0.1:" + SakConfig.IMU_PORT + path, q);
		return new JSONObject(res);
	}

	/**
	 * Returns the first column of the first row as a string, or null when the query yields no row.
	 * For select count(*) this is a number text such as "0". The cursor is closed before
	 * returning.
	 */
	static String one(String sql, String... args) {
		Cursor c = db().rawQuery(sql, args);
		String r = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return r;
	}

	/** As LoginActivity leaves it: the bean from ClientLogin and its login_info row. */
	static LoginBean loggedIn(String name, String password) throws Exception {
		// The server login fills uid, names, sign, picture codes and key. State 1 and the row
		// below make the user look logged in to screens that read the database.
		LoginBean lb = login(name, password);
		lb.setState(1);
		// The column list and the values array must stay in the same order. img and imgb get the
		// avatar and background codes that later checks compare against.
		db().execSQL("insert into login_info(uid,loginName,password,userName,sign,img,imgb,state,key) values(?,?,?,?,?,?,?,?,?)",
				new Object[] { lb.getUid(), name, password, lb.getUserName(), lb.getSign(), lb.getAvatarCode(),
						lb.getBgImgCode(), 1, lb.getKey() });
		return lb;
	}

	/**
	 * Opens the menu with self_button3, then clicks grid item pos through a view made for that
	 * position. Positions follow the grid adapter's order as the tests use it: 0 name, 1 sign, 2
	 * avatar, 4 password, 5 cache, 6 exit or QR, 7 QR.
	 */
	static void menu(SelfActivity s, int pos) {
		s.findViewById(R.id.self_button3).performClick();
		GridView g = (GridView) s.self_menuView.findViewById(R.id.gridview);
		g.performItemClick(g.getAdapter().getView(pos, null, g), pos, pos);
	}

	@Test
	public void profileShowsNameSignVersionPicturesAndRows() throws Exception {
		LoginBean lb = loggedIn("alice", "alice123");
		final SelfActivity s = open(SelfActivity.class, lb);
		assertEquals("Alice", text(s, R.id.self_text1));
		assertEquals(lb.getSign(), text(s, R.id.self_text2));
		assertEquals("Ver. " + s.getString(R.string.app_versionName), text(s, R.id.self_text3));
		// The picture downloads are asynchronous. They count as done once face_img and back_img
		// each hold a row for this uid whose size column equals the bean's avatar and background
		// code.
		waitUntil(() -> lb.getAvatarCode().equals(one("select size from face_img where uid=?", "" + lb.getUid()))
				&& lb.getBgImgCode().equals(one("select size from back_img where uid=?", "" + lb.getUid())), 20000);
		ListView l2 = (ListView) s.findViewById(R.id.self_list2);
		assertEquals(4, l2.getAdapter().getCount());
		// 第一行 "面试邀请": 图标为 R.drawable.self_2，点击 -> self_ButtonClick(2)
		View row = l2.getAdapter().getView(0, null, l2);
		// The icon is identified by the resource it was created from, not by its pixels.
		assertEquals(R.drawable.self_2,
				shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		row.findViewById(R.id.self_Item).performClick();
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(SelfMSActivity.class.getName(), next.getComponent().getClassName());
		// self_button1 finishes the screen with RESULT_OK and returns a bean under "login" that
		// carries the same uid.
		s.findViewById(R.id.self_button1).performClick();
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals(lb.getUid(), ((LoginBean) shadowOf(s).getResultIntent().getSerializableExtra("login")).getUid());
	}

	@Test
	public void menuChangesNameAndSign() throws Exception {
		LoginBean lb = loggedIn("bob", "bob123");
		final SelfActivity s = open(SelfActivity.class, lb);
		// Item 0 starts ChangeNameActivity for a result, and follow builds that screen from the
		// recorded intent.
		menu(s, 0);
		ChangeNameActivity n = follow(s, ChangeNameActivity.class);
		type(n, R.id.editText1, "鲍勃");
		n.findViewById(R.id.button1).performClick();
		// answer delivers the name screen's result to SelfActivity. The header text and login_info
		// update only afterwards, so the test waits for them.
		answer(s, n);
		waitUntil(() -> text(s, R.id.self_text1).equals("鲍勃"), 20000);
		assertEquals("鲍勃", one("select userName from login_info where uid=?", "" + lb.getUid()));

		menu(s, 1);
		ChangeSignActivity g = follow(s, ChangeSignActivity.class);
		// The new sign mixes non-ASCII text with '&', so it checks that the value survives form
		// encoding and the URL-decoding of replies.
		type(g, R.id.editText1, "新的签名 & more");
		g.findViewById(R.id.button1).performClick();
		answer(s, g);
		waitUntil(() -> text(s, R.id.self_text2).equals("新的签名 & more"), 20000);
		assertEquals("新的签名 & more", one("select sign from login_info where uid=?", "" + lb.getUid()));

		// A fresh login shows that the server stored both values. Its fields arrive URL-encoded,
		// so they are decoded before comparing.
		JSONObject again = post("/IMUsers/ClientLogin", "loginName", "bob", "password", "bob123");
		assertEquals("鲍勃", URLDecoder.decode(again.getString("userName"), "utf-8"));
		assertEquals("新的签名 & more", URLDecoder.decode(again.getString("sign"), "utf-8"));
	}

	@Test
	public void menuChangesAvatarAndBackground() throws Exception {
		final LoginBean lb = loggedIn("carol", "carol123");
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		FileOutputStream out = new FileOutputStream(f);
		android.graphics.Bitmap.createBitmap(80, 80, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Gallery.path = f.getAbsolutePath();
		Robolectric.buildContentProvider(Gallery.class).create("self.pick");
		final SelfActivity s = open(SelfActivity.class, lb);
		final String face = lb.getAvatarCode(), back = lb.getBgImgCode();

		// Item 2 asks for ACTION_GET_CONTENT for a result. receiveResult then plays the picker and
		// returns a URI the provider serves.
		menu(s, 2);
		ShadowActivity.IntentForResult req = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, req.intent.getAction());
		shadowOf(s).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://self.pick/1")));
		// The upload counts as finished when login_info.img no longer holds the code the test
		// started with.
		waitUntil(() -> !face.equals(one("select img from login_info where uid=?", "" + lb.getUid())), 20000);
		// The background is picked by tapping self_img2, not through the menu.
		s.findViewById(R.id.self_img2).performClick();
		req = shadowOf(s).getNextStartedActivityForResult();
		shadowOf(s).receiveResult(req.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://self.pick/2")));
		waitUntil(() -> !back.equals(one("select imgb from login_info where uid=?", "" + lb.getUid())), 20000);

		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// The server's new codes must match the ones written locally. The avatar cache in face_img
		// must also catch up to the new code.
		JSONObject again = post("/IMUsers/ClientLogin", "loginName", "carol", "password", "carol123");
		assertEquals(one("select img from login_info where uid=?", "" + lb.getUid()), again.getString("avatarCode"));
		assertEquals(one("select imgb from login_info where uid=?", "" + lb.getUid()), again.getString("bgImgCode"));
		waitUntil(() -> again.optString("avatarCode").equals(one("select size from face_img where uid=?", "" + lb.getUid())), 20000);
	}

	@Test
	public void menuChangesPasswordAfterItsChecks() throws Exception {
		final LoginBean lb = loggedIn("dave", "dave123");
		final SelfActivity s = open(SelfActivity.class, lb);
		menu(s, 4);
		ChangePassActivity p = follow(s, ChangePassActivity.class);
		// Each row is old password, new password, repeat, and expected toast: empty old, differing
		// repeats, and a new password that is too short. After each row the screen must stay open.
		String[][] bad = { { "", "newpass1", "newpass1", "请输入完整" }, { "dave123", "newpass1", "newpass2", "两次输入不相同" },
				{ "dave123", "ab", "ab", "只允许6-15位的英文和数字组合" } };
		for (String[] b : bad) {
			type(p, R.id.editText1, b[0]);
			type(p, R.id.editText2, b[1]);
			type(p, R.id.editText3, b[2]);
			p.findViewById(R.id.button1).performClick();
			assertEquals(b[3], ShadowToast.getTextOfLatestToast());
			assertTrue(!p.isFinishing());
		}
		type(p, R.id.editText1, "dave123");
		type(p, R.id.editText2, "newpass1");
		type(p, R.id.editText3, "newpass1");
		p.findViewById(R.id.button1).performClick();
		// After a valid change, the change must show in login_info and in the test's bean. The
		// server must then accept the new password and refuse the old one.
		answer(s, p);
		waitUntil(() -> "newpass1".equals(one("select password from login_info where uid=?", "" + lb.getUid())), 20000);
		assertEquals("newpass1", lb.getPassword());
		assertTrue(post("/IMUsers/ClientLogin", "loginName", "dave", "password", "newpass1").getBoolean("success"));
		assertTrue(!post("/IMUsers/ClientLogin", "loginName", "dave", "password", "dave123").getBoolean("success"));
	}

	@Test
	public void wrongOldPasswordIsRefusedByTheServer() throws Exception {
		final LoginBean lb = loggedIn("bob", "bob123");
		final SelfActivity s = open(SelfActivity.class, lb);
		menu(s, 4);
		ChangePassActivity p = follow(s, ChangePassActivity.class);
		// These inputs pass every client-side check (the repeat matches and is 8 letters and
		// digits), so only the server can refuse the old password. The server is started afresh
		// before each test, so bob123 is valid here although another test changes bob.
		type(p, R.id.editText1, "notmine1");
		type(p, R.id.editText2, "newpass2");
		type(p, R.id.editText3, "newpass2");
		p.findViewById(R.id.button1).performClick();
		answer(s, p);
		waitUntil(() -> "修改密码时旧密码错误".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals("bob123", one("select password from login_info where uid=?", "" + lb.getUid()));
		assertTrue(post("/IMUsers/ClientLogin", "loginName", "bob", "password", "bob123").getBoolean("success"));
	}

	@Test
	public void menuClearsCacheShowsQrAndLogsOut() throws Exception {
		LoginBean lb = loggedIn("alice", "alice123");
		SelfActivity s = open(SelfActivity.class, lb);
		// All five cache tables must be empty after item 5.
		String[] tables = { "face_img", "back_img", "news_img", "temp_list", "cache_img" };
		// Rows are inserted into three tables by hand. face_img is filled by the screen's own
		// avatar download, which the next line waits for.
		db().execSQL("insert into news_img(uid,size,img) values(1,'x',null)");
		db().execSQL("insert into temp_list(uid,userName) values(1,'x')");
		db().execSQL("insert into cache_img(url,img) values('u',null)");
		waitUntil(() -> one("select count(*) from face_img") .equals("1"), 20000);
		menu(s, 5);
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
		for (String t : tables)
			assertEquals(t, "0", one("select count(*) from " + t));

		// Item 7 opens ShowWebActivity on SELF_URL with the user's uid.
		menu(s, 7);
		Intent web = shadowOf(s).getNextStartedActivity();
		assertEquals(ShowWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(SakConfig.SELF_URL, web.getStringExtra("url"));
		assertEquals(lb.getUid(), web.getLongExtra("uid", 0));

		// The flag is read when a screen is built, so a new SelfActivity is opened while it is
		// off. The flag is static and shared, so finally restores it even if an assertion fails.
		SakConfig.BUTTON_EXIT_ENABLE = false; // a 7-item menu: its last item is still the QR page
		try {
			SelfActivity s7 = open(SelfActivity.class, lb);
			menu(s7, 6);
			assertEquals(SakConfig.SELF_URL, shadowOf(s7).getNextStartedActivity().getStringExtra("url"));
			assertFalse(s7.isFinishing());
		} finally {
			SakConfig.BUTTON_EXIT_ENABLE = true;
		}
		// s was built with exit enabled, so its item 6 logs out: it finishes with RESULT_OK and a
		// bean whose state is 0.
		menu(s, 6);
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		assertEquals(0, ((LoginBean) shadowOf(s).getResultIntent().getSerializableExtra("login")).getState());
	}

	@Test
	public void resumeLoadsAndEditsARow() throws Exception {
		LoginBean lb = loggedIn("alice", "alice123");
		final SelfInfoActivity s = open(SelfInfoActivity.class, lb);
		final ListView l1 = (ListView) s.findViewById(R.id.list1);
		final ListView l2 = (ListView) s.findViewById(R.id.list2);
		// The lists get adapters only after the résumé has loaded, hence the wait before counting
		// 10 and 17 rows.
		waitUntil(() -> l1.getAdapter() != null, 20000);
		assertEquals(10, l1.getAdapter().getCount());
		assertEquals(17, l2.getAdapter().getCount());
		TextView v = (TextView) l2.getAdapter().getView(12, null, l2).findViewById(R.id.textView2);
		assertEquals("身份证", v.getText().toString());

		// Row 4 opens SelfEditActivity prefilled with element 1 of that row's String[] item.
		l1.getAdapter().getView(4, null, l1).findViewById(R.id.self_info_item).performClick();
		SelfEditActivity e = follow(s, SelfEditActivity.class);
		assertEquals(((String[]) l1.getAdapter().getItem(4))[1], text(e, R.id.editText1));
		type(e, R.id.editText1, "云南大学");
		e.findViewById(R.id.button2).performClick();
		answer(s, e);
		// After answer, row 4 shows the edited value without a new load.
		v = (TextView) l1.getAdapter().getView(4, null, l1).findViewById(R.id.textView2);
		assertEquals("云南大学", v.getText().toString());
	}
}
