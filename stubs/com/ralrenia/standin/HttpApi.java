/*
 * Stand-in for the HTTP API (/IMUsers/*, /jmxClient/*), the picture server (/faceDump/<code>, /msgDump/<code>,
 * /LimitNotice/QueryImage?did=) and the crash collector (/cpi/crash). Form posts (UTF-8), multipart uploads;
 * replies are JSON with the keys the app's callers read (text URL-encoded where they URL-decode it).
 */
package com.ralrenia.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralrenia.standin.Store.Account;
import com.ralrenia.standin.Store.Card;
import com.ralrenia.standin.Store.Msg;
import com.ralrenia.util.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class HttpApi implements HttpHandler {
	static final String[] RESUME = { "userName", "sex", "birthday", "nativePlace", "graduateSchool", "pro", "intro", "area",
			"ztype", "salary", "degree", "tel", "email", "driverType", "technicalTitle", "testCertification", "nation", "height",
			"weight", "politicalLandscape", "religiousBelieve", "health", "certificateNum", "computerLevel", "experience",
			"worknature" };
	private final Store store;
	private final Relay relay;

	/** A failed call: its SakMsg code. */
	private static final class Fail extends Exception {
		private static final long serialVersionUID = 1L;

		Fail(String code) {
			super(code);
		}
	}

	HttpApi(Relay relay) {
		this.relay = relay;
		this.store = relay.store;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		byte[] out;
		String type = "application/json;charset=utf-8";
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<>();
			Map<String, byte[]> files = new HashMap<>();
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase().startsWith("multipart/")) {
				multipart(body, ct, p, files);
			} else if (!path.equals("/cpi/crash")) {
				form(new String(body, StandardCharsets.UTF_8), p);
			}
			Object r;
			if (path.startsWith("/faceDump/") || path.startsWith("/msgDump/") || path.equals("/LimitNotice/QueryImage")) {
				String code = path.equals("/LimitNotice/QueryImage") ? "did" + p.getOrDefault("did", "") : path.substring(path.indexOf('/', 1) + 1);
				byte[] pic = store.pictures.get(code);
				r = pic != null ? pic : placeholder(code);
			} else {
				synchronized (relay) {
					r = route(path, p, files, body);
				}
			}
			if (r instanceof byte[]) {
				out = (byte[]) r;
				type = imageType(out);
			} else {
				out = r.toString().getBytes(StandardCharsets.UTF_8);
				if (r instanceof StringBuilder) {
					type = "text/html;charset=utf-8";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			out = "error".getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private Object route(String path, Map<String, String> p, Map<String, byte[]> files, byte[] body) throws Exception {
		if (path.startsWith("/IMUsers/")) {
			String name = path.substring(9);
			try {
				return imUsers(name, p, files);
			} catch (Fail f) {
				JSONObject j = new JSONObject().put("success", false).put("msg", f.getMessage());
				// keys that some callers read whatever the outcome
				if (name.equals("ClientLogin")) {
					j.put("uid", 0).put("userName", "").put("sign", "").put("menu", "").put("avatarCode", "").put("bgImgCode", "")
							.put("areaId", 0).put("areaName", "").put("areaImgCode", "").put("key", "");
				} else if (name.equals("ClientChangeImg")) {
					j.put("imgCode", "").put("imgSize", "").put("imgType", num(p.get("imgType"), 0));
				} else if (name.startsWith("ClientChange")) {
					j.put("value", p.getOrDefault("value", "")).put("pass", "");
				}
				return j;
			}
		}
		if (path.startsWith("/jmxClient/")) {
			Account u = store.byLogin(p.getOrDefault("k", ""));
			if (u == null || u.kind != Store.USER || !u.password.equals(p.get("v"))) {
				return "error";
			}
			return jmx(path.substring(11), u, p);
		}
		if (path.equals("/cpi/crash")) {
			store.crashes.add(new String(body, StandardCharsets.UTF_8));
			return new JSONObject().put("en", 0);
		}
		return new StringBuilder("<html><head><title>").append(path).append("</title></head><body><p>").append(path)
				.append("</p></body></html>");
	}

	private static String enc(String s) throws UnsupportedEncodingException {
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	/** A text field that the caller may have URL-encoded once more. */
	private static String text(String v) throws UnsupportedEncodingException {
		return v.contains("%") ? URLDecoder.decode(v, "UTF-8") : v;
	}

	private static long num(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** The caller: by key, or by loginName and MD5 password. */
	private Account auth(Map<String, String> p) throws Fail {
		Account a;
		if (p.containsKey("key")) {
			a = store.byKey(p.get("key"));
			if (a == null) {
				throw new Fail("-1001");
			}
			return a;
		}
		if (store.byLogin(p.getOrDefault("loginName", "")) == null) {
			throw new Fail("-1001");
		}
		a = store.check(p.get("loginName"), p.get("password"));
		if (a == null) {
			throw new Fail("-1000");
		}
		return a;
	}

	private Account group(long gid) throws Fail {
		Account g = store.get(gid);
		if (g == null || g.kind != Store.GROUP) {
			throw new Fail("-1022");
		}
		return g;
	}

	private JSONObject ok() throws JSONException {
		return new JSONObject().put("success", true).put("msg", "0");
	}

	private Object imUsers(String name, Map<String, String> p, Map<String, byte[]> files) throws Exception {
		switch (name) {
		case "CheckClientVersionAD": {
			long v = num(p.get("version"), -1);
			if (v < 0) {
				return new JSONObject().put("result", -1).put("msg", "-200");
			}
			return v >= store.version ? new JSONObject().put("result", 0).put("msg", "")
					: new JSONObject().put("result", 1).put("msg", "http://127.0.0.1:" + store.httpPort + "/LimitIMAdv.apk");
		}
		case "ClientLogin": {
			Account a = store.byLogin(p.getOrDefault("loginName", ""));
			if (a == null || a.kind != Store.USER) {
				throw new Fail("-1001");
			}
			if (!a.password.equals(p.get("password"))) {
				throw new Fail("-1000");
			}
			return ok().put("uid", a.uid).put("userName", enc(a.userName)).put("sign", enc(a.sign)).put("menu", enc(a.menuText()))
					.put("avatarCode", a.avatar).put("bgImgCode", a.bg).put("areaId", num(a.area, 0))
					.put("areaName", enc(store.cityName(a.area))).put("areaImgCode", store.cityImg(a.area)).put("key", a.key());
		}
		case "ClientDetailed": {
			Account me = auth(p);
			String t = p.getOrDefault("target", "");
			Account a = store.get(num(t, -1));
			if (a == null) {
				a = store.byLogin(t);
			}
			if (a == null) {
				throw new Fail("-1004");
			}
			return ok().put("uid", a.uid).put("userName", enc(a.userName)).put("remark", enc(me.remarks.get(a.uid)))
					.put("sign", enc(a.sign)).put("menu", enc(a.menuText())).put("avatarCode", a.avatar).put("bgImgCode", a.bg);
		}
		case "ClientFriends": {
			Account me = auth(p);
			String vt = p.getOrDefault("valueType", ""), v = text(p.getOrDefault("value", ""));
			if (vt.equals("2")) {
				Account g = group(num(v, -1));
				if (g.members.contains(me.uid)) {
					throw new Fail("-1014");
				}
				if (g.members.size() >= 100) {
					throw new Fail("-1024");
				}
				g.members.add(me.uid);
				return ok().put("uid", g.uid);
			}
			Account t = vt.equals("0") ? store.byLogin(v) : vt.equals("1") ? store.byUserName(v) : null;
			if (!vt.equals("0") && !vt.equals("1")) {
				throw new Fail("-1011");
			}
			if (t == null || t == me) {
				throw new Fail("-1010");
			}
			if (t.kind == Store.PUBLIC) {
				if (!me.subs.add(t.uid)) {
					throw new Fail("-1016");
				}
			} else if (me.friends.contains(t.uid)) {
				throw new Fail("-1015");
			} else {
				store.befriend(me.uid, t.uid);
			}
			return ok().put("uid", t.uid);
		}
		case "ClientFriendList": {
			Account me = auth(p);
			JSONArray list = new JSONArray();
			List<Account> all = new ArrayList<>();
			for (long f : me.friends) {
				all.add(store.get(f));
			}
			for (long f : me.subs) {
				all.add(store.get(f));
			}
			for (Account g : store.accounts.values()) {
				if (g.kind == Store.GROUP && g.members.contains(me.uid)) {
					all.add(g);
				}
			}
			for (Account a : all) {
				if (a != null) {
					list.put(new JSONObject().put("uid", a.uid).put("userName", a.userName).put("sign", a.sign).put("menu", a.menuText())
							.put("img", a.avatar).put("imgb", a.bg).put("type", a.kind)
							.put("remark", me.remarks.getOrDefault(a.uid, "")).put("guid", a.kind == Store.GROUP ? a.owner : 0));
				}
			}
			return new JSONObject().put("success", true).put("list", list);
		}
		case "ClientDelFriend": {
			Account me = auth(p);
			long t = num(p.get("value"), -1);
			if (me.subs.remove(t)) {
				return ok().put("uid", t);
			}
			if (!me.friends.contains(t)) {
				throw new Fail("-1030");
			}
			me.friends.remove(t);
			store.get(t).friends.remove(me.uid);
			me.remarks.remove(t);
			return ok().put("uid", t);
		}
		case "ClientExitGroup": {
			Account me = auth(p);
			Account g = group(num(p.get("value"), -1));
			if (g.owner == me.uid) {
				throw new Fail("-1013");
			}
			if (!g.members.remove(me.uid)) {
				throw new Fail("-101");
			}
			return ok().put("uid", g.uid);
		}
		case "ClientDelGroup": {
			Account me = auth(p);
			Account g = group(num(p.get("value"), -1));
			if (g.owner != me.uid) {
				throw new Fail("-101");
			}
			store.accounts.remove(g.uid);
			return ok().put("uid", g.uid);
		}
		case "ClientCreateGroup": {
			Account me = auth(p);
			String gn = text(p.getOrDefault("value", "")).trim();
			if (gn.isEmpty() || gn.length() > 32) {
				throw new Fail("-1020");
			}
			int owned = 0;
			for (Account a : store.accounts.values()) {
				owned += a.kind == Store.GROUP && a.owner == me.uid ? 1 : 0;
			}
			if (owned >= 5) {
				throw new Fail("-1025");
			}
			Account g = new Account();
			g.uid = store.newGroupUid();
			g.kind = Store.GROUP;
			g.userName = gn;
			g.area = me.area;
			g.owner = me.uid;
			g.members.add(me.uid);
			store.accounts.put(g.uid, g);
			return ok().put("uid", g.uid);
		}
		case "ClientChangeFace": {
			Account me = auth(p);
			Account t = p.containsKey("targetId") ? group(num(p.get("targetId"), -1)) : me;
			if (t != me && t.owner != me.uid) {
				throw new Fail("-101");
			}
			String v = URLDecoder.decode(p.getOrDefault("value", ""), "UTF-8").trim();
			if (p.getOrDefault("type", "").equals("0")) {
				if (v.isEmpty() || v.length() > (t == me ? 16 : 32)) {
					throw new Fail(t == me ? "-1026" : "-1020");
				}
				Account other = store.byUserName(v);
				if (t == me && other != null && other != me) {
					throw new Fail("-1005");
				}
				t.userName = v;
			} else if (p.getOrDefault("type", "").equals("1")) {
				if (v.length() > 64) {
					throw new Fail("-200");
				}
				t.sign = v;
			} else {
				throw new Fail("-200");
			}
			return ok().put("value", enc(v));
		}
		case "ClientChangeFriendFace": {
			Account me = auth(p);
			long t = num(p.get("targetId"), -1);
			String v = URLDecoder.decode(p.getOrDefault("value", ""), "UTF-8").trim();
			if (!me.friends.contains(t)) {
				throw new Fail("-1030");
			}
			if (v.length() > 16) {
				throw new Fail("-1031");
			}
			me.remarks.put(t, v);
			return ok().put("value", enc(v));
		}
		case "ClientChangeImg": {
			Account me = auth(p);
			Account t = p.containsKey("targetId") ? group(num(p.get("targetId"), -1)) : me;
			if (t != me && t.owner != me.uid) {
				throw new Fail("-101");
			}
			byte[] img = files.get("img");
			if (img == null || imageType(img).equals("application/octet-stream")) {
				throw new Fail("-1006");
			}
			int it = (int) num(p.get("imgType"), -1);
			if (it != 0 && it != 1) {
				throw new Fail("-200");
			}
			String code = store.putPicture(img);
			if (it == 0) {
				t.avatar = code;
			} else {
				t.bg = code;
			}
			return ok().put("imgCode", code).put("imgSize", code).put("imgType", it);
		}
		case "ClientChangePassword": {
			Account me = auth(p);
			if (!MD5.getMD5(me.password.getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(p.getOrDefault("password", ""))) {
				throw new Fail("-1007");
			}
			String np = p.getOrDefault("newPassword", "");
			if (np.isEmpty() || np.length() > 32) {
				throw new Fail("-200");
			}
			me.password = np;
			return ok().put("pass", np);
		}
		case "ClientGroupMembers": {
			Account me = auth(p);
			Account g = group(num(p.get("groupId"), -1));
			if (!g.members.contains(me.uid)) {
				throw new Fail("-101");
			}
			JSONArray list = new JSONArray();
			for (long m : g.members) {
				Account a = store.get(m);
				if (a != null) {
					list.put(new JSONObject().put("uid", a.uid).put("userName", enc(a.userName)).put("sign", enc(a.sign))
							.put("menu", enc(a.menuText())).put("avatarCode", a.avatar).put("bgImgCode", a.bg));
				}
			}
			return ok().put("ulist", list);
		}
		case "ClientGroupsInAreaR": {
			Account me = auth(p);
			long count = num(p.get("count"), 16);
			JSONArray list = new JSONArray();
			for (Account g : store.accounts.values()) {
				if (g.kind == Store.GROUP && g.area.equals(me.area) && list.length() < count) {
					list.put(new JSONObject().put("uid", g.uid).put("owner", g.owner).put("groupName", enc(g.userName))
							.put("sign", enc(g.sign)).put("menu", "").put("avatarCode", g.avatar).put("bgImgCode", g.bg));
				}
			}
			return ok().put("glist", list);
		}
		case "ClientKickedOutMember": {
			Account me = auth(p);
			Account g = group(num(p.get("groupId"), -1));
			long m = num(p.get("memberId"), -1);
			if (g.owner != me.uid) {
				throw new Fail("-101");
			}
			if (m == g.owner) {
				throw new Fail("-1023");
			}
			if (!g.members.remove(m)) {
				throw new Fail("-1004");
			}
			return ok();
		}
		case "InformationRecord": {
			Account me = auth(p);
			long tid = num(p.get("tid"), -1), limit = num(p.get("limitId"), 0), count = num(p.get("count"), 10);
			List<long[]> ids = new ArrayList<>();
			List<String[]> rows = new ArrayList<>();
			Account t = store.get(tid);
			if (t != null && t.kind == Store.PUBLIC) {
				for (Card c : store.ffLog.getOrDefault(tid, new ArrayList<>())) {
					if (limit <= 0 || c.mid <= limit) {
						ids.add(new long[] { c.mid });
						rows.add(new String[] { Store.formatTime(c.time), c.text });
					}
				}
			} else if (t != null) {
				for (Msg m : store.msgs.values()) {
					boolean mine = t.kind == Store.GROUP ? m.gid == tid && t.members.contains(me.uid)
							: m.gid == 0 && (m.from == me.uid && m.to == tid || m.from == tid && m.to == me.uid);
					if (mine && (limit <= 0 || m.mid <= limit)) {
						ids.add(new long[] { m.mid });
						rows.add(new String[] { Store.formatTime(m.time), m.type == 2 ? "[语音]" : new String(m.body, StandardCharsets.UTF_8) });
					}
				}
			}
			JSONArray out = new JSONArray();
			for (int i = (int) Math.max(0, rows.size() - count); i < rows.size(); i++) {
				out.put(new JSONObject().put("id", ids.get(i)[0]).put("date", rows.get(i)[0]).put("content", enc(rows.get(i)[1])));
			}
			return new JSONObject().put("success", true).put("rows", out);
		}
		default:
			throw new Fail("-200");
		}
	}

	private JSONObject jobRow(JSONObject j) throws JSONException {
		String img = j.optString("img");
		return new JSONObject().put("id", j.getLong("id")).put("tit", j.getString("tit")).put("com", j.getString("com"))
				.put("img", img.isEmpty() ? "" : "http://127.0.0.1:" + store.httpPort + "/faceDump/" + img).put("oth", j.getLong("oth"))
				.put("area", j.getString("area")).put("jtype", j.getString("jtype")).put("labels", j.getString("labels"))
				.put("defImg", j.getBoolean("defImg")).put("mps", j.getBoolean("mps")).put("time", j.getString("time"));
	}

	private Object jmx(String name, Account u, Map<String, String> p) throws Exception {
		if (name.equals("GetRMCity")) {
			JSONArray rows = new JSONArray();
			for (int i = 0; i < store.cities.length(); i++) {
				JSONObject c = store.cities.getJSONObject(i);
				rows.put(new JSONObject().put("name", c.getString("name")).put("value", c.getString("value")));
			}
			return new JSONObject().put("rows", rows);
		}
		if (name.equals("StuInfo")) {
			JSONObject r = new JSONObject();
			for (String k : RESUME) {
				String v = u.resume.optString(k, k.equals("userName") ? u.userName : "");
				r.put(k, k.equals("intro") ? enc(v) : v);
			}
			return r;
		}
		List<JSONObject> rows = new ArrayList<>();
		String city = p.getOrDefault("city", "");
		switch (name) {
		case "GetNJ":
		case "MpsJobs":
		case "GetRE":
		case "SearchC":
			String zid = p.getOrDefault("zid", ""), area = p.getOrDefault("area", ""), kw = p.getOrDefault("keyword", "").trim();
			for (JSONObject j : store.jobs) {
				boolean in = name.equals("GetRE") ? j.optBoolean("re")
						: name.equals("SearchC") ? (zid.isEmpty() || zid.equals(j.optString("zid"))) && (area.isEmpty() || area.equals(j.optString("city")))
								&& (kw.isEmpty() || (j.optString("tit") + j.optString("com") + j.optString("jtype") + j.optString("labels") + j.optString("area")).contains(kw))
						: city.equals(j.optString("city")) && (name.equals("GetNJ") || j.optBoolean("mps"));
				if (in) {
					rows.add(jobRow(j));
				}
			}
			rows.sort(Comparator.comparing((JSONObject j) -> j.optString("time")).reversed());
			break;
		case "MyJobs":
		case "MyWantJobs":
		case "GetIncites":
			JSONArray mine = name.equals("MyJobs") ? u.myJobs : name.equals("MyWantJobs") ? u.wantJobs : u.incites;
			for (int i = 0; i < mine.length(); i++) {
				JSONArray e = mine.getJSONArray(i);
				JSONObject j = store.job(e.getLong(0));
				if (j == null || name.equals("GetIncites") && !String.valueOf(e.getInt(1)).equals(p.get("type"))) {
					continue;
				}
				JSONObject row = jobRow(j);
				if (name.equals("MyJobs")) {
					row.put("read", e.getBoolean(1));
				} else if (name.equals("MyWantJobs")) {
					row.put("state", e.getInt(1)).put("remark", e.getString(2));
				} else {
					row.put("remark", e.getString(2));
				}
				rows.add(row);
			}
			break;
		default:
			return "error";
		}
		long start = Math.max(0, num(p.get("start"), 0)), count = Math.max(0, num(p.get("count"), 8));
		JSONArray out = new JSONArray();
		for (long i = start; i < rows.size() && i < start + count; i++) {
			out.put(rows.get((int) i));
		}
		return new JSONObject().put("rows", out);
	}

	/** name=value&... with UTF-8 percent-encoding. */
	static void form(String s, Map<String, String> p) throws UnsupportedEncodingException {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
			p.put(k, i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	/** multipart/form-data: text parts into p (UTF-8), file parts into files. */
	static void multipart(byte[] body, String contentType, Map<String, String> p, Map<String, byte[]> files) {
		int bi = contentType.indexOf("boundary=");
		if (bi < 0) {
			return;
		}
		String b = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + b).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 2 <= body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd > 0 && headEnd < next) {
				String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int end = next - 2; // CRLF before the delimiter
				byte[] content = new byte[Math.max(0, end - headEnd - 4)];
				System.arraycopy(body, headEnd + 4, content, 0, content.length);
				String name = attr(head, "name");
				if (name != null) {
					if (attr(head, "filename") != null) {
						files.put(name, content);
					} else {
						p.put(name, new String(content, StandardCharsets.UTF_8));
					}
				}
			}
			pos = next;
		}
	}

	private static String attr(String head, String a) {
		int i = head.indexOf(" " + a + "=\"");
		if (i < 0) {
			i = head.indexOf(";" + a + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int s = i + a.length() + 3;
		int e = head.indexOf('"', s);
		return e < 0 ? null : head.substring(s, e);
	}

	private static int indexOf(byte[] b, byte[] x, int from) {
		outer: for (int i = Math.max(0, from); i <= b.length - x.length; i++) {
			for (int j = 0; j < x.length; j++) {
				if (b[i + j] != x[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	static String imageType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return "image/png";
		}
		if (b.length > 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xD8) {
			return "image/jpeg";
		}
		if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
			return "image/gif";
		}
		return "application/octet-stream";
	}

	/** A plain 16x16 PNG in one muted colour taken from the code, for pictures nobody uploaded. */
	static byte[] placeholder(String code) {
		int h = code.hashCode();
		int r = 0x70 + (h & 0x3f), g = 0x70 + (h >> 6 & 0x3f), bl = 0x70 + (h >> 12 & 0x3f);
		int w = 16;
		byte[] raw = new byte[w * (1 + 3 * w)];
		for (int y = 0; y < w; y++) {
			for (int x = 0; x < w; x++) {
				int o = y * (1 + 3 * w) + 1 + 3 * x;
				raw[o] = (byte) r;
				raw[o + 1] = (byte) g;
				raw[o + 2] = (byte) bl;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[4096];
		int n = d.deflate(buf);
		d.end();
		byte[] idat = new byte[n];
		System.arraycopy(buf, 0, idat, 0, n);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x89);
		out.writeBytes("PNG\r\n\u001a\n".getBytes(StandardCharsets.ISO_8859_1));
		chunk(out, "IHDR", new UdpPart.Bytes().i(w).i(w).b(8).b(2).b(0).b(0).b(0).get());
		chunk(out, "IDAT", idat);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(new UdpPart.Bytes().i(data.length).raw(t).raw(data).i((int) crc.getValue()).get());
	}
}
