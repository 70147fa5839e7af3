package com.ralrenia.limitimadvance;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrenia.standin.StandInServer;
import com.ralrenia.util.HttpTool;
import com.ralrenia.util.SakConfig;

/** Starts the stand-in server on free loopback ports for each test and points SakConfig at it. */
public abstract class StandInTestBase {
	/**
	 * A new server instance is started before every test, replacing the previous one.
	 */
	protected StandInServer server;
	private static final List<IMService> services = new ArrayList<IMService>();

	@Before
	public void startStandIn() throws Exception {
		// Port 0 lets the system pick free ports. pointAt reads the ports actually bound.
		server = StandInServer.start(0, 0, 0);
		pointAt(server);
	}

	@After
	public void stopStandIn() {
		// Services are destroyed before the server stops, while their connections can still close
		// against a live server.
		for (IMService s : services) {
			s.onDestroy();
		}
		services.clear();
		server.stop();
	}

	/** Restarts the stand-in seeded from the given text of stubs/standin-data.json, and points the app at it. */
	protected void restartStandIn(String data) throws Exception {
		File f = File.createTempFile("standin", ".json");
		f.deleteOnExit();
		Files.write(f.toPath(), data.getBytes(StandardCharsets.UTF_8));
		// The old server is stopped before the property is set, so only the new start reads the
		// given data.
		server.stop();
		System.setProperty("standin.data", f.getPath());
		try {
			server = StandInServer.start(0, 0, 0);
		} finally {
			// Cleared in finally, so a later start reads the default seed even if this one throws.
			System.clearProperty("standin.data");
		}
		pointAt(server);
	}

	/** The seed data as the stand-in reads it by default. */
	protected static String seedData() throws Exception {
		// The path is relative to the working directory, the project root under Maven.
		return new String(Files.readAllBytes(Paths.get("stubs/standin-data.json")), StandardCharsets.UTF_8);
	}

	/** The host's setting: every server address of the app names the stand-in. */
	public static void pointAt(StandInServer s) {
		String web = "http://127.0.0.1:" + s.httpPort;
		// Every host is loopback. One HTTP port serves the user, API and image addresses, and the
		// TCP port serves SERVER_PORT.
		SakConfig.IP = SakConfig.SERVER_IP = SakConfig.IMAGE_IP = "127.0.0.1";
		SakConfig.IMU_PORT = SakConfig.API_PORT = SakConfig.IMAGE_VIEW_PORT = s.httpPort;
		SakConfig.SERVER_PORT = s.tcpPort;
		SakConfig.FF_URL = "127.0.0.1:" + s.httpPort + "/LimitNotice/QueryImage?did=";
		SakConfig.REG_URL = web + "/LimitJMX/moduleReg/reg_qz.jsp?w=ios";
		SakConfig.FORGET_URL = web + "/LimitJMX/moduleReg/forget.jsp";
		SakConfig.QZ_URL = web + "/LimitJMX/session.jsp";
		SakConfig.SELF_URL = web + "/QRWeb/GetQR";
	}

