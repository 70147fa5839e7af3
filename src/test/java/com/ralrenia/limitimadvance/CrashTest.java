package com.ralrenia.limitimadvance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.ralrenia.standin.StandInServer;
import com.testin.agent.crash.CrashHandler;

/** Crash reporting: LoginActivity's start installs the Testin CrashHandler, which reports to /cpi/crash. */
@RunWith(RobolectricTestRunner.class)
public class CrashTest extends StandInTestBase {
	/**
	 * The default handler from before the test, put back afterwards so later tests in the same JVM
	 * keep it.
	 */
	private Thread.UncaughtExceptionHandler original;
	/** What reaches the handler that was the default before the app started (the platform's, here a recorder). */
	private final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<Throwable>());

	@Before
	public void platformHandler() throws Exception {
		original = Thread.getDefaultUncaughtExceptionHandler();
		// Runs before each test so that no CrashHandler left by an earlier test is still
		// installed.
		newProcess();
	}

	@After
	public void restoreHandler() throws Exception {
		newProcess();
		// The singleton is cleared first, then the handler is restored, so nothing of this test's
		// CrashHandler stays behind.
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	/**
	 * A new app process: the platform's default handler (a recorder here) and no CrashHandler yet
	 * (the SDK keeps its singleton in a static field).
	 */
	private void newProcess() throws Exception {
		// Once CrashHandler is installed it finds this recorder as the previous default. The tests
		// check that each exception still reaches it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		Field f = CrashHandler.class.getDeclaredField("instance");
		f.setAccessible(true);
		// With the static instance cleared, the next startApp installs a new CrashHandler that
		// picks up the current default.
		f.set(null, null);
	}

	private static void startApp() {
		Robolectric.buildActivity(LoginActivity.class).setup();
		idle();
	}

	/** Throws on a thread of its own, uncaught; returns once that thread has died. */
	private static void crash(String what) throws InterruptedException {
		Thread t = new Thread(() -> {
			throw new IllegalStateException(what);
		});
		t.start();
		// The join is bounded, so a report upload that hangs fails the assertion instead of
		// blocking the run.
		t.join(20000);
		assertTrue(!t.isAlive());
	}

	/** The reports (JSON arrays of ReportBody) the stand-in has received on /cpi/crash. */
	private List<JSONArray> received() throws Exception {
		List<JSONArray> out = new ArrayList<>();
		for (String s : server.crashReports())
			out.add(new JSONArray(s));
		return out;
	}

	private static void assertSubmit(JSONObject report, String what) throws Exception {
		assertEquals("submit", report.getString("type"));
		assertTrue(report.getJSONObject("content").toString().contains("IllegalStateException: " + what));
	}

	@Test
	public void uncaughtExceptionIsReportedThenHandedOn() throws Exception {
		startApp();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

		crash("boom1");
		List<JSONArray> got = received();
		assertEquals(1, got.size());
		assertEquals(1, got.get(0).length());
		assertSubmit(got.get(0).getJSONObject(0), "boom1");
		assertEquals(1, handedOn.size());
		assertEquals("boom1", handedOn.get(0).getMessage());
	}

	@Test
	public void reportKeptWhileServerDownGoesWithTheNextOne() throws Exception {
		startApp();
		// With the server stopped, the report cannot be sent and is kept.
		server.stop();
		crash("down");
		assertEquals(1, handedOn.size());

		// the app is started again with the server back
		server = StandInServer.start(0, 0, 0);
		pointAt(server);
		newProcess();
		startApp();
		crash("next");
		List<JSONArray> got = received();
		assertEquals(1, got.size());
		// The kept report goes out in the same post as the new one: the new one first, the kept
		// one second.
		assertEquals(2, got.get(0).length());
		assertSubmit(got.get(0).getJSONObject(0), "next");
		assertSubmit(got.get(0).getJSONObject(1), "down");

		// once delivered, the kept report is not sent again
		newProcess();
		startApp();
		crash("third");
		got = received();
		assertEquals(2, got.size());
		// The third post holds only the new report, so a report that was delivered is not kept.
		assertEquals(1, got.get(1).length());
		assertSubmit(got.get(1).getJSONObject(0), "third");
	}
}
