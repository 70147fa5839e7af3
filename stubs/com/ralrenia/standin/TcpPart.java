/*
 * Stand-in for the TCP servers, all on one port, frames 00|type|index(4)|option|length(4)|data|7F:
 * LimitIMRev's dispatcher login (0x02) and picture upload (0x13); SakManager's dispatcher (0x0C), its IM session
 * (0x0A login, 0x09 heartbeat, 0x10 and 0x20 messages, 0x40/0x41 big-picture slots, 0x11, 0x30, 0x35, 0x0B logout;
 * pushes 26, 27, 42, 58, 59, acknowledged by the client) and its big-picture upload (0x42).
 */
package com.ralrenia.standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import com.ralrenia.standin.Store.Account;
import com.ralrenia.standin.Store.Card;
import com.ralrenia.standin.Store.Msg;
import com.ralrenia.standin.UdpPart.Bytes;
import com.ralrenia.util.AES;
import com.ralrenia.util.NumAByteArray;

final class TcpPart implements Runnable {
	private static final byte[] STOP = new byte[0];
	final ServerSocket server;
	private final Relay relay;
	private final Store store;
	private final UdpPart udp;
	private final int udpPort;
	private final Map<String, Account> imKeys = new ConcurrentHashMap<>();
	private final Map<String, long[]> bigKeys = new ConcurrentHashMap<>();
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private final AtomicInteger pushIndex = new AtomicInteger(2000000);
	private volatile boolean running = true;

	/** One frame; type 0 is a request or push, 1 a response or acknowledgement. */
	static final class Frame {
		byte type, option;
		int index;
		byte[] data;
	}

	TcpPart(int port, Relay relay, UdpPart udp) throws IOException {
		this.relay = relay;
		this.store = relay.store;
		this.udp = udp;
		this.udpPort = udp.socket.getLocalPort();
		server = new ServerSocket();
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		daemon(this, "standin-tcp");
	}

	static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	void close() {
		running = false;
		try {
			server.close();
		} catch (IOException e) {
			// closing
		}
		for (Socket s : sockets) {
			quiet(s);
		}
	}

