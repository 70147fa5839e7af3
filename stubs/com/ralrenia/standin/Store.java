/*
 * Stand-in for the servers' data: user, public-account and group accounts, friendships, remarks, subscriptions,
 * group members, public-account menus and FF cards, cities, jobs, stored pictures, crash reports and the chat
 * messages. In memory only, seeded from stubs/standin-data.json (or the file in system property standin.data).
 */
package com.ralrenia.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralrenia.util.MD5;

final class Store {
	static final int USER = 0, PUBLIC = 1, GROUP = 2;

	/** A user, a public account or a group: the uid's last digit tells which (1, 3, 0). */
	static final class Account {
		long uid;
		int kind;
		String loginName = "", password = "", userName = "", sign = "", area = "", avatar = "", bg = "";
		JSONObject menu;
		final Map<String, JSONObject> cards = new HashMap<>();
		final Set<Long> friends = new LinkedHashSet<>(), subs = new LinkedHashSet<>();
		final Map<Long, String> remarks = new HashMap<>();
		JSONObject resume = new JSONObject();
		JSONArray myJobs = new JSONArray(), wantJobs = new JSONArray(), incites = new JSONArray();
		long owner;
		final Set<Long> members = new LinkedHashSet<>();
		/** Broadcast FF cards already handed to this user. */
		final Set<Long> ffSeen = new HashSet<>();

		String key() {
			return MD5.getMD5(("standin-key:" + uid + ":" + loginName).getBytes(StandardCharsets.UTF_8));
		}

		String menuText() {
			return menu == null ? "" : menu.toString();
		}
	}

	/** One chat message; body holds the plain content (text as UTF-8, voice and pictures as sent). */
	static final class Msg {
		long mid, from, to, gid, time;
		byte type;
		byte[] body;
		boolean viaTcp, delivered, read;
	}

	/** One FF card from a public account; text is "\"sakFF\":{...}". */
	static final class Card {
		long mid, from, time;
		String text;
		boolean unread;
	}

	final int httpPort;
	int version = 1;
	final Map<Long, Account> accounts = new LinkedHashMap<>();
	final JSONArray cities = new JSONArray();
	final List<JSONObject> jobs = new ArrayList<>();
	final Map<Long, List<Card>> ffLog = new HashMap<>();
	final Map<Long, Msg> msgs = new LinkedHashMap<>();
	final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
	final List<String> crashes = new ArrayList<>();
	private long nextMid = 1000001;
	private long nextPic = 1;
	final SecureRandom random = new SecureRandom();

