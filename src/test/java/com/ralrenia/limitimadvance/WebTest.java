/*
 * Covers ShowWebActivity, ShowWebNewActivity and ShowNewsActivity, each opened with the extras
 * that page builds. The PostingWebView shadow records postUrl calls, so a test can tell whether a
 * page was POSTed and with which body; forgetPosts clears that record before each test. navigate
 * and title call the screen's WebViewClient and WebChromeClient directly, as a loaded page would.
 * Replies that arrive in the background are awaited through waitForStart.
 */
package com.ralrenia.limitimadvance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrenia.util.SakConfig;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.RecordingWXAPI;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browsers and the news page. A WebView loads nothing here: the tests play the page's part
 * through the activity's own WebViewClient / WebChromeClient / DownloadListener. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebTest.PostingWebView.class)
public class WebTest extends StandInTestBase {

	/** Records what a POST load would send (the stock shadow does not). */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Static and shared by every WebView in the test, so only the last POST is kept.
		 */
		static String url;
		static String body;

		@Implementation
		protected void postUrl(String u, byte[] b) {
			url = u;
			// Decodes with the platform default charset, which is enough for the ASCII form bodies
			// checked here.
			body = new String(b);
		}
	}

	@Before
	public void forgetPosts() {
		// The statics outlive each test, so they are cleared here to keep one test's POST from
		// passing another's check.
		PostingWebView.url = PostingWebView.body = null;
	}

	static Intent page(LoginBean lb, String url) {
		Intent i = new Intent().putExtra("url", url);
		// With lb null the intent carries only the url, as for the pages opened before login.
		if (lb != null)
			i.putExtra("login", lb).putExtra("uid", lb.getUid()).putExtra("username", lb.getLoginName());
		return i;
	}

	static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.web1);
	}

	/** The page navigates to url (a link or a sakWeb command). */
	static void navigate(Activity a, String url) {
		WebView w = web(a);
		// The boolean returned is ignored; effects are seen through started activities or loaded
		// URLs.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
	}

	static void title(Activity a, String t) {
		WebView w = web(a);
		shadowOf(w).getWebChromeClient().onReceivedTitle(w, t);
	}

	@Test
	public void jobPageIsPostedWithTheUserAndAToimLinkOpensTheChat() throws Exception {
		LoginBean lb = login("alice", "alice123", "2");
		String url = SakConfig.QZ_URL + "?jid=1&isA=1";
		ShowWebActivity a = open(ShowWebActivity.class, page(lb, url));
		// Without isGet the page is POSTed, with a form body naming the user's uid and login name.
		assertEquals(url, PostingWebView.url);
		assertEquals("sakWebPostIMID=" + lb.getUid() + "&sakWebPostLoginName=alice", PostingWebView.body);

		// 按登录名找：问服务器
		navigate(a, "http://127.0.0.1/x/example-app:sakWeb://option=toim,uid=0,lname=bob");
		Intent im = waitForStart(a);
		assertEquals(ImActivity.class.getName(), im.getComponent().getClassName());
		ListBean tar = (ListBean) im.getSerializableExtra("tar");
		assertEquals(10011L, tar.getUid());
		assertEquals("Bob", tar.getUserName());
		assertEquals("alice", ((LoginBean) im.getSerializableExtra("login")).getLoginName());

		// 按uid找：本地没有就问服务器，并记进temp_list
		navigate(a, "example-app:sakWeb://option=toim,uid=10021,lname=carol");
		assertEquals("Carol", ((ListBean) waitForStart(a).getSerializableExtra("tar")).getUserName());
		Cursor c = db().rawQuery("select userName from temp_list where uid = ?", new String[] { "10021" });
		assertTrue(c.moveToFirst());
		assertEquals("Carol", c.getString(0));
		c.close();
	}

	static Intent waitForStart(final Activity a) throws InterruptedException {
		// The one-element array lets the lambda hand the started intent out. The wait polls for up
		// to 10 seconds.
		final Intent[] got = new Intent[1];
		waitUntil(() -> (got[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
		return got[0];
	}

	@Test
	public void getLoadAndTologinTitleHandsNameAndPasswordBack() throws Exception {
		String url = SakConfig.REG_URL;
		// isGet makes the screen load the url with GET, so nothing is POSTed.
		ShowWebActivity a = open(ShowWebActivity.class, page(null, url).putExtra("isGet", true));
		assertEquals(url, shadowOf(web(a)).getLastLoadedUrl());
		assertNull(PostingWebView.url);

		// A page title holding the tologin command finishes the screen with RESULT_OK and the name
		// and password under "ln" and "pa".
		title(a, "sakWeb://option=tologin,lname=dave,password=dave123");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("dave", shadowOf(a).getResultIntent().getStringExtra("ln"));
		assertEquals("dave123", shadowOf(a).getResultIntent().getStringExtra("pa"));
	}

	@Test
	public void shareTitleOpensTheGridForWeChatAndSms() throws Exception {
		LoginBean lb = login("alice", "alice123", "2");
		String url = SakConfig.QZ_URL + "?jid=4&isA=1";
		ShowWebActivity a = open(ShowWebActivity.class, page(lb, url).putExtra("isGet", true));
		// RecordingWXAPI.SENT is static, so entries from earlier tests are cleared first.
		RecordingWXAPI.SENT.clear();
		// 分享页是从职位页点进来的
		shadowOf(web(a)).setCanGoBack(true);
		title(a, "Share");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		GridView g = (GridView) d.findViewById(R.id.gridview);
		assertEquals(4, g.getAdapter().getCount());
		View item = g.getAdapter().getView(1, null, g);
		assertEquals("朋友圈", ((TextView) item.findViewById(R.id.item_text)).getText().toString());
		assertEquals(R.drawable.pyq0,
				shadowOf(((ImageView) item.findViewById(R.id.item_image)).getDrawable()).getCreatedFromResId());

		// Item 1 dismisses the dialog and sends a timeline request whose web page URL is the page
		// URL plus "&customerindexid=1", with a thumbnail attached.
		g.performItemClick(null, 1, 1);
		assertTrue(!d.isShowing());
		assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
		SendMessageToWX.Req req = (SendMessageToWX.Req) RecordingWXAPI.SENT.get(0);
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertEquals(url + "&customerindexid=1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
		assertNotNull(req.message.thumbData);

		title(a, "Share");
		// Item 2 starts an ACTION_VIEW on "smsto:" whose sms_body ends with the same shared link.
		g.performItemClick(null, 2, 2);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").endsWith(url + "&customerindexid=1"));

		// 取消：不分享
		title(a, "Share");
		// Item 3 cancels: SENT stays at the single request from item 1, and no activity starts.
		g.performItemClick(null, 3, 3);
		assertEquals(1, RecordingWXAPI.SENT.size());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void linksLoadInPlaceOrTheOfflinePageAndDownloadsOpenOutside() throws Exception {
		ShowWebActivity a = open(ShowWebActivity.class, page(null, SakConfig.FORGET_URL).putExtra("isGet", true));
		String link = SakConfig.QZ_URL + "?jid=2";
		// With a network, an ordinary link is loaded in place.
		navigate(a, link);
		assertEquals(link, shadowOf(web(a)).getLastLoadedUrl());

		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the same link loads the bundled offline page instead. The
		// asset's text is then read to confirm it is that page.
		shadowOf(cm).setActiveNetworkInfo(null);
		navigate(a, link);
		assertEquals("file:///android_asset/local/404.html", shadowOf(web(a)).getLastLoadedUrl());
		InputStream in = a.getAssets().open("local/404.html");
		assertTrue(new String(in.readAllBytes(), "utf-8").contains("网络不可用"));
		in.close();

		String file = "http://127.0.0.1/files/resume.doc";
		// A download is passed out as an ACTION_VIEW of the file URL.
		shadowOf(web(a)).getDownloadListener().onDownloadStart(file, "ua", "attachment", "application/msword", 10);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(file, view.getDataString());

		a.findViewById(R.id.button1).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void trimmedBrowserPostsHandsLoginBackAndClosesOnBack() throws Exception {
		LoginBean lb = login("bob", "bob123", "2");
		String url = SakConfig.QZ_URL + "?m51=1&isA=1";
		// The trimmed browser POSTs the same body. Its sakWeb commands arrive as links, not
		// titles, and tologin finishes it with "ln" set.
		ShowWebNewActivity a = open(ShowWebNewActivity.class, page(lb, url));
		assertEquals("sakWebPostIMID=" + lb.getUid() + "&sakWebPostLoginName=bob", PostingWebView.body);
		navigate(a, "example-app:sakWeb://option=toim,uid=0,lname=carol");
		assertEquals("Carol", ((ListBean) waitForStart(a).getSerializableExtra("tar")).getUserName());
		navigate(a, "example-app:sakWeb://option=tologin,lname=bob,password=bob123");
		assertTrue(a.isFinishing());
		assertEquals("bob", shadowOf(a).getResultIntent().getStringExtra("ln"));

		// A separate instance checks that button1 alone closes the screen.
		ShowWebNewActivity b = open(ShowWebNewActivity.class, page(lb, url));
		b.findViewById(R.id.button1).performClick();
		assertTrue(b.isFinishing());
	}

	@Test
	public void newsShowsTitleTextAndPictureAndOpensTheArticle() throws Exception {
		LoginBean lb = login("alice", "alice123", "2");
		String url = SakConfig.QZ_URL + "?jid=6&isA=1";
		// The img extra 77 is the picture id. The picture is fetched and cached in news_img under
		// uid 77, and the wait ends once the drawable is a bitmap not created from the jiazai
		// resource.
		Intent i = page(lb, url).putExtra("img", 77L).putExtra("tit", "招聘会").putExtra("text", "本周六举行")
				.putExtra("isGet", true);
		ShowNewsActivity a = open(ShowNewsActivity.class, i);
		assertEquals("招聘会", ((TextView) a.findViewById(R.id.textview2)).getText().toString());
		assertEquals("本周六举行", ((TextView) a.findViewById(R.id.textview3)).getText().toString());
		final ImageView iv = (ImageView) a.findViewById(R.id.imageview1);
		waitUntil(() -> iv.getDrawable() instanceof BitmapDrawable
				&& shadowOf(iv.getDrawable()).getCreatedFromResId() != R.drawable.jiazai, 10000);
		Cursor c = db().rawQuery("select img from news_img where uid = ?", new String[] { "77" });
		assertTrue(c.moveToFirst());
		c.close();

		// button2 opens the article with isGet true, while button4 opens it without isGet, so that
		// page is POSTed.
		a.findViewById(R.id.button2).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(url, web.getStringExtra("url"));
		assertTrue(web.getBooleanExtra("isGet", false));
		a.findViewById(R.id.button4).performClick();
		assertTrue(!shadowOf(a).getNextStartedActivity().hasExtra("isGet"));

		// With an empty url both article buttons are hidden, and button1 still closes the screen.
		ShowNewsActivity b = open(ShowNewsActivity.class, page(lb, "").putExtra("tit", "通知").putExtra("text", ""));
		assertEquals(View.GONE, b.findViewById(R.id.button2).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.button4).getVisibility());
		b.findViewById(R.id.button1).performClick();
		assertTrue(b.isFinishing());
	}
}
