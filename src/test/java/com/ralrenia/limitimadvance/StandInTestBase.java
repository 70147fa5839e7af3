package com.ralrenia.limitimadvance;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.ComponentName;

import com.ralrenia.standin.StandInServer;
import com.ralrenia.util.SakConfig;

/** Starts the stand-in server on free loopback ports for each test and points SakConfig at it. */
public abstract class StandInTestBase {
	protected StandInServer server;
	private static final List<IMService> services = new ArrayList<IMService>();

	@Before
	public void startStandIn() throws Exception {
		server = StandInServer.start(0, 0, 0);
		pointAt(server);
	}

	@After
	public void stopStandIn() {
		for (IMService s : services) {
			s.onDestroy();
		}
		services.clear();
		server.stop();
	}

	/** The host's setting: every server address of the app names the stand-in. */
	public static void pointAt(StandInServer s) {
		String web = "http://127.0.0.1:" + s.httpPort;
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
}