	Store(int httpPort) throws IOException {
		this.httpPort = httpPort;
		String file = System.getProperty("standin.data");
		Path p = Paths.get(file != null ? file : "stubs/standin-data.json");
		String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8).replace("{http}", String.valueOf(httpPort));
		try {
			load(new JSONObject(text));
		} catch (JSONException e) {
			throw new IOException("bad data file " + p + ": " + e.getMessage(), e);
		}
	}

	private void load(JSONObject d) throws JSONException {
		version = d.optInt("version", 1);
		JSONArray a = d.getJSONArray("cities");
		for (int i = 0; i < a.length(); i++) {
			cities.put(a.getJSONObject(i));
		}
		a = d.getJSONArray("users");
		for (int i = 0; i < a.length(); i++) {
			JSONObject u = a.getJSONObject(i);
			Account ac = account(u, USER);
			ac.password = u.getString("password");
			ac.resume = u.optJSONObject("resume") != null ? u.getJSONObject("resume") : new JSONObject();
			ac.myJobs = u.optJSONArray("myJobs") != null ? u.getJSONArray("myJobs") : new JSONArray();
			ac.wantJobs = u.optJSONArray("wantJobs") != null ? u.getJSONArray("wantJobs") : new JSONArray();
			ac.incites = u.optJSONArray("incites") != null ? u.getJSONArray("incites") : new JSONArray();
			JSONArray f = u.optJSONArray("subscribe");
			for (int j = 0; f != null && j < f.length(); j++) {
				ac.subs.add(f.getLong(j));
			}
		}
		for (int i = 0; i < a.length(); i++) {
			JSONArray f = a.getJSONObject(i).optJSONArray("friends");
			long uid = a.getJSONObject(i).getLong("uid");
			for (int j = 0; f != null && j < f.length(); j++) {
				befriend(uid, f.getLong(j));
			}
		}
		a = d.getJSONArray("publics");
		for (int i = 0; i < a.length(); i++) {
			JSONObject u = a.getJSONObject(i);
			Account ac = account(u, PUBLIC);
			ac.menu = u.getJSONObject("menu");
			JSONObject cards = u.getJSONObject("cards");
			for (Iterator<?> it = cards.keys(); it.hasNext();) {
				String k = (String) it.next();
				ac.cards.put(k, cards.getJSONObject(k));
			}
			List<Card> log = new ArrayList<>();
			JSONArray h = u.getJSONArray("history");
			for (int j = 0; j < h.length(); j++) {
				JSONObject c = h.getJSONObject(j);
				Card card = card(ac.uid, c.getJSONObject("card"));
				card.mid = c.getLong("mid");
				card.time = parseTime(c.getString("time"));
				card.unread = c.optBoolean("unread");
				log.add(card);
				nextMid = Math.max(nextMid, card.mid + 1);
			}
			ffLog.put(ac.uid, log);
		}
		a = d.getJSONArray("groups");
		for (int i = 0; i < a.length(); i++) {
			JSONObject g = a.getJSONObject(i);
			Account ac = account(g, GROUP);
			ac.owner = g.getLong("owner");
			JSONArray m = g.getJSONArray("members");
			ac.members.add(ac.owner);
			for (int j = 0; j < m.length(); j++) {
				ac.members.add(m.getLong(j));
			}
		}
		a = d.getJSONArray("jobs");
		for (int i = 0; i < a.length(); i++) {
			jobs.add(a.getJSONObject(i));
		}
	}

	private Account account(JSONObject j, int kind) throws JSONException {
		Account ac = new Account();
		ac.uid = j.getLong("uid");
		ac.kind = kind;
		ac.loginName = j.optString("loginName", "");
		ac.userName = j.getString("userName");
		ac.sign = j.optString("sign", "");
		ac.area = j.optString("area", "");
		ac.avatar = j.optString("avatar", "");
		ac.bg = j.optString("bg", "");
		accounts.put(ac.uid, ac);
		return ac;
	}

	Card card(long from, JSONObject body) {
		Card c = new Card();
		c.from = from;
		c.mid = newMid();
		c.time = System.currentTimeMillis();
		c.text = "\"sakFF\":" + body.toString();
		return c;
	}

	void befriend(long a, long b) {
		Account x = accounts.get(a), y = accounts.get(b);
		if (x != null && y != null && a != b) {
			x.friends.add(b);
			y.friends.add(a);
		}
	}

	synchronized long newMid() {
		return nextMid++;
	}

	/** Stores a picture and returns its new code (hex digits, no '/'). */
	synchronized String putPicture(byte[] bytes) {
		String code = String.format("%x%06x", nextPic++, random.nextInt(0x1000000));
		pictures.put(code, bytes);
		return code;
	}

	String randomText(int n) {
		String abc = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(abc.charAt(random.nextInt(abc.length())));
		}
		return sb.toString();
	}

	static long parseTime(String t) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t).getTime();
		} catch (ParseException e) {
			return System.currentTimeMillis();
		}
	}

	static String formatTime(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	Account get(long uid) {
		return accounts.get(uid);
	}

	Account user(long uid) {
		Account a = accounts.get(uid);
		return a != null && a.kind == USER ? a : null;
	}

	Account byLogin(String name) {
		for (Account a : accounts.values()) {
			if (a.kind != GROUP && a.loginName.equals(name)) {
				return a;
			}
		}
		return null;
	}

	Account byUserName(String name) {
		for (Account a : accounts.values()) {
			if (a.kind != GROUP && a.userName.equals(name)) {
				return a;
			}
		}
		return null;
	}

	Account byKey(String key) {
		for (Account a : accounts.values()) {
			if (a.kind == USER && a.key().equals(key)) {
				return a;
			}
		}
		return null;
	}

	/** The user whose login name and MD5 password (hex) match, or null. */
	Account check(String loginName, String md5) {
		Account a = byLogin(loginName == null ? "" : loginName);
		if (a == null || a.kind != USER || md5 == null) {
			return null;
		}
		return MD5.getMD5(a.password.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(md5) ? a : null;
	}

	long newGroupUid() {
		long max = 0;
		for (long u : accounts.keySet()) {
			max = Math.max(max, u);
		}
		return (max / 10 + 1) * 10;
	}

	JSONObject job(long id) {
		for (JSONObject j : jobs) {
			if (j.optLong("id") == id) {
				return j;
			}
		}
		return null;
	}

	String cityName(String value) {
		for (int i = 0; i < cities.length(); i++) {
			JSONObject c = cities.optJSONObject(i);
			if (c != null && c.optString("value").equals(value)) {
				return c.optString("name");
			}
		}
		return "";
	}

	String cityImg(String value) {
		for (int i = 0; i < cities.length(); i++) {
			JSONObject c = cities.optJSONObject(i);
			if (c != null && c.optString("value").equals(value)) {
				return c.optString("img");
			}
		}
		return "";
	}
}