	/** The host's part of binding (GUIDE §5): builds the real IMService and hands its binder to Robolectric. */
	public static IMService bindIMService() {
		// Registering the binder of this exact instance makes a screen's bindService connect to it
		// rather than to a new service.
		IMService service = Robolectric.buildService(IMService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class),
				service.onBind(null));
		services.add(service);
		return service;
	}

	protected static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most ms milliseconds. */
	protected static void waitUntil(BooleanSupplier condition, long ms) throws InterruptedException {
		// The condition is checked after each idle, so one already true returns without sleeping.
		// The 20 ms sleep gives background threads such as HTTP calls time to post their results.
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + ms + " ms");
			}
			Thread.sleep(20);
		}
	}

	private static SakSQLiteHelper helper;
	private static Object helperApp;

	/** The app's database, through one helper per test's application. */
	protected static SQLiteDatabase db() {
		// Robolectric supplies a new Application per test. A helper built for the previous one
		// would open that test's database, so it is rebuilt when the instance differs.
		if (helperApp != RuntimeEnvironment.getApplication()) {
			helperApp = RuntimeEnvironment.getApplication();
			helper = new SakSQLiteHelper(RuntimeEnvironment.getApplication(), SakConfig.DATABASE_NAME, null,
					SakConfig.DATABASE_VERSION);
		}
		return helper.getWritableDatabase();
	}

	/** A real ClientLogin, the bean filled as LoginActivity fills it. */
	protected static LoginBean login(String name, String password) throws Exception {
		ArrayList<String[]> q = new ArrayList<String[]>();
		q.add(new String[] { "loginName", name });
		q.add(new String[] { "password", password });
		JSONObject r = new JSONObject(new HttpTool().executePost(
				"http://" + SakConfig.IP + ":" + SakConfig.IMU_PORT + "/IMUsers/ClientLogin", q));
		assertTrue(r.getBoolean("success"));
		LoginBean lb = new LoginBean();
		lb.setUid(r.getLong("uid"));
		lb.setLoginName(name);
		lb.setPassword(password);
		// userName and sign arrive URL-encoded and are decoded as UTF-8, as the screens show them.
		lb.setUserName(URLDecoder.decode(r.getString("userName"), "utf-8"));
		lb.setSign(URLDecoder.decode(r.getString("sign"), "utf-8"));
		lb.setAvatarCode(r.getString("avatarCode"));
		lb.setBgImgCode(r.getString("bgImgCode"));
		lb.setKey(r.getString("key"));
		return lb;
	}

	/** The same, with the city the home screens are for. */
	protected static LoginBean login(String name, String password, String city) throws Exception {
		LoginBean lb = login(name, password);
		lb.setCityValue(city);
		return lb;
	}

	/** Opens screen c with these extras (setup() also makes it visible). */
	protected static <T extends Activity> T open(Class<T> c, Intent extras) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		i.putExtras(extras);
		// setup() runs create, start, postCreate, resume and makes the window visible.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> c, LoginBean lb) {
		return open(c, new Intent().putExtra("login", lb));
	}

	protected static <T extends Activity> T open(Class<T> c, LoginBean lb, ListBean tar) {
		return open(c, new Intent().putExtra("login", lb).putExtra("tar", tar));
	}

	/** The chat screen with tar (bind the IMService first where it is wanted). */
	protected static ImActivity openChat(LoginBean lb, ListBean tar) {
		ImActivity a = open(ImActivity.class, lb, tar);
		idle();
		return a;
	}

	/** Starts the screen the activity asked for (as the system would) and returns it. */
	protected static <T extends Activity> T follow(Activity from, Class<T> c) {
		// Peeking leaves the request queued, so answer() can later take it with
		// getNextStartedActivityForResult.
		Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
		assertEquals(c.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(c, next).setup().get();
	}

	/** Hands the finished screen's result back to the one that started it. */
	protected static void answer(Activity from, Activity done) {
		// This takes the oldest pending request, so follow/answer pairs must run in the order the
		// screens were started.
		ShadowActivity.IntentForResult req = shadowOf(from).getNextStartedActivityForResult();
		assertTrue(done.isFinishing());
		shadowOf(from).receiveResult(req.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	protected static int count(ListView l) {
		// -1 means no adapter yet, kept apart from an empty list's 0.
		return l.getAdapter() == null ? -1 : l.getAdapter().getCount();
	}

	protected static View row(ListView l, int i) {
		return l.getAdapter().getView(i, null, l);
	}

	/** A finger drag over the refresh layout by dy pixels (positive: down). */
	protected static void drag(View v, float dy) {
		long t = SystemClock.uptimeMillis();
		// A downward drag starts 10 px below the top edge, an upward one 10 px above the bottom.
		// Twenty moves 10 ms apart cover dy in equal steps, e.g. dy=200 gives 10 px each, and the
		// finger lifts at 300 ms.
		float y = dy > 0 ? 10 : v.getHeight() - 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		for (int i = 1; i <= 20; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, y + dy * i / 20, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 50, y + dy, 0));
	}

	/** The picture picker's side: one picture, found by its file path as the screens ask. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, and set by the test before the provider is created. query() ignores every
		 * argument and always returns this path as one DATA row.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}
}
