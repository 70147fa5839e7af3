/*
 * Stand-in for the UDP IM server that com.ralrenia.sak.LimitIMRev talks to: "$$" datagrams (option, index, p_size,
 * p_index, length, data, XOR check) for access with the dispatcher key (2), heartbeat (1), logout (3), messages
 * (0x10, text re-encrypted with the receiver's code), read receipts (0x11), FF read (0x12); pushes 10 (message or
 * receipt 0x70/0x71), 7 (offline batch), 11 (FF card), 8 (FF batch) and 15 (kicked out), each resent until the
 * client acknowledges it.
 */
package com.ralrenia.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.ralrenia.standin.Store.Account;
import com.ralrenia.standin.Store.Card;
import com.ralrenia.standin.Store.Msg;
import com.ralrenia.util.AES;
import com.ralrenia.util.MD5;
import com.ralrenia.util.NumAByteArray;

final class UdpPart implements Runnable {
	static final int CHUNK = 492;
	final DatagramSocket socket;
	private final Relay relay;
	private final Store store;
	private final Map<String, Session> byKey = new ConcurrentHashMap<>();
	private final Map<SocketAddress, Session> byAddr = new ConcurrentHashMap<>();
	private final Map<Integer, Push> pushes = new ConcurrentHashMap<>();
	private final Map<String, byte[][]> parts = new ConcurrentHashMap<>();
	private final AtomicInteger pushIndex = new AtomicInteger(1000000);
	private volatile boolean running = true;

	/** A pushed group of packets waiting for the client's acknowledgements. */
	private static final class Push {
		Session session;
		byte option;
		int index;
		byte[][] packets;
		boolean[] acked;
		int tries;
		long due;
		Runnable onAck, onFail;
	}

	UdpPart(int port, Relay relay) throws IOException {
		this.relay = relay;
		this.store = relay.store;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		socket.setSoTimeout(500);
		Thread t = new Thread(this, "standin-udp");
		t.setDaemon(true);
		t.start();
		relay.timer.scheduleWithFixedDelay(this::tick, 500, 500, TimeUnit.MILLISECONDS);
	}

	/** The dispatcher login (TCP option 0x02) opens a session that the access datagram then binds. */
	Session issue(Account user) {
		Session s = new Session(user, MD5.getMD5(store.randomText(32).getBytes(StandardCharsets.UTF_8)), store.randomText(16));
		byKey.put(s.key, s);
		return s;
	}

	Session byKey(String key) {
		return byKey.get(key);
	}

	void close() {
		running = false;
		socket.close();
	}

