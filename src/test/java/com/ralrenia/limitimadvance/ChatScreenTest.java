/*
 * Drives the chat screen under Robolectric against the running IMService: most tests log alice in,
 * open ImActivity on a ListBean target, act on its views and wait until the newest row in the
 * unwrapped list adapter matches. Tests needing a live peer call aliceOnlineWithBob, which starts
 * a second LimitIMRev client in bob whose messages collect in bobGot, so a send is checked on both
 * ends; endBob closes it after each test. FakeMedia answers content URIs with files for the
 * gallery, camera and save paths. rows, last, lastRowView and shownHeight read the newest row both
 * as data and as shown.
 */
package com.ralrenia.limitimadvance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.ralrenia.sak.LimitIMRev;
import com.ralrenia.sak.socket.SakMsgBean;
import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;

/** The chat screen (ImActivity, its rows, ShowImageActivity) through the real IMService and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest extends StandInTestBase {
	/**
	 * Bound by most tests; publicMenuPopupHandsOnTheClick reads its sm state.
	 */
	IMService service;
	/**
	 * Stays null unless aliceOnlineWithBob ran, which is why endBob checks before calling End.
	 */
	LimitIMRev bob;
	/**
	 * Filled by the listener on the client's thread and read by the test thread, so every access
	 * locks the list itself.
	 */
	final List<SakMsgBean> bobGot = new ArrayList<SakMsgBean>();

	@After
	public void endBob() {
		if (bob != null) {
			bob.End();
		}
	}

	static ListBean bobTar() {
		ListBean t = new ListBean();
		t.setUid(10011);
		t.setUserName("Bob");
		return t;
	}

	/** alice logs in as LoginActivity would keep her, the real IMService goes online, bob is online elsewhere. */
	LoginBean aliceOnlineWithBob() throws Exception {
		// The login_info row is what lets the bound service log in on its own;
		// voiceWhileNotOnlineIsRefused leaves it out and the service stays offline.
		LoginBean lb = login("alice", "alice123");
		try (SQLiteDatabase db = db()) {
			db.execSQL("insert into login_info(uid, loginName, password, userName, img, state, key) values(?,?,?,?,?,?,?)",
					new Object[] { lb.getUid(), "alice", "alice123", "Alice", lb.getAvatarCode(), 1, lb.getKey() });
		}
		IMService s = service = bindIMService();
		// The peer connects to the same server as a separate device.
		bob = new LimitIMRev(SakConfig.SERVER_IP, SakConfig.SERVER_PORT + "", "bob", "bob123", "bob-phone");
		bob.setOnGetMsgListener(b -> { synchronized (bobGot) { bobGot.add(b); } });
		bob.Begin();
		// Both clients must report state 5 within 15 seconds before a test may send.
		waitUntil(() -> s.getState() == 5 && bob.getState() == 5, 15000);
		return lb;
	}

	/**
	 * The list wraps its adapter in a HeaderViewListAdapter, so the message adapter is unwrapped.
	 * Null means no adapter is set yet, which the wait conditions check first.
	 */
	static Adapter rows(ImActivity a) {
		MyListView lv = (MyListView) a.findViewById(R.id.im_list);
		return lv.getAdapter() == null ? null : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	static ImBean last(ImActivity a) {
		Adapter r = rows(a);
		// Returns null when there is no adapter or no rows, so conditions like last(a) != null
		// guard the getters that follow.
		return r == null || r.getCount() == 0 ? null : (ImBean) r.getItem(r.getCount() - 1);
	}

	/** The view of the newest row as the list shows it (the list scrolls to the end on each load). */
	static View lastRowView(ImActivity a) {
		MyListView lv = (MyListView) a.findViewById(R.id.im_list);
		// idle() runs before reading children so the latest load has been laid out; the last child
		// is then the newest row.
		idle();
		return lv.getChildAt(lv.getChildCount() - 1);
	}

	/** Height of the picture the newest row shows, -1 while it shows none. */
	static int shownHeight(ImActivity a) {
		Object d = ((ImageView) lastRowView(a).findViewById(R.id.tv_content)).getDrawable();
		// A 32 by 20 picture shown as-is gives 20; a null or non-bitmap drawable gives -1.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getHeight() : -1;
	}

	SakMsgBean bobReceived(int type) throws InterruptedException {
		// Waits up to 20 seconds for a message of the given type and returns the first such one
		// that arrived, so later messages of that type are not seen.
		waitUntil(() -> { synchronized (bobGot) { return bobGot.stream().anyMatch(b -> b.getType() == type); } }, 20000);
		synchronized (bobGot) {
			return bobGot.stream().filter(b -> b.getType() == type).findFirst().get();
		}
	}

	static byte[] png(int rgb, int w, int h) throws Exception {
		// Every pixel gets the same color, then ImageIO encodes PNG bytes, giving real images
		// whose decoded heights the tests can compare.
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++)
			for (int y = 0; y < h; y++)
				im.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	/** The conversation shows in MyListView (newest 11 rows), a pull-down adds 7 older rows. */
	@Test
	public void openChatShowsConversationAndPullDownLoadsOlder() throws Exception {
		LoginBean lb = login("alice", "alice123");
		try (SQLiteDatabase db = db()) {
			// Twenty rows for bobTar's uid 10011 with one-second steps, so time order is m0 to m19
			// and fromType alternates 0 and 1; showing the newest 11 gives m9 to m19.
			for (int i = 0; i < 20; i++) {
				db.execSQL("insert into msg_list(mid, uid, gid, msg, fromType, msgType, time, msgState) values(?,?,?,?,?,?,?,?)",
						new Object[] { 0, 10011, 0, "m" + i, i % 2, 1, String.format("2026-12-01 10:00:%02d", i), 2 });
			}
		}
		service = bindIMService();
		ImActivity a = openChat(lb, bobTar());
		MyListView lv = (MyListView) a.findViewById(R.id.im_list);
		waitUntil(() -> rows(a) != null && rows(a).getCount() == 11, 5000);
		assertEquals("Bob", ((TextView) a.findViewById(R.id.im_title)).getText().toString());
		assertEquals("m19", last(a).getMsg());
		assertEquals("m19", ((TextView) lastRowView(a).findViewById(R.id.tv_content)).getText().toString());
		// the sender's name comes from ClientDetailed through NameLoader
		waitUntil(() -> "Bob".equals(((TextView) lastRowView(a).findViewById(R.id.textView1)).getText().toString()), 5000);
		// Scrolls to the first row so the drag below starts at the top of the list.
		lv.setSelection(0);
		idle();
		long t = SystemClock.uptimeMillis();
		// A drag from y 5 to y 400 over 150 ms: down, two moves, then up.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 150, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 400, 0));
		// 11 plus 7 older rows is 18, so the first row is now m2, with m0 and m1 still unloaded.
		waitUntil(() -> rows(a).getCount() == 18, 5000);
		assertEquals("m2", ((ImBean) rows(a).getItem(0)).getMsg());
		// a row type with no layout (msgType 6) gets a view of its own, not null or a recycled row
		ImBean odd = new ImBean();
		odd.setMsgType(6);
		// An adapter built straight from one msgType 6 row, outside the activity's list data.
		ImAdapter ad = new ImAdapter(a, java.util.Collections.singletonList(odd));
		assertNotNull(ad.getView(0, null, lv));
		View row = lastRowView(a);
		// Passing the shown row as convertView must not hand that same view back.
		assertNotSame(row, ad.getView(0, row, lv));
	}

	/** A long press on im_voice_b records, the release sends the recording; tapping the voice row plays it. */
	@Test
	public void voiceRecordedOnLongPressIsSentOnReleaseAndPlaysOnTap() throws Exception {
		LoginBean lb = aliceOnlineWithBob();
		ImActivity a = openChat(lb, bobTar());
		// Switches the input to voice mode, which makes im_voice_b visible.
		a.findViewById(R.id.im_voice).performClick();
		View rec = a.findViewById(R.id.im_voice_b);
		assertEquals(View.VISIBLE, rec.getVisibility());
		assertTrue(rec.performLongClick());
		assertEquals(View.VISIBLE, a.findViewById(R.id.wait).getVisibility());
		// what the microphone recorded (Robolectric's MediaRecorder writes nothing)
		byte[] voice = "#!AMR\nsome voice".getBytes();
		// The recording is written at this path before release because the release sends this
		// file's contents, as the byte check on bob's side shows.
		File f = new File(Environment.getExternalStorageDirectory(), "audiorecordtest.3gp");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(voice);
		}
		long t = SystemClock.uptimeMillis();
		// The ACTION_UP hides wait and sends the file.
		rec.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(View.GONE, a.findViewById(R.id.wait).getVisibility());
		SakMsgBean got = bobReceived(2);
		// Type 2 carries the voice bytes in img, unchanged.
		assertEquals(new String(voice), new String(got.getImg()));
		// Waits for the sent voice row to reach msgState 2 before tapping it.
		waitUntil(() -> last(a) != null && last(a).getMsgType() == 2 && last(a).getMsgState() == 2, 20000);

		MediaPlayer[] player = new MediaPlayer[1];
		// The create listener captures the player the row makes, and addMediaInfo gives that path
		// a 1000 ms duration so the shadow player can start it.
		ShadowMediaPlayer.setCreateListener((p, sp) -> player[0] = p);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Deleting the file first shows that the tap rewrites it from the stored message: it ends
		// with the voice's length again.
		f.delete();
		lastRowView(a).findViewById(R.id.tv_content).performClick();
		assertTrue(player[0].isPlaying());
		assertEquals(voice.length, f.length());
	}

	/** The MediaStore as the gallery and the camera leave it: content uri -> file. */
	public static class FakeMedia extends ContentProvider {
		/**
		 * Static and only ever added to; the camera's output URI lands here through insert, and
		 * gallery picks are put in by the test.
		 */
		static final HashMap<String, File> files = new HashMap<String, File>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			// One row whose DATA column holds the file path, which is how a content URI is turned
			// into a file; only registered URIs resolve.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { files.get(uri.toString()).getAbsolutePath() });
			return c;
		}

		public Uri insert(Uri uri, ContentValues values) {
			// The map size is read before put, so on an empty map the URI ends in /1 while the
			// file is media0.png.
			Uri u = Uri.withAppendedPath(uri, "" + (files.size() + 1));
			files.put(u.toString(), new File(Environment.getExternalStorageDirectory(), "media" + files.size() + ".png"));
			return u;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Opens the mapped file with the parsed mode string, so writes from the camera or the
			// save button land in that file.
			return ParcelFileDescriptor.open(files.get(uri.toString()), ParcelFileDescriptor.parseMode(mode));
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		/**
		 * Updates report one row changed and deletes report none, without touching the map.
		 */
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 1;
		}

		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}
	}

	static void write(File f, byte[] b) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(b);
		}
	}

	/** A picture from the gallery and one from the camera are sent small and big; the rows show the small one. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryAndCameraPicturesAreSentSmallAndBig() throws Exception {
		Robolectric.setupContentProvider(FakeMedia.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LoginBean lb = aliceOnlineWithBob();
		ImActivity a = openChat(lb, bobTar());

		a.findViewById(R.id.im_more).performClick();
		// select_button1 under im_more starts an ACTION_GET_CONTENT pick, whose result is fed back
		// below.
		a.findViewById(R.id.select_button1).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// The gallery's answer: URI id 77 mapped to a 400 by 256 photo.
		Uri chosen = Uri.parse("content://media/external/images/media/77");
		File photo = new File(Environment.getExternalStorageDirectory(), "photo.png");
		write(photo, png(0x3366cc, 400, 256));
		FakeMedia.files.put(chosen.toString(), photo);
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		SakMsgBean got = bobReceived(4);
		// Type 4 text holds two parts split by '/', one for each size sent.
		assertEquals(2, got.getText().split("/").length);
		waitUntil(() -> last(a) != null && last(a).getMsgType() == 4 && last(a).getMsgState() == 2, 20000);
		// The row shows the small copy at 64 pixels high, not the photo's 256.
		assertEquals(64, shownHeight(a));

		int before = rows(a).getCount();
		a.findViewById(R.id.im_more).performClick();
		a.findViewById(R.id.select_button4).performClick();
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The screen chose this output URI through FakeMedia.insert, so it already maps to a file
		// the shot is written into; the result intent carries no data.
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write(FakeMedia.files.get(out.toString()), png(0xcc3333, 384, 512));
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		waitUntil(() -> rows(a).getCount() == before + 1 && last(a).getMsgState() == 2, 20000);
		// A portrait 384 by 512 shot also shows 64 high.
		assertEquals(64, shownHeight(a));
	}

	/** A picture from bob shows small; a tap opens ShowImageActivity, which loads the big one and saves it. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void receivedPictureOpensBigInViewerAndSaves() throws Exception {
		Robolectric.setupContentProvider(FakeMedia.class, "media");
		LoginBean lb = aliceOnlineWithBob();
		ImActivity a = openChat(lb, bobTar());
		// The peer sends a 32 by 20 small copy and a 300 by 200 big copy of one picture to 10001.
		bob.SendImage(10001, png(0x22aa22, 32, 20), png(0x22aa22, 300, 200));
		waitUntil(() -> last(a) != null && last(a).getMsgType() == 4 && last(a).getFromType() == 1, 20000);
		// A height of 20 means the row shows the small copy.
		waitUntil(() -> shownHeight(a) == 20, 20000);

		lastRowView(a).findViewById(R.id.tv_content).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowImageActivity.class.getName(), open.getComponent().getClassName());
		// Starts the viewer from the exact intent the row launched.
		ShowImageActivity v = Robolectric.buildActivity(ShowImageActivity.class, open).setup().get();
		MyImageView big = (MyImageView) v.findViewById(R.id.img1);
		waitUntil(() -> big.getVisibility() == View.VISIBLE, 20000);
		// A height of 200 means the viewer shows the big copy.
		assertEquals(200, ((BitmapDrawable) big.getDrawable()).getBitmap().getHeight());
		// The fetched big copy is also stored in imgb of the message's row.
		try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("select imgb from msg_list where mid = ?", new String[] { last(a).getMid() + "" })) {
			assertTrue(c.moveToFirst() && c.getBlob(0).length > 0);
		}

		v.findViewById(R.id.button2).performClick();
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		// Saving must leave a non-empty file among FakeMedia's entries and must not broadcast
		// ACTION_MEDIA_MOUNTED.
		assertTrue(FakeMedia.files.values().stream().anyMatch(f -> f.length() > 0));
		assertTrue(shadowOf(v.getApplication()).getBroadcastIntents().stream()
				.noneMatch(i -> Intent.ACTION_MEDIA_MOUNTED.equals(i.getAction())));
	}

	/** An expression picked from select_button5's grid is sent and shows as the expression row. */
	@Test
	public void expressionFromGridShowsAsExpressionRow() throws Exception {
		LoginBean lb = aliceOnlineWithBob();
		ImActivity a = openChat(lb, bobTar());
		a.findViewById(R.id.im_more).performClick();
		a.findViewById(R.id.select_button5).performClick();
		idle();
		// menuDialog and popupWindow are read straight from ImActivity's fields.
		GridView grid = (GridView) a.menuDialog.findViewById(R.id.gridview);
		assertTrue(a.menuDialog.isShowing());
		assertEquals(12, grid.getCount());
		// Grid position 2 goes out as expCode 3 and shows drawable kx.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertTrue(bobReceived(3).getText().contains("\"expCode\":3"));
		waitUntil(() -> last(a) != null && last(a).getMsgType() == 3, 20000);
		ImageView exp = (ImageView) lastRowView(a).findViewById(R.id.tv_content);
		assertEquals(R.drawable.kx, shadowOf(exp.getDrawable()).getCreatedFromResId());
		// Picking an expression hides moudle1.
		assertEquals(View.GONE, a.findViewById(R.id.moudle1).getVisibility());
	}

	/** select_button2 opens MapActivity; its place goes out as "lon,lat" and the row opens ShowMapActivity there. */
	@Test
	public void locationFromMapIsSentAndItsRowOpensTheMap() throws Exception {
		LoginBean lb = aliceOnlineWithBob();
		ImActivity a = openChat(lb, bobTar());
		a.findViewById(R.id.im_more).performClick();
		a.findViewById(R.id.select_button2).performClick();
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), pick.getComponent().getClassName());
		MapActivity map = Robolectric.buildActivity(MapActivity.class, pick).setup().get();
		// button2 on MapActivity sets its result intent with lat and lon extras; the test passes
		// that result back to the chat screen.
		map.findViewById(R.id.button2).performClick();
		Intent place = shadowOf(map).getResultIntent();
		double lat = place.getDoubleExtra("lat", 0), lon = place.getDoubleExtra("lon", 0);
		shadowOf(a).receiveResult(pick, shadowOf(map).getResultCode(), place);
		// The sent text puts longitude before latitude, joined by a comma.
		assertEquals(lon + "," + lat, bobReceived(5).getText());
		waitUntil(() -> last(a) != null && last(a).getMsgType() == 5 && last(a).getMsgState() == 2, 20000);
		assertEquals(lon + "," + lat, last(a).getMsg());

		lastRowView(a).findViewById(R.id.tv_content).performClick();
		Intent show = shadowOf(a).getNextStartedActivity();
		assertEquals(ShowMapActivity.class.getName(), show.getComponent().getClassName());
		// A delta of 0 means the map receives exactly the sent numbers.
		assertEquals(lat, show.getDoubleExtra("lat", 0), 0);
		assertEquals(lon, show.getDoubleExtra("lon", 0), 0);
	}

	/** The public account's menu: a button with sub-items opens SakPopupWindow; a sub-item's key is clicked through and its FF card shows. */
	@Test
	public void publicMenuPopupHandsOnTheClick() throws Exception {
		LoginBean lb = aliceOnlineWithBob();
		ArrayList<String[]> q = new ArrayList<String[]>();
		q.add(new String[] { "key", lb.getKey() });
		q.add(new String[] { "target", "10003" });
		// Fetches the public account's details over HTTP with the login key; its menu field is
		// URL-decoded before it goes on the ListBean.
		JSONObject d = new JSONObject(new HttpTool().executePost(
				"http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/ClientDetailed", q));
		ListBean pub = new ListBean();
		pub.setUid(10003);
		pub.setUserName("招聘快讯");
		pub.setType(1);
		pub.setMenu(java.net.URLDecoder.decode(d.getString("menu"), "utf-8"));
		ImActivity a = openChat(lb, pub);
		waitUntil(() -> rows(a) != null, 5000);
		int before = rows(a).getCount();
		// Waits until the service's sm reports 4 before using the menu.
		waitUntil(() -> service.sm.getState() == 4, 20000);
		TextView more = (TextView) a.findViewById(R.id.menuB2);
		assertEquals("更多", more.getText().toString());
		more.performClick();
		assertTrue(a.popupWindow.isShowing());
		android.widget.LinearLayout items = (android.widget.LinearLayout) a.popupWindow.getContentView();
		assertEquals(2, items.getChildCount());
		assertEquals("面试技巧", ((TextView) items.getChildAt(0)).getText().toString());
		items.getChildAt(0).performClick();
		// A sub-item click closes the popup and, through its key, brings in a msgType 7 card row
		// with text in text1.
		assertTrue(!a.popupWindow.isShowing());
		waitUntil(() -> rows(a).getCount() > before && last(a).getMsgType() == 7, 20000);
		assertTrue(((TextView) lastRowView(a).findViewById(R.id.text1)).getText().length() > 0);
	}

	/** While the service is not online, a recording is not sent: the screen says so and adds no row. */
	@Test
	public void voiceWhileNotOnlineIsRefused() throws Exception {
		LoginBean lb = login("alice", "alice123");
		service = bindIMService(); // nobody in login_info: the service never goes online
		ImActivity a = openChat(lb, bobTar());
		waitUntil(() -> rows(a) != null, 5000);
		a.findViewById(R.id.im_voice).performClick();
		View rec = a.findViewById(R.id.im_voice_b);
		rec.performLongClick();
		// Even with a recording on disk, the release is refused because the service is not online.
		write(new File(Environment.getExternalStorageDirectory(), "audiorecordtest.3gp"), new byte[] { 1, 2, 3 });
		long t = SystemClock.uptimeMillis();
		rec.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals("网络拥挤，请稍后再发", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, a.findViewById(R.id.im_list).getVisibility());
		idle();
		assertEquals(0, rows(a).getCount());
	}

	/** When the big picture cannot be fetched, OpenNetIMGThread hands on null: the viewer says so and closes. */
	@Test
	public void viewerClosesWhenBigPictureCannotBeLoaded() throws Exception {
		try (SQLiteDatabase db = db()) {
			// Row mid 4711 names small s1 and big b1; the viewer below asks for b1.
			db.execSQL("insert into msg_list(mid, uid, gid, msg, fromType, msgType, time, msgState) values(?,?,?,?,?,?,?,?)",
					new Object[] { 4711, 10011, 0, "s1/b1", 1, 4, "2026-12-01 10:00:00", 3 });
		}
		// Port 1 makes the big-picture fetch fail.
		SakConfig.IMAGE_VIEW_PORT = 1; // nothing listens there
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ShowImageActivity.class);
		i.putExtra("uid", 10001L);
		i.putExtra("mid", 4711L);
		i.putExtra("code", "c");
		i.putExtra("img", "b1");
		ShowImageActivity v = Robolectric.buildActivity(ShowImageActivity.class, i).setup().get();
		// The failure closes the viewer without any user action.
		waitUntil(v::isFinishing, 20000);
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
		// With no picture loaded, the save button answers please wait instead of saving.
		v.findViewById(R.id.button2).performClick();
		assertEquals("please wait", ShadowToast.getTextOfLatestToast());
	}
}
