/*
 * Stand-in for the IM server's message switch: relays one-to-one messages to the receiver's session (LimitIMRev's
 * UDP session first, else SakManager's TCP session), holds them for offline receivers and hands them over as the
 * offline batch on the next login, sends the delivered (0x70) and read (0x71) receipts back to the sender, fans
 * group messages out to the members' TCP sessions and answers public-account menu clicks with FF cards.
 */
package com.ralrenia.standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import com.ralrenia.standin.Store.Account;
import com.ralrenia.standin.Store.Card;
import com.ralrenia.standin.Store.Msg;

final class Relay {
	/** Send results: delivered at once, held for later, not allowed, no such receiver. */
	static final int LIVE = 0, HELD = 1, DENIED = 2, NO_USER = 3;
	static final byte DELIVERED = 0x70, READ = 0x71;

	/** One logged-in client session: LimitIMRev over UDP or SakManager over TCP. */
	interface Link {
		Account user();

		boolean isTcp();

		void direct(Msg m, boolean offline, Runnable onAck, Runnable onFail);

		void receipt(long reader, long mid, byte type, Runnable onFail);

		void batch(long from, List<Msg> ms, Runnable onAck, Runnable onFail);

		void group(Msg m, boolean offline, Runnable onFail);

		void ff(Card c, Runnable onAck, Runnable onFail);

		void ffBatch(long from, List<Card> cs, Runnable onAck, Runnable onFail);

		/** A newer session of the same user and kind took over. */
		void replaced(Link by);
	}