	@Override
	public void run() {
		byte[] buf = new byte[65536];
		while (running) {
			DatagramPacket p = new DatagramPacket(buf, buf.length);
			try {
				socket.receive(p);
				receive(p.getSocketAddress(), buf, p.getLength());
			} catch (SocketTimeoutException e) {
				// check running
			} catch (Exception e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	private void receive(SocketAddress from, byte[] b, int len) {
		if (len < 19 || b[0] != '$' || b[1] != '$') {
			return;
		}
		byte option = b[2];
		int index = NumAByteArray.byteToInt(slice(b, 3, 4));
		int pSize = NumAByteArray.byteToInt(slice(b, 7, 4));
		int pIndex = NumAByteArray.byteToInt(slice(b, 11, 4));
		int n = NumAByteArray.byteToInt(slice(b, 15, 4));
		byte[] data = new byte[0];
		if (len > 19) {
			if (n <= 0 || len != n + 20) {
				return;
			}
			data = slice(b, 19, n);
			byte check = option;
			for (byte x : data) {
				check ^= x;
			}
			if (check != b[len - 1]) {
				return;
			}
		}
		Session s = byAddr.get(from);
		if (s != null) {
			s.lastSeen = System.currentTimeMillis();
		}
		if (option < 0) {
			acknowledged(from, (byte) -option, index, data.length >= 5 ? NumAByteArray.byteToInt(slice(data, 1, 4)) : pIndex);
			return;
		}
		if (pSize < 1 || pSize > 4096 || pIndex < 1 || pIndex > pSize) {
			return;
		}
		if (pSize > 1) {
			String k = from + "#" + index;
			byte[][] group = parts.computeIfAbsent(k, x -> new byte[pSize][]);
			if (group.length != pSize) {
				parts.remove(k);
				return;
			}
			group[pIndex - 1] = data;
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (byte[] g : group) {
				if (g == null) {
					return;
				}
				all.write(g, 0, g.length);
			}
			parts.remove(k);
			data = all.toByteArray();
		}
		try {
			handle(from, s, option, index, data);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(from, (byte) -option, index, 1, 1, new byte[] { 126 });
		}
	}

	private void handle(SocketAddress from, Session s, byte option, int index, byte[] data) {
		byte reply = (byte) -option;
		switch (option) {
		case 1:
			send(from, reply, index, 1, 1, new byte[] { (byte) (s != null ? 0 : 1) });
			break;
		case 2: {
			Session k = data.length >= 33 ? byKey.get(new String(data, 1, 32, StandardCharsets.ISO_8859_1)) : null;
			if (k == null) {
				send(from, reply, index, 1, 1, new byte[] { 2 });
				break;
			}
			if (k.addr != null && !k.addr.equals(from)) {
				byAddr.remove(k.addr, k);
			}
			k.addr = from;
			k.lastSeen = System.currentTimeMillis();
			k.closed = false;
			byAddr.put(from, k);
			send(from, reply, index, 1, 1, new byte[] { 0 });
			relay.online(k);
			break;
		}
		case 3:
			if (s != null) {
				end(s);
			}
			break;
		case 0x10: {
			long mid = 0;
			int result;
			if (s == null) {
				result = 2;
			} else if (data.length < 9) {
				result = 126;
			} else {
				long to = NumAByteArray.byteToLong(slice(data, 0, 8));
				byte type = data[8];
				byte[] body = slice(data, 9, data.length - 9);
				result = 0;
				if (type == 1) {
					try {
						body = AES.decrypt(new String(body, StandardCharsets.UTF_8), s.code);
					} catch (Exception e) {
						result = 1;
					}
				}
				if (result == 0) {
					long[] r = relay.sendDirect(s.user, to, type, body, false);
					mid = r[0];
					result = r[1] == Relay.DENIED ? 2 : r[1] == Relay.NO_USER ? 3 : 0;
				}
			}
			byte[] d = new byte[17];
			System.arraycopy(NumAByteArray.longToByte(mid), 0, d, 0, 8);
			d[8] = (byte) result;
			System.arraycopy(NumAByteArray.longToByte(System.currentTimeMillis()), 0, d, 9, 8);
			send(from, reply, index, 1, 1, d);
			break;
		}
		case 0x11:
			if (s != null && data.length >= 16) {
				relay.read(s.user, NumAByteArray.byteToLong(slice(data, 0, 8)), NumAByteArray.byteToLong(slice(data, 8, 8)));
			}
			send(from, reply, index, 1, 1, new byte[] { (byte) (s != null ? 0 : 2) });
			break;
		case 0x12:
			send(from, reply, index, 1, 1, new byte[] { (byte) (s != null ? 0 : 2) });
			break;
		default:
			send(from, reply, index, 1, 1, new byte[] { 126 });
		}
	}

	/** The session ends: logout, replaced, or silent for too long. Its unacknowledged pushes fail. */
	private void end(Session s) {
		s.closed = true;
		if (s.addr != null) {
			byAddr.remove(s.addr, s);
		}
		byKey.remove(s.key, s);
		relay.offline(s);
		for (Push p : pushes.values()) {
			if (p.session == s && pushes.remove(p.index, p) && p.onFail != null) {
				p.onFail.run();
			}
		}
	}

	private void acknowledged(SocketAddress from, byte option, int index, int pIndex) {
		Push p = pushes.get(index);
		if (p == null || p.option != option || !from.equals(p.session.addr) || pIndex < 1 || pIndex > p.acked.length) {
			return;
		}
		synchronized (p) {
			p.acked[pIndex - 1] = true;
			for (boolean a : p.acked) {
				if (!a) {
					return;
				}
			}
		}
		if (pushes.remove(index, p) && p.onAck != null) {
			p.onAck.run();
		}
	}

	/** Resends what is not acknowledged; gives up (and fails the push) after four tries; drops silent sessions. */
	private void tick() {
		long now = System.currentTimeMillis();
		for (Session s : byAddr.values()) {
			if (now - s.lastSeen > 30000) {
				end(s);
			}
		}
		for (Push p : pushes.values()) {
			if (now < p.due) {
				continue;
			}
			if (p.tries >= 4 || p.session.closed) {
				if (pushes.remove(p.index, p) && p.onFail != null) {
					p.onFail.run();
				}
				continue;
			}
			p.tries++;
			p.due = now + 1500;
			for (int i = 0; i < p.packets.length; i++) {
				if (!p.acked[i]) {
					send(p.session.addr, p.packets[i]);
				}
			}
		}
	}

	private void push(Session s, int option, byte[] data, Runnable onAck, Runnable onFail) {
		if (s.closed || s.addr == null) {
			if (onFail != null) {
				onFail.run();
			}
			return;
		}
		Push p = new Push();
		p.session = s;
		p.option = (byte) option;
		p.index = pushIndex.getAndIncrement();
		int n = Math.max(1, (data.length + CHUNK - 1) / CHUNK);
		p.packets = new byte[n][];
		p.acked = new boolean[n];
		for (int i = 0; i < n; i++) {
			int from = i * CHUNK;
			p.packets[i] = datagram(p.option, p.index, n, i + 1, slice(data, from, Math.min(CHUNK, data.length - from)));
		}
		p.onAck = onAck;
		p.onFail = onFail;
		p.due = System.currentTimeMillis() + 1500;
		pushes.put(p.index, p);
		for (byte[] d : p.packets) {
			send(s.addr, d);
		}
	}

	private void send(SocketAddress to, byte option, int index, int pSize, int pIndex, byte[] data) {
		send(to, datagram(option, index, pSize, pIndex, data));
	}

	private void send(SocketAddress to, byte[] d) {
		try {
			socket.send(new DatagramPacket(d, d.length, to));
		} catch (IOException e) {
			if (running) {
				e.printStackTrace();
			}
		}
	}

	static byte[] datagram(byte option, int index, int pSize, int pIndex, byte[] data) {
		byte[] d = new byte[19 + data.length + (data.length > 0 ? 1 : 0)];
		d[0] = '$';
		d[1] = '$';
		d[2] = option;
		System.arraycopy(NumAByteArray.intToByte(index), 0, d, 3, 4);
		System.arraycopy(NumAByteArray.intToByte(pSize), 0, d, 7, 4);
		System.arraycopy(NumAByteArray.intToByte(pIndex), 0, d, 11, 4);
		System.arraycopy(NumAByteArray.intToByte(data.length), 0, d, 15, 4);
		if (data.length > 0) {
			System.arraycopy(data, 0, d, 19, data.length);
			byte check = option;
			for (byte x : data) {
				check ^= x;
			}
			d[d.length - 1] = check;
		}
		return d;
	}

	static byte[] slice(byte[] b, int from, int n) {
		byte[] r = new byte[Math.max(0, n)];
		System.arraycopy(b, from, r, 0, r.length);
		return r;
	}

	/** One LimitIMRev session: the key and code handed out at the dispatcher login, bound to an address at access. */
	final class Session implements Relay.Link {
		final Account user;
		final String key, code;
		volatile SocketAddress addr;
		volatile long lastSeen = System.currentTimeMillis();
		volatile boolean closed;

		Session(Account user, String key, String code) {
			this.user = user;
			this.key = key;
			this.code = code;
		}

		@Override
		public Account user() {
			return user;
		}

		@Override
		public boolean isTcp() {
			return false;
		}

		private byte[] content(Msg m) {
			if (m.type == 1) {
				try {
					return AES.encrypt(m.body, code).getBytes(StandardCharsets.US_ASCII);
				} catch (Exception e) {
					return new byte[0];
				}
			}
			return m.body;
		}

		@Override
		public void direct(Msg m, boolean offline, Runnable onAck, Runnable onFail) {
			Bytes b = new Bytes().l(m.from).l(m.mid).b(m.type).l(m.time).raw(content(m));
			push(this, 10, b.get(), onAck, onFail);
		}

		@Override
		public void receipt(long reader, long mid, byte type, Runnable onFail) {
			push(this, 10, new Bytes().l(reader).l(mid).b(type).l(System.currentTimeMillis()).get(), null, onFail);
		}

		@Override
		public void batch(long from, List<Msg> ms, Runnable onAck, Runnable onFail) {
			Bytes b = new Bytes().l(from).b(ms.size());
			for (Msg m : ms) {
				byte[] c = content(m);
				b.l(m.mid).b(m.type).l(m.time).i(c.length).raw(c);
			}
			push(this, 7, b.get(), onAck, onFail);
		}

		@Override
		public void group(Msg m, boolean offline, Runnable onFail) {
			// LimitIMRev has no group push; the relay sends group messages to SakManager sessions only
			if (onFail != null) {
				onFail.run();
			}
		}

		@Override
		public void ff(Card c, Runnable onAck, Runnable onFail) {
			push(this, 11, new Bytes().l(c.from).l(c.mid).l(c.time).raw(c.text.getBytes(StandardCharsets.UTF_8)).get(), onAck, onFail);
		}

		@Override
		public void ffBatch(long from, List<Card> cs, Runnable onAck, Runnable onFail) {
			Bytes b = new Bytes().l(from).b(cs.size());
			for (Card c : cs) {
				byte[] t = c.text.getBytes(StandardCharsets.UTF_8);
				b.l(c.mid).l(c.time).i(t.length).raw(t);
			}
			push(this, 8, b.get(), onAck, onFail);
		}

		@Override
		public void replaced(Relay.Link by) {
			SocketAddress old = addr;
			if (old != null && !old.equals(((Session) by).addr)) {
				send(old, datagram((byte) 15, pushIndex.getAndIncrement(), 1, 1, new byte[] { 0, 0 }));
			}
			end(this);
		}
	}

	/** Big-endian byte builder. */
	static final class Bytes {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();

		Bytes l(long v) {
			return raw(NumAByteArray.longToByte(v));
		}

		Bytes i(int v) {
			return raw(NumAByteArray.intToByte(v));
		}

		Bytes b(int v) {
			out.write(v);
			return this;
		}

		Bytes raw(byte[] b) {
			out.write(b, 0, b.length);
			return this;
		}

		byte[] get() {
			return out.toByteArray();
		}
	}
}
