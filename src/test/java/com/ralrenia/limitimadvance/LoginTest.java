/*
 * Robolectric tests drive LoginActivity through its real fields and buttons, then check what it
 * starts, what it shows and what it writes to the local database reached through db(). open and
 * login are the shared steps, and MainTest reuses both to reach MainActivity. open marks the
 * welcome as seen and builds the activity. login types the credentials, clicks, waits for the
 * screen to finish or for a toast, and returns the MainActivity intent, which is null when the
 * login failed. The tests expect the seeded accounts to exist, for example alice logging in as uid
 * 10001, and they follow the order open, login, inspect.
 */
package com.ralrenia.limitimadvance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ralrenia.util.SakConfig;

/** The login screen, the welcome, register/forgot and the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandInTestBase {

	/** Opens the login screen as a returning user (welcome already seen). */
	static LoginActivity open(boolean focus) {
		// Clearing isfirst before the activity is built keeps LoginActivity from starting
		// FirstActivity. firstStartShowsWelcomeAndTapClosesIt skips this step on purpose so it can
		// see the welcome.
		db().execSQL("update init_info set isfirst = 0");
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		// Focus is given only by the tests that expect LoginActivity to act on its own at
		// start-up, such as forwarding a stored login. The other tests keep it unfocused so the
		// login form stays put.
		if (focus) {
			c.windowFocusChanged(true);
		}
		idle();
		return c.get();
	}

	/** Types the name and password, taps button1 and returns the MainActivity intent it starts. */
	static Intent login(LoginActivity a, String ln, String pa) throws InterruptedException {
		a.et1.setText(ln);
		a.et2.setText(pa);
		a.bt1.performClick();
		ShadowActivity sa = shadowOf(a);
		waitUntil(() -> a.isFinishing() || ShadowToast.getTextOfLatestToast() != null, 10000);
		// Returns null when no activity was started, which is how a rejected login is detected.
		return sa.getNextStartedActivity();
	}

	@Test
	public void lastLoginNameShownAndButton4SwitchesBack() {
		// A saved row with state 0 is expected to show its name read-only in tv1 and to hide the
		// editable et1.
		db().execSQL("insert into login_info(uid, loginName, password, state) values(?, ?, ?, ?)",
				new Object[] { 10001, "alice", "alice123", 0 });
		LoginActivity a = open(false);
		assertEquals(View.VISIBLE, a.tv1.getVisibility());
		assertEquals("alice", a.tv1.getText().toString());
		assertEquals(View.GONE, a.et1.getVisibility());
		// bt4 switches back to typing a different name and hides itself.
		a.bt4.performClick();
		assertEquals(View.GONE, a.tv1.getVisibility());
		assertEquals(View.VISIBLE, a.et1.getVisibility());
		assertEquals(View.GONE, a.bt4.getVisibility());
	}

	@Test
	public void loginStoresLoginInfoAndOpensMain() throws Exception {
		LoginActivity a = open(false);
		Intent main = login(a, "alice", "alice123");
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The logged-in user travels to MainActivity as a serialized LoginBean under the extra key
		// login.
		LoginBean lb = (LoginBean) main.getExtras().getSerializable("login");
		assertEquals(10001, lb.getUid());
		Cursor c = db().rawQuery("select * from login_info", null);
		// Exactly one login_info row with 15 columns. Column 1 holds the login name, 3 the display
		// name, 11 the state (1 after login, which stateOneGoesStraightToMain relies on) and 12
		// the same key the bean carries.
		assertEquals(1, c.getCount());
		assertEquals(15, c.getColumnCount());
		c.moveToFirst();
		assertEquals("alice", c.getString(1));
		assertEquals("Alice", c.getString(3));
		assertEquals(1, c.getInt(11));
		assertEquals(lb.getKey(), c.getString(12));
		c.close();
	}

	@Test
	public void wrongPasswordShowsToastAndEmptyFieldSendsNothing() throws Exception {
		LoginActivity a = open(false);
		a.et1.setText("alice");
		a.et2.setText("");
		a.bt1.performClick();
		// With the password empty, the click must open no dialog. The check comes after idle so
		// any posted work has had a chance to run.
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		// A wrong password starts nothing, so login returns null and a toast carries the error
		// text.
		assertNull(login(a, "alice", "wrong"));
		assertEquals("用户名或密码不正确！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stateOneGoesStraightToMain() throws Exception {
		// A successful login leaves state 1 in login_info. A second LoginActivity given focus then
		// finishes at once and forwards the stored user without any typing.
		login(open(false), "alice", "alice123");
		LoginActivity again = open(true);
		assertTrue(again.isFinishing());
		Intent main = shadowOf(again).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("alice", ((LoginBean) main.getExtras().getSerializable("login")).getLoginName());
	}

	@Test
	public void firstStartShowsWelcomeAndTapClosesIt() {
		// Built without open, so isfirst is left as found, and gaining focus makes LoginActivity
		// start FirstActivity for a result.
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		c.windowFocusChanged(true);
		ShadowActivity.IntentForResult first = shadowOf(c.get()).getNextStartedActivityForResult();
		assertEquals(FirstActivity.class.getName(), first.intent.getComponent().getClassName());
		FirstActivity f = Robolectric.buildActivity(FirstActivity.class, first.intent).setup().get();
		f.findViewById(R.id.textView1).performClick();
		assertTrue(f.isFinishing());
		// The cancelled result is passed back by hand. Afterwards init_info.isfirst must be 0, so
		// the welcome is not shown again.
		shadowOf(c.get()).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
		Cursor cur = db().rawQuery("select isfirst from init_info", null);
		cur.moveToFirst();
		assertEquals(0, cur.getInt(0));
		cur.close();
	}

	@Test
	public void registerPageLogsInWithItsCommand() throws Exception {
		LoginActivity a = open(false);
		a.bt3.performClick();
		// bt3 opens the forgot-password page through the url extra. Its result is not followed.
		assertEquals(SakConfig.FORGET_URL, shadowOf(a).getNextStartedActivityForResult().intent.getStringExtra("url"));
		a.bt2.performClick();
		ShadowActivity.IntentForResult reg = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ShowWebActivity.class.getName(), reg.intent.getComponent().getClassName());
		assertEquals(SakConfig.REG_URL, reg.intent.getStringExtra("url"));
		ShowWebActivity web = Robolectric.buildActivity(ShowWebActivity.class, reg.intent).setup().get();
		WebView wv = (WebView) web.findViewById(R.id.web1);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv,
				"sakWeb://option=tologin,lname=bob,password=bob123");
		assertTrue(web.isFinishing());
		// receiveResult feeds the web screen's result code and intent into the login screen's
		// onActivityResult, because the two activities were built separately.
		shadowOf(a).receiveResult(reg.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		waitUntil(a::isFinishing, 10000);
		Intent main = shadowOf(a).getNextStartedActivity();
		assertEquals("bob", ((LoginBean) main.getExtras().getSerializable("login")).getLoginName());
	}

	@Test
	public void newerServerVersionDownloadsTheUpdate() throws Exception {
		// Bumps the version in the seed data from 1 to 2, which LoginActivity is expected to offer
		// as an update in an AlertDialog.
		restartStandIn(seedData().replaceFirst("\"version\": 1", "\"version\": 2"));
		LoginActivity a = open(false);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
		// Accepting downloads the file to external storage under UPDATE_SAVENAME. The activity
		// then finishes and starts an ACTION_VIEW intent with the package-archive MIME type.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(a::isFinishing, 10000);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertTrue(new File(Environment.getExternalStorageDirectory(), SakConfig.UPDATE_SAVENAME).length() > 0);
	}
}