	final Store store;
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "standin-timer");
		t.setDaemon(true);
		return t;
	});
	private final Map<Long, Link> udpOn = new ConcurrentHashMap<>(), tcpOn = new ConcurrentHashMap<>();
	private final Map<Long, List<Msg>> held = new HashMap<>();
	private final Map<Long, List<long[]>> heldReceipts = new HashMap<>();
	private final Map<Long, List<Card>> heldFF = new HashMap<>();

	Relay(Store store) {
		this.store = store;
	}

	synchronized void online(Link l) {
		final long uid = l.user().uid;
		Link prev = (l.isTcp() ? tcpOn : udpOn).put(uid, l);
		if (prev != null && prev != l) {
			prev.replaced(l);
		}
		if (!l.isTcp()) {
			flushDirect(l);
		} else {
			flushGroup(l);
			// one-to-one traffic belongs to LimitIMRev; SakManager alone gets it when no UDP session comes
			try {
				timer.schedule(() -> {
					synchronized (Relay.this) {
						if (tcpOn.get(uid) == l && udpOn.get(uid) == null) {
							flushDirect(l);
						}
					}
				}, 10, TimeUnit.SECONDS);
			} catch (RejectedExecutionException e) {
				// stopping
			}
		}
	}

	void offline(Link l) {
		(l.isTcp() ? tcpOn : udpOn).remove(l.user().uid, l);
	}

	boolean isOnline(long uid) {
		return udpOn.containsKey(uid) || tcpOn.containsKey(uid);
	}

	private Link link(long uid, boolean preferTcp) {
		Link u = udpOn.get(uid), t = tcpOn.get(uid);
		return preferTcp ? (t != null ? t : u) : (u != null ? u : t);
	}

	/** A one-to-one message (or a click on a public account's menu). Returns {mid, result}. */
	synchronized long[] sendDirect(Account from, long to, byte type, byte[] body, boolean viaTcp) {
		Account target = store.get(to);
		if (target == null || target.kind == Store.GROUP) {
			return new long[] { 0, NO_USER };
		}
		long mid = store.newMid();
		if (target.kind == Store.PUBLIC) {
			if (!from.subs.contains(to)) {
				return new long[] { mid, DENIED };
			}
			String text = type == 1 ? new String(body, StandardCharsets.UTF_8) : "";
			if (text.startsWith("clickkey:")) {
				JSONObject card = target.cards.get(text.substring(9));
				if (card != null) {
					deliverFF(from.uid, store.card(to, card));
				}
			}
			return new long[] { mid, LIVE };
		}
		Msg m = new Msg();
		m.mid = mid;
		m.from = from.uid;
		m.to = to;
		m.type = type;
		m.body = body;
		m.time = System.currentTimeMillis();
		m.viaTcp = viaTcp;
		store.msgs.put(mid, m);
		Link l = link(to, false);
		if (l == null) {
			hold(to, m);
			return new long[] { mid, HELD };
		}
		l.direct(m, false, () -> delivered(m), () -> hold(m.to, m));
		return new long[] { mid, LIVE };
	}

	/** A group message, fanned out to every other member's TCP session. Returns {mid, result}. */
	synchronized long[] sendGroup(Account from, long gid, byte type, byte[] body) {
		Account g = store.get(gid);
		if (g == null || g.kind != Store.GROUP) {
			return new long[] { 0, NO_USER };
		}
		if (!g.members.contains(from.uid)) {
			return new long[] { 0, DENIED };
		}
		Msg m = new Msg();
		m.mid = store.newMid();
		m.from = from.uid;
		m.gid = gid;
		m.type = type;
		m.body = body;
		m.time = System.currentTimeMillis();
		m.viaTcp = true;
		store.msgs.put(m.mid, m);
		for (long member : g.members) {
			if (member == from.uid) {
				continue;
			}
			Link l = tcpOn.get(member);
			if (l == null) {
				hold(member, m);
			} else {
				l.group(m, false, () -> hold(member, m));
			}
		}
		return new long[] { m.mid, LIVE };
	}

	/** A read receipt from reader for message mid that uid sent. */
	synchronized void read(Account reader, long uid, long mid) {
		Msg m = store.msgs.get(mid);
		if (m == null || m.gid != 0 || m.to != reader.uid || m.from != uid || m.read) {
			return;
		}
		delivered(m);
		m.read = true;
		receipt(m.from, reader.uid, mid, READ, m.viaTcp);
	}

	synchronized void delivered(Msg m) {
		if (!m.delivered) {
			m.delivered = true;
			receipt(m.from, m.to, m.mid, DELIVERED, m.viaTcp);
		}
	}

	private void receipt(long sender, long reader, long mid, byte type, boolean preferTcp) {
		Link l = link(sender, preferTcp);
		long[] r = { reader, mid, type };
		if (l == null) {
			heldReceipts.computeIfAbsent(sender, k -> new ArrayList<>()).add(r);
		} else {
			l.receipt(reader, mid, type, () -> holdReceipt(sender, r));
		}
	}

	private synchronized void holdReceipt(long sender, long[] r) {
		heldReceipts.computeIfAbsent(sender, k -> new ArrayList<>()).add(r);
	}

	synchronized void deliverFF(long uid, Card c) {
		Link l = link(uid, false);
		if (l == null) {
			holdFF(uid, c);
		} else {
			l.ff(c, null, () -> holdFF(uid, c));
		}
	}

	private synchronized void holdFF(long uid, Card c) {
		heldFF.computeIfAbsent(uid, k -> new ArrayList<>()).add(c);
	}

	private synchronized void hold(long uid, Msg m) {
		List<Msg> l = held.computeIfAbsent(uid, k -> new ArrayList<>());
		if (!l.contains(m)) {
			l.add(m);
		}
	}

	/** Held one-to-one messages (one batch per sender), receipts and FF cards. */
	private void flushDirect(Link l) {
		Account u = l.user();
		List<Msg> mine = held.getOrDefault(u.uid, new ArrayList<>());
		Map<Long, List<Msg>> bySender = new LinkedHashMap<>();
		for (Msg m : new ArrayList<>(mine)) {
			if (m.gid == 0) {
				mine.remove(m);
				List<Msg> b = bySender.computeIfAbsent(m.from, k -> new ArrayList<>());
				if (b.size() == 127) {
					l.batch(m.from, new ArrayList<>(b), acked(b), rehold(u.uid, b));
					b.clear();
				}
				b.add(m);
			}
		}
		for (Map.Entry<Long, List<Msg>> e : bySender.entrySet()) {
			l.batch(e.getKey(), e.getValue(), acked(e.getValue()), rehold(u.uid, e.getValue()));
		}
		List<long[]> rs = heldReceipts.remove(u.uid);
		for (long[] r : rs == null ? new ArrayList<long[]>() : rs) {
			l.receipt(r[0], r[1], (byte) r[2], () -> holdReceipt(u.uid, r));
		}
		Map<Long, List<Card>> cards = new LinkedHashMap<>();
		for (long pub : u.subs) {
			for (Card c : store.ffLog.getOrDefault(pub, new ArrayList<>())) {
				if (c.unread && !u.ffSeen.contains(c.mid)) {
					cards.computeIfAbsent(pub, k -> new ArrayList<>()).add(c);
				}
			}
		}
		List<Card> hf = heldFF.remove(u.uid);
		for (Card c : hf == null ? new ArrayList<Card>() : hf) {
			cards.computeIfAbsent(c.from, k -> new ArrayList<>()).add(c);
		}
		for (Map.Entry<Long, List<Card>> e : cards.entrySet()) {
			List<Card> cs = e.getValue();
			for (Card c : cs) {
				u.ffSeen.add(c.mid);
			}
			l.ffBatch(e.getKey(), cs, null, () -> {
				for (Card c : cs) {
					if (!c.unread) {
						holdFF(u.uid, c);
					}
					u.ffSeen.remove(c.mid);
				}
			});
		}
	}

	private void flushGroup(Link l) {
		long uid = l.user().uid;
		List<Msg> mine = held.getOrDefault(uid, new ArrayList<>());
		for (Msg m : new ArrayList<>(mine)) {
			if (m.gid != 0) {
				mine.remove(m);
				l.group(m, true, () -> hold(uid, m));
			}
		}
	}

	private Runnable acked(List<Msg> ms) {
		List<Msg> copy = new ArrayList<>(ms);
		return () -> {
			for (Msg m : copy) {
				delivered(m);
			}
		};
	}

	private Runnable rehold(long uid, List<Msg> ms) {
		List<Msg> copy = new ArrayList<>(ms);
		return () -> {
			for (Msg m : copy) {
				hold(uid, m);
			}
		};
	}
}
