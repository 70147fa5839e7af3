/*
 * Runs two of the project's LimitIMRev clients against a StandInServer started fresh for each
 * test. Every Client routes all of its listeners into concurrent queues, and the tests poll those
 * queues with await until the expected reply, message or receipt turns up. A Client reads
 * server.tcpPort when it is built, so it can only be created after start() has run. Each Client
 * registers itself in clients, so stop() can End every client before the server stops.
 */
package com.ralrenia.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.ralrenia.sak.LimitIMRev;
import com.ralrenia.sak.socket.SakMsgBean;

/** Two of the project's own LimitIMRev clients against the stand-in server. */
public class StandInServerTest {
	private StandInServer server;
	/**
	 * Filled by the Client constructor; stop() walks it to End each client that a test created,
	 * even after the test has failed.
	 */
	private final List<Client> clients = new ArrayList<>();

	/** A LimitIMRev with every listener collecting what arrives. */
	class Client {
		final LimitIMRev im;
		final Queue<JSONObject> sent = new ConcurrentLinkedQueue<>();
		final Queue<SakMsgBean> msgs = new ConcurrentLinkedQueue<>();
		final Queue<SakMsgBean> states = new ConcurrentLinkedQueue<>();
		final Queue<SakMsgBean> offline = new ConcurrentLinkedQueue<>();
		final Queue<SakMsgBean> cards = new ConcurrentLinkedQueue<>();

		Client(String name, String password) {
			// server.tcpPort is read here, so building a Client before start() has assigned server
			// would fail.
			im = new LimitIMRev("127.0.0.1", "" + server.tcpPort, name, password, "imei-" + name);
			im.setOnSendListener((res, req) -> {
				try {
					// A reply that does not parse as JSON throws an AssertionError that carries
					// the raw reply text.
					sent.add(new JSONObject(res));
				} catch (Exception e) {
					throw new AssertionError(res);
				}
			});
			im.setOnGetMsgListener(msgs::add);
			im.setOnGetMsgStateListener(states::add);
			im.setOnGetMsgSListener(ms -> {
				for (SakMsgBean m : ms) {
					offline.add(m);
				}
			});
			im.setOnGetFFSListener(cs -> {
				for (SakMsgBean c : cs) {
					cards.add(c);
				}
			});
			clients.add(this);
		}

		Client online() throws InterruptedException {
			im.Begin();
			// Blocks until getState() reports 5 and fails after 15 s, so both tests hold their
			// clients to that state before sending.
			await(() -> im.getState() == 5, 15000);
			return this;
		}

		/** Sends a text and returns the mid from the server's answer. */
		long send(long to, String text) throws Exception {
			// Clearing first makes the answer polled below belong to this SendMsg and not to an
			// earlier one.
			sent.clear();
			im.SendMsg(to, text);
			await(() -> !sent.isEmpty(), 5000);
			JSONObject r = sent.poll();
			assertTrue(r.toString(), r.getBoolean("success"));
			return r.getLong("mid");
		}

		boolean hasState(long mid, int type) {
			for (SakMsgBean s : states) {
				if (s.getMid() == mid && s.getType() == (byte) type) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Polls the condition every 20 ms and throws AssertionError once ms milliseconds have passed;
	 * with ms 5000 that is about 250 checks.
	 */
	static void await(BooleanSupplier c, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!c.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met within " + ms + " ms");
			}
			Thread.sleep(20);
		}
	}

	@Before
	public void start() throws Exception {
		server = StandInServer.start(0, 0, 0);
	}

	@After
	public void stop() {
		for (Client c : clients) {
			c.im.End();
		}
		server.stop();
	}

	@Test
	public void textBothWaysWithDeliveredAndReadReceipts() throws Exception {
		Client alice = new Client("alice", "alice123").online();
		Client bob = new Client("bob", "bob123").online();

		// Alice addresses Bob as 10011, and Bob's copy must show 10001, Alice's uid, as its sender
		// along with the same mid that the server returned to Alice.
		long m1 = alice.send(10011, "你好, Bob");
		await(() -> !bob.msgs.isEmpty(), 5000);
		SakMsgBean got = bob.msgs.poll();
		assertEquals("你好, Bob", got.getText());
		assertEquals(10001, got.getFrom());
		assertEquals(m1, got.getMid());
		// The test expects the sender's state listener to get type 0x70 once the message has
		// reached the peer, and 0x71 only after the peer's SendRead.
		await(() -> alice.hasState(m1, 0x70), 5000);
		bob.im.SendRead(10001, m1);
		await(() -> alice.hasState(m1, 0x71), 5000);

		long m2 = bob.send(10001, "Hi Alice");
		await(() -> !alice.msgs.isEmpty(), 5000);
		assertEquals("Hi Alice", alice.msgs.poll().getText());
		await(() -> bob.hasState(m2, 0x70), 5000);
		alice.im.SendRead(10011, m2);
		await(() -> bob.hasState(m2, 0x71), 5000);
	}

	@Test
	public void heldMessagesArriveAsOfflineBatchAtNextLogin() throws Exception {
		Client alice = new Client("alice", "alice123").online();
		long m1 = alice.send(10011, "first");
		long m2 = alice.send(10011, "second");
		// Bob has not logged in yet, so no receipt may have reached Alice for either held message.
		assertTrue(alice.states.isEmpty());

		Client bob = new Client("bob", "bob123").online();
		// Both held messages must arrive in the order sent, in Bob's offline batch at login,
		// marked isOff; only then does Alice receive 0x70 for each one.
		await(() -> bob.offline.size() == 2, 5000);
		SakMsgBean[] batch = bob.offline.toArray(new SakMsgBean[0]);
		assertEquals("first", batch[0].getText());
		assertEquals("second", batch[1].getText());
		assertTrue(batch[0].isOff());
		await(() -> alice.hasState(m1, 0x70) && alice.hasState(m2, 0x70), 5000);
		// the public account's unread FF card comes with the first login
		await(() -> !bob.cards.isEmpty(), 5000);
		assertTrue(bob.cards.peek().getText().startsWith("\"sakFF\":{"));
	}
}