	private static void quiet(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
			// closing
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				Socket s = server.accept();
				sockets.add(s);
				if (!running) {
					quiet(s);
				}
				daemon(() -> serve(s), "standin-tcp-conn");
			} catch (IOException e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(15000);
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			OutputStream out = s.getOutputStream();
			Frame f = read(in);
			switch (f.option) {
			case 0x02:
				write(out, 1, f.index, f.option, dispatcherNew(f.data));
				break;
			case 0x0C:
				write(out, 1, f.index, f.option, dispatcherOld(f.data));
				break;
			case 0x13:
				write(out, 1, f.index, f.option, picture(f.data));
				break;
			case 0x42:
				write(out, 1, f.index, f.option, bigPicture(f.data));
				break;
			case 0x0A:
				session(s, in, out, f);
				break;
			default:
				write(out, 1, f.index, f.option, new byte[] { 126 });
			}
			out.flush();
			// the client closes after reading the answer; wait for that, boundedly
			s.setSoTimeout(2000);
			while (in.read() >= 0) {
				// drain
			}
		} catch (IOException e) {
			// client went away or timed out
		} finally {
			sockets.remove(s);
			quiet(s);
		}
	}

	static Frame read(DataInputStream in) throws IOException {
		while (true) {
			int b;
			do {
				b = in.read();
				if (b < 0) {
					throw new EOFException();
				}
			} while (b != 0);
			Frame f = new Frame();
			f.type = in.readByte();
			f.index = in.readInt();
			f.option = in.readByte();
			int n = in.readInt();
			if (n < 0 || n > 64 << 20) {
				continue;
			}
			f.data = new byte[n];
			in.readFully(f.data);
			if (in.readByte() == 0x7F) {
				return f;
			}
		}
	}

	static void write(OutputStream out, int type, int index, byte option, byte[] data) throws IOException {
		out.write(frame(type, index, option, data));
		out.flush();
	}

	static byte[] frame(int type, int index, byte option, byte[] data) {
		return new Bytes().b(0).b(type).i(index).b(option).i(data.length).raw(data).b(0x7F).get();
	}

	/** LimitIMRev's login: [nameLen] name md5(32) "AES" imei. */
	private byte[] dispatcherNew(byte[] d) {
		int n = d.length > 0 ? d[0] & 0xff : 0;
		if (d.length < 1 + n + 32) {
			return new byte[] { 126, 0 };
		}
		String name = new String(d, 1, n, StandardCharsets.UTF_8);
		String md5 = new String(d, 1 + n, 32, StandardCharsets.ISO_8859_1);
		Account a = store.byLogin(name);
		if (a == null || a.kind != Store.USER) {
			return new byte[] { 3, 0 };
		}
		if (store.check(name, md5) == null) {
			return new byte[] { 1, 0 };
		}
		UdpPart.Session s = udp.issue(a);
		byte[] url = ("127.0.0.1:" + server.getLocalPort() + ":" + udpPort).getBytes(StandardCharsets.UTF_8);
		return new Bytes().b(0).b(url.length).raw(url).raw(s.key.getBytes(StandardCharsets.US_ASCII))
				.raw(s.code.getBytes(StandardCharsets.US_ASCII)).get();
	}

	/** SakManager's dispatcher: loginName + md5(32), answered with "ip:port" and a key for the IM login. */
	private byte[] dispatcherOld(byte[] d) {
		String all = new String(d, StandardCharsets.UTF_8);
		if (all.length() <= 32) {
			return new byte[] { 1, 0 };
		}
		Account a = store.check(all.substring(0, all.length() - 32), all.substring(all.length() - 32));
		if (a == null) {
			return new byte[] { 1, 0 };
		}
		String key = store.randomText(32);
		imKeys.put(key, a);
		byte[] url = ("127.0.0.1:" + server.getLocalPort()).getBytes(StandardCharsets.UTF_8);
		return new Bytes().b(0).b(url.length).raw(url).raw(key.getBytes(StandardCharsets.US_ASCII)).get();
	}

	private static byte[] sendResult(long mid, int result) {
		return new Bytes().l(mid).b(result).l(System.currentTimeMillis()).get();
	}

	/** LimitIMRev's picture: key(32) target(8) smallLen(4) small big; the receiver gets type 4 "small/big". */
	private byte[] picture(byte[] d) {
		if (d.length < 44) {
			return sendResult(0, 126);
		}
		UdpPart.Session s = udp.byKey(new String(d, 0, 32, StandardCharsets.ISO_8859_1));
		if (s == null) {
			return sendResult(0, 2);
		}
		long to = NumAByteArray.byteToLong(UdpPart.slice(d, 32, 8));
		int n = NumAByteArray.byteToInt(UdpPart.slice(d, 40, 4));
		if (n < 0 || 44 + n > d.length) {
			return sendResult(0, 126);
		}
		String codes = store.putPicture(UdpPart.slice(d, 44, n)) + "/" + store.putPicture(UdpPart.slice(d, 44 + n, d.length - 44 - n));
		long[] r = relay.sendDirect(s.user, to, (byte) 4, codes.getBytes(StandardCharsets.UTF_8), false);
		return sendResult(r[0], r[1] == Relay.DENIED ? 2 : r[1] == Relay.NO_USER ? 3 : 0);
	}

	/** SakManager's big picture: key(8) smallLen(4) small big, for the slot that 0x40/0x41 handed out. */
	private byte[] bigPicture(byte[] d) {
		long[] slot = d.length >= 12 ? bigKeys.remove(new String(d, 0, 8, StandardCharsets.ISO_8859_1)) : null;
		int n = d.length >= 12 ? NumAByteArray.byteToInt(UdpPart.slice(d, 8, 4)) : -1;
		if (slot == null || n < 0 || 12 + n > d.length) {
			return sendResult(0, 1);
		}
		Account from = store.get(slot[0]);
		String codes = store.putPicture(UdpPart.slice(d, 12, n)) + "/" + store.putPicture(UdpPart.slice(d, 12 + n, d.length - 12 - n));
		byte[] body = codes.getBytes(StandardCharsets.UTF_8);
		long[] r = slot[2] == 1 ? relay.sendGroup(from, slot[1], (byte) 4, body) : relay.sendDirect(from, slot[1], (byte) 4, body, true);
		return sendResult(r[0], r[1] == Relay.LIVE ? 0 : r[1] == Relay.HELD ? 2 : 1);
	}

	private void session(Socket s, DataInputStream in, OutputStream out, Frame login) throws IOException {
		byte[] d = login.data;
		int n = d.length >= 5 ? (d[4] & 0xff) * 32 : 0;
		Account a = d.length >= 5 + n && n > 0 ? imKeys.get(new String(d, 5, n, StandardCharsets.ISO_8859_1)) : null;
		if (a == null) {
			write(out, 1, login.index, login.option, new byte[] { 1 });
			return;
		}
		Session se = new Session(a, store.randomText(16), out, s);
		write(out, 1, login.index, login.option, new Bytes().b(0).raw(se.code.getBytes(StandardCharsets.US_ASCII)).get());
		daemon(se::writeLoop, "standin-tcp-write");
		relay.online(se);
		s.setSoTimeout(60000);
		try {
			while (!se.closed) {
				Frame f = read(in);
				if (f.type == 1) {
					Runnable[] cb = se.pending.remove(f.index);
					if (cb != null && f.data.length > 0 && f.data[0] == 0 && cb[0] != null) {
						cb[0].run();
					}
					continue;
				}
				se.request(f);
			}
		} finally {
			se.end();
		}
	}

	/** One SakManager IM session. */
	final class Session implements Relay.Link {
		final Account user;
		final String code;
		private final OutputStream out;
		private final Socket socket;
		private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
		final Map<Integer, Runnable[]> pending = new ConcurrentHashMap<>();
		volatile boolean closed;
		private final AtomicBoolean ended = new AtomicBoolean();

		Session(Account user, String code, OutputStream out, Socket socket) {
			this.user = user;
			this.code = code;
			this.out = out;
			this.socket = socket;
		}

		void writeLoop() {
			try {
				while (true) {
					byte[] b = queue.take();
					if (b == STOP) {
						break;
					}
					out.write(b);
					out.flush();
				}
			} catch (Exception e) {
				// socket closed
			}
			quiet(socket);
		}

		/** Ends the session: what is queued is still written, then the socket closes (at the latest after 2 s). */
		void end() {
			if (!ended.compareAndSet(false, true)) {
				return;
			}
			closed = true;
			queue.add(STOP);
			relay.offline(this);
			for (Integer k : pending.keySet()) {
				Runnable[] cb = pending.remove(k);
				if (cb != null && cb[1] != null) {
					cb[1].run();
				}
			}
			try {
				relay.timer.schedule(() -> quiet(socket), 2, TimeUnit.SECONDS);
			} catch (RejectedExecutionException e) {
				quiet(socket);
			}
		}

		void reply(Frame f, byte[] data) {
			queue.add(frame(1, f.index, f.option, data));
		}

		void request(Frame f) {
			byte[] d = f.data;
			switch (f.option) {
			case 0x09:
				reply(f, new byte[0]);
				break;
			case 0x0B:
				reply(f, new byte[] { 0 });
				closed = true;
				break;
			case 0x10:
			case 0x20: {
				if (d.length < 9) {
					reply(f, sendResult(0, 1));
					break;
				}
				long to = NumAByteArray.byteToLong(UdpPart.slice(d, 0, 8));
				byte type = d[8];
				byte[] body;
				try {
					body = AES.decrypt(new String(d, 9, d.length - 9, StandardCharsets.UTF_8), code);
				} catch (Exception e) {
					reply(f, sendResult(0, 4));
					break;
				}
				long[] r = f.option == 0x10 ? relay.sendDirect(user, to, type, body, true) : relay.sendGroup(user, to, type, body);
				reply(f, sendResult(r[0], r[1] == Relay.LIVE ? 0 : r[1] == Relay.HELD ? 2 : r[1] == Relay.NO_USER ? 3 : 1));
				break;
			}
			case 0x40:
			case 0x41: {
				long to = d.length >= 8 ? NumAByteArray.byteToLong(UdpPart.slice(d, 0, 8)) : 0;
				Account t = store.get(to);
				boolean group = f.option == 0x41;
				boolean ok = t != null && (group ? t.kind == Store.GROUP && t.members.contains(user.uid) : user.friends.contains(to));
				if (!ok) {
					reply(f, new byte[] { 1 });
					break;
				}
				String key = store.randomText(8);
				bigKeys.put(key, new long[] { user.uid, to, group ? 1 : 0 });
				reply(f, new Bytes().b(0).raw(key.getBytes(StandardCharsets.US_ASCII))
						.raw(("127.0.0.1:" + server.getLocalPort()).getBytes(StandardCharsets.UTF_8)).get());
				break;
			}
			case 0x11:
				if (d.length >= 16) {
					relay.read(user, NumAByteArray.byteToLong(UdpPart.slice(d, 0, 8)), NumAByteArray.byteToLong(UdpPart.slice(d, 8, 8)));
				}
				reply(f, new byte[] { 0 });
				break;
			case 0x30:
			case 0x35:
				reply(f, new byte[] { 0 });
				break;
			default:
				reply(f, new byte[] { 126 });
			}
		}

		private void push(int option, byte[] data, Runnable onAck, Runnable onFail) {
			if (closed) {
				if (onFail != null) {
					onFail.run();
				}
				return;
			}
			int index = pushIndex.getAndIncrement();
			pending.put(index, new Runnable[] { onAck, onFail });
			queue.add(frame(0, index, (byte) option, data));
		}

		/** Types 1-4 travel AES-encrypted (hex) with this session's code; others as they are. */
		private byte[] content(Msg m) {
			if (m.type >= 1 && m.type <= 4) {
				try {
					return AES.encrypt(m.body, code).getBytes(StandardCharsets.US_ASCII);
				} catch (Exception e) {
					return new byte[0];
				}
			}
			return m.body;
		}

		/** SakManager reads a time that is a multiple of 10 as "offline". */
		private long time(long t, boolean offline) {
			return offline ? t - t % 10 : t % 10 == 0 ? t + 1 : t;
		}

		@Override
		public Account user() {
			return user;
		}

		@Override
		public boolean isTcp() {
			return true;
		}

		@Override
		public void direct(Msg m, boolean offline, Runnable onAck, Runnable onFail) {
			push(26, new Bytes().l(m.from).l(m.mid).b(m.type).l(time(m.time, offline)).raw(content(m)).get(), onAck, onFail);
		}

		@Override
		public void receipt(long reader, long mid, byte type, Runnable onFail) {
			push(26, new Bytes().l(reader).l(mid).b(type).l(time(System.currentTimeMillis(), false)).get(), null, onFail);
		}

		@Override
		public void batch(long from, List<Msg> ms, Runnable onAck, Runnable onFail) {
			Bytes b = new Bytes().l(from).b(ms.size());
			for (Msg m : ms) {
				byte[] c = content(m);
				b.l(m.mid).b(m.type).l(time(m.time, true)).i(c.length).raw(c);
			}
			push(27, b.get(), onAck, onFail);
		}

		@Override
		public void group(Msg m, boolean offline, Runnable onFail) {
			push(42, new Bytes().l(m.from).l(m.gid).l(m.mid).b(m.type).l(time(m.time, offline)).raw(content(m)).get(), null, onFail);
		}

		@Override
		public void ff(Card c, Runnable onAck, Runnable onFail) {
			push(58, new Bytes().l(c.from).l(c.mid).l(c.time).raw(c.text.getBytes(StandardCharsets.UTF_8)).get(), onAck, onFail);
		}

		@Override
		public void ffBatch(long from, List<Card> cs, Runnable onAck, Runnable onFail) {
			Bytes b = new Bytes().l(from).b(cs.size());
			for (Card c : cs) {
				byte[] t = c.text.getBytes(StandardCharsets.UTF_8);
				b.l(c.mid).l(c.time).i(t.length).raw(t);
			}
			push(59, b.get(), onAck, onFail);
		}

		@Override
		public void replaced(Relay.Link by) {
			end();
		}
	}

}
