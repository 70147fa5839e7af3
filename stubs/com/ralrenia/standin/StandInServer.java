/*
 * Stand-in for every server the app talks to: the HTTP API and picture server (one HTTP port), the IM dispatchers,
 * SakManager's IM session server and both picture uploads (one TCP port) and LimitIMRev's UDP IM server (one UDP
 * port). Binds 127.0.0.1 only; in-memory state seeded from stubs/standin-data.json (or -Dstandin.data=<file>).
 * Start: StandInServer.start(http, tcp, udp) in the same JVM, or `main http tcp udp` (0 = any free port).
 */
package com.ralrenia.standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public class StandInServer {
	public final int httpPort, tcpPort, udpPort;
	private final HttpServer http;
	private final ExecutorService pool;
	private final Relay relay;
	private final UdpPart udp;
	private final TcpPart tcp;

	private StandInServer(HttpServer http, ExecutorService pool, Relay relay, UdpPart udp, TcpPart tcp) {
		this.http = http;
		this.pool = pool;
		this.relay = relay;
		this.udp = udp;
		this.tcp = tcp;
		httpPort = http.getAddress().getPort();
		tcpPort = tcp.server.getLocalPort();
		udpPort = udp.socket.getLocalPort();
	}

	/** Starts all three parts on 127.0.0.1; a port of 0 takes any free one. */
	public static StandInServer start(int httpPort, int tcpPort, int udpPort) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
		ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		Relay relay = null;
		UdpPart udp = null;
		try {
			relay = new Relay(new Store(http.getAddress().getPort()));
			udp = new UdpPart(udpPort, relay);
			TcpPart tcp = new TcpPart(tcpPort, relay, udp);
			http.createContext("/", new HttpApi(relay));
			http.setExecutor(pool);
			http.start();
			return new StandInServer(http, pool, relay, udp, tcp);
		} catch (IOException | RuntimeException e) {
			if (udp != null) {
				udp.close();
			}
			if (relay != null) {
				relay.timer.shutdownNow();
			}
			http.stop(0);
			pool.shutdownNow();
			throw e;
		}
	}

	/** Closes every socket and stops every thread it started. */
	public void stop() {
		tcp.close();
		udp.close();
		relay.timer.shutdownNow();
		http.stop(0);
		pool.shutdownNow();
	}

	/** The bodies posted to /cpi/crash so far, oldest first. */
	public java.util.List<String> crashReports() {
		synchronized (relay) {
			return new java.util.ArrayList<>(relay.store.crashes);
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		int[] p = new int[3];
		for (int i = 0; i < 3 && i < args.length; i++) {
			p[i] = Integer.parseInt(args[i]);
		}
		StandInServer s = start(p[0], p[1], p[2]);
		System.out.println("stand-in server on 127.0.0.1: http " + s.httpPort + " tcp " + s.tcpPort + " udp " + s.udpPort);
		Thread.currentThread().join();
	}
}
