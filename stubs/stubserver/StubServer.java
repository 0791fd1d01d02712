/*
 * Stand-in for the station's servers (the www.*, api.*, api2.* and chat2.* hosts in stubs/hosts):
 * station login, content/channel/friend lists, schedules, comments, likes, group and user login,
 * push registration, uploads, the chat pages and file downloads. It answers on 127.0.0.1:80 (HTTP)
 * and 127.0.0.1:443 (HTTPS, key store stubs/tls/server.p12) from the JSON files in stubs/data/
 * (or -Dstub.dir=<stubs folder>); changes are kept in memory. Routing is by path only.
 * Start from the repo root: java stubs/stubserver/StubServer.java
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class StubServer implements HttpHandler {
	static final String GROUP_COOKIE = "gr_session", USER_COOKIE = "usr_token";
	static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;
	static final SecureRandom RANDOM = new SecureRandom();

	final File dir;
	Map<String, Object> station, accounts, client, schedules;
	List<Object> channels, contents, friends, comments;
	final Map<String, String> sessions = new HashMap<>();	// user token -> user id
	final Set<String> groupSessions = new HashSet<>();
	final Map<String, Set<String>> likes = new HashMap<>();	// ct_guid -> user ids
	final Map<String, List<String>> pushChannels = new LinkedHashMap<>();	// push_idx -> channels
	final Map<String, String> pushUdid = new HashMap<>();
	final Map<String, Set<String>> chatUsers = new HashMap<>();
	final Map<String, List<String>> chatLines = new HashMap<>();
	final List<Map<String, Object>> messages = new ArrayList<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	int serial = 100;

	public static void main(String[] args) throws Exception {
		File dir = new File(System.getProperty("stub.dir", "stubs"));
		StubServer h = new StubServer(dir);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		char[] pw = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(dir, "tls/server.p12"))) { ks.load(in, pw); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { http, https }) {
			s.createContext("/", h);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("stand-in server on 127.0.0.1:80 and :443, data in " + new File(dir, "data").getAbsolutePath());
	}

	StubServer(File dir) throws Exception {
		this.dir = dir;
		station = (Map<String, Object>) load("station");
		accounts = (Map<String, Object>) load("accounts");
		client = (Map<String, Object>) load("client");
		schedules = (Map<String, Object>) load("schedules");
		channels = (List<Object>) load("channels");
		contents = (List<Object>) load("contents");
		friends = (List<Object>) load("friends");
		comments = (List<Object>) load("comments");
	}

	Object load(String name) throws Exception {
		return new Json(new String(Files.readAllBytes(new File(dir, "data/" + name + ".json").toPath()), StandardCharsets.UTF_8)).value();
	}

	// ---- request ----

	static class Req {
		HttpExchange x;
		String path;
		final Map<String, String> q = new HashMap<>(), cookies = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final List<String> setCookies = new ArrayList<>();
		String get(String k) { return q.get(k); }
		boolean is(String k, String v) { return v.equals(q.get(k)); }
	}

	static void parseForm(String s, Map<String, String> into, Charset cs) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
			try { into.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs)); }
			catch (IllegalArgumentException e) { into.put(k, v); }
		}
	}

	Req read(HttpExchange x) throws Exception {
		Req r = new Req();
		r.x = x;
		r.path = x.getRequestURI().getPath();
		parseForm(x.getRequestURI().getRawQuery(), r.q, StandardCharsets.UTF_8);
		for (String h : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String c : h.split(";")) {
				int i = c.indexOf('=');
				if (i > 0 && !c.trim().startsWith("$")) r.cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
			}
		byte[] body = x.getRequestBody().readAllBytes();
		String type = x.getRequestHeaders().getFirst("Content-Type");
		if (type == null || body.length == 0) return r;
		Charset cs = type.contains("charset=UTF-8") || type.contains("charset=utf-8") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
		String text = new String(body, StandardCharsets.ISO_8859_1);	// byte-preserving
		if (type.startsWith("application/x-www-form-urlencoded")) {
			parseForm(text, r.q, cs);
		} else if (type.startsWith("multipart/form-data") && type.contains("boundary=")) {
			String b = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
			for (String part : text.split(java.util.regex.Pattern.quote(b))) {
				int end = part.indexOf("\r\n\r\n");
				if (end < 0) continue;
				String head = part.substring(0, end), val = part.substring(end + 4);
				if (val.endsWith("\r\n")) val = val.substring(0, val.length() - 2);
				String name = attr(head, "name"), file = attr(head, "filename");
				if (name == null) continue;
				if (file != null) { r.files.put(name, val.getBytes(StandardCharsets.ISO_8859_1)); r.q.put(name, file); }
				else r.q.put(name, new String(val.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return r;
	}

	static String attr(String head, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	// ---- routing ----

	@Override
	public void handle(HttpExchange x) {
		try {
			Req r = read(x);
			Object out;
			synchronized (this) { out = route(r); }
			if (out instanceof byte[]) sendFile(x, (byte[]) out, type(r.path));
			else if (out instanceof String) send(x, 200, "text/html; charset=utf-8", ((String) out).getBytes(StandardCharsets.UTF_8), r);
			else if (out != null) send(x, 200, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8), r);
			else send(x, 404, "text/plain", ("not found: " + r.path).getBytes(StandardCharsets.UTF_8), r);
		} catch (Exception e) {
			e.printStackTrace();
			try { send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null); } catch (Exception ignored) { }
		} finally {
			x.close();
		}
	}

	Object route(Req r) throws Exception {
		switch (r.path) {
			case "/json/stationInfo.php": return stationInfo(r);
			case "/gr_login.php": return groupLogin(r);
			case "/json/clientUpdateInfo.php": return clientUpdate(r);
			case "/json/content.php": return contentList(r);
			case "/json/liveContent.php": return liveContent(r);
			case "/server/addActivityLog.php": return viewLog(r);
			case "/json/channelList.php": return channelList(r);
			case "/json/friendList.php": return friendList(r);
			case "/json/schedule.php": return schedule(r, false);
			case "/json/currentSchedule.php": return schedule(r, true);
			case "/json/check_live_on.php": return checkLiveOn(r);
			case "/live_schedule.php": return liveSchedule(r);
			case "/ct_property.php": return ctProperty(r);
			case "/cmt_list.php": return commentList(r);
			case "/cmt_add.php": return commentAdd(r);
			case "/like_add.php": return like(r, true);
			case "/like_delete.php": return like(r, false);
			case "/json/ipod_upload.php": return uploadInfo(r);
			case "/json/upload.php": return upload(r);
			case "/push_register.php": return pushRegister(r);
			case "/ch_noti_register.php": return notiRegister(r);
			case "/login/login": return login(r);
			case "/login/logout": return logout(r);
			case "/stub/clock": return setClock(r);
		}
		String[] seg = r.path.split("/");
		if (seg.length == 3 && seg[1].equals("files") && !seg[2].startsWith(".")) {
			File f = new File(dir, "data/files/" + seg[2]);
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
		if (seg.length == 3 && seg[1].equals("upload")) return uploads.get(seg[2]);
		if (seg.length == 3 && seg[1].equals("chat_channel")) {
			if (find(channels, "ch_guid", seg[2]) == null) return fail("404", "no such channel");
			return obj("user_count", String.valueOf(chatUsers.getOrDefault(seg[2], Set.of()).size()));
		}
		if (seg.length == 4 && seg[1].equals("chat")) return chat(r, seg[2], seg[3]);
		if ((seg.length == 3 || seg.length == 4) && seg[1].equals("talk")) return talk(seg[2], seg.length == 4 ? seg[3] : null);
		return null;
	}

	// ---- station, group, update ----

	Object stationInfo(Req r) {
		if (!station.get("user").equals(r.get("st_name")) || !r.is("app_type", "group")) return obj("error_code", "01", "msg", "unknown station");
		return station;
	}

	Object groupLogin(Req r) {
		for (Object g : (List<Object>) accounts.get("groups")) {
			Map<String, Object> m = (Map<String, Object>) g;
			if (m.get("gr_nm").equals(r.get("gr_nm")) && m.get("gr_key").equals(r.get("gr_key"))) {
				String token = token();
				groupSessions.add(token);
				r.setCookies.add(GROUP_COOKIE + "=" + token + "; Path=/");
				return ok();
			}
		}
		return fail("302", "wrong group name or key");
	}

	boolean groupOk(Req r) { return groupSessions.contains(r.cookies.get(GROUP_COOKIE)); }

	Object clientUpdate(Req r) {
		if (!r.is("device", "android") || find((List<Object>) accounts.get("groups"), "gr_nm", r.get("group_name")) == null)
			return obj("error_code", "01", "msg", "unknown device or group");
		List<Object> items = new ArrayList<>();
		for (Object o : (List<Object>) client.get("update")) {
			Map<String, Object> m = (Map<String, Object>) o;
			if (m.get("device").equals(r.get("device"))) items.add(obj("type", m.get("type"), "ver", m.get("ver")));
		}
		return obj("error_code", "00", "item", items);
	}

	boolean stationOk(Req r) { return station.get("st_guid").equals(r.get("st_guid")); }

	// ---- lists ----

	Map<String, Object> channel(Object chGuid) { return find(channels, "ch_guid", chGuid); }

	/** The content item as the lists give it: joined with its channel and station. */
	Map<String, Object> item(Object o) {
		Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) o), ch = channel(m.get("ch_guid"));
		m.putIfAbsent("ct_thumbnail", m.get("ct_thumbnail_middle"));
		m.put("ch_name", ch.get("ch_name"));
		m.put("ch_thumbnail", ch.get("ch_thumbnail"));
		m.put("st_name", station.get("st_name"));
		return m;
	}

	static boolean live(Object ct) {
		for (Object d : (List<Object>) ((Map<String, Object>) ct).get("data"))
			if ("true".equals(((Map<String, Object>) d).get("live"))) return true;
		return false;
	}

	static boolean matches(Req r, Map<String, Object> m, String... keys) {
		if (!r.is("mode", "search")) return true;
		String k = String.valueOf(r.get("keyword")).toLowerCase();
		for (String key : keys)
			if (String.valueOf(m.get(key)).toLowerCase().contains(k)) return true;
		return false;
	}

	Map<String, Object> page(Req r, List<Object> all, int defCpp) {
		int cpp = num(r.get("cpp"), defCpp), page = Math.max(1, num(r.get("page"), 1)), n = all.size();
		if ("all".equals(r.get("limit"))) cpp = 0;
		int pages = cpp <= 0 ? (n > 0 ? 1 : 0) : (n + cpp - 1) / cpp;
		List<Object> sub = cpp <= 0 ? (page == 1 ? all : List.of()) : all.subList(Math.min(n, (page - 1) * cpp), Math.min(n, page * cpp));
		return obj("totalPage", pages, "totalItem", n, "items", sub);
	}

	Object contentList(Req r) {
		if (!stationOk(r)) return fail("404", "unknown station");
		String ch = r.get("ch_guid");
		List<Object> out = new ArrayList<>();
		for (Object o : contents) {
			Map<String, Object> m = (Map<String, Object>) o;
			if (ch != null && !ch.equals("all") && !ch.equals(m.get("ch_guid"))) continue;
			if (r.get("ct_guid") != null && !r.get("ct_guid").equals(m.get("ct_guid"))) continue;
			if (matches(r, m, "ct_name", "ct_desc")) out.add(item(m));
		}
		return page(r, out, 10);
	}

	Object liveContent(Req r) {
		if (!stationOk(r)) return fail("404", "unknown station");
		List<Object> out = new ArrayList<>();
		if (r.is("mode", "auto_run")) {
			for (Object g : (List<Object>) client.get("auto_run")) {
				Map<String, Object> m = item(find(contents, "ct_guid", g));
				Map<String, Object> d = (Map<String, Object>) ((List<Object>) m.get("data")).get(0);
				out.add(obj("ct_type", m.get("ct_type"), "ct_url", d.get("url"), "ch_thumbnail", m.get("ch_thumbnail"), "ct_name", m.get("ct_name"), "ch_guid", m.get("ch_guid")));
			}
		} else {
			for (Object o : contents)
				if (live(o) && matches(r, (Map<String, Object>) o, "ct_name", "ct_desc")) out.add(item(o));
		}
		return page(r, out, 10);
	}

	Object viewLog(Req r) {
		Map<String, Object> m = find(contents, "ct_guid", r.get("idx"));
		if (m == null || !stationOk(r)) return fail("404", "unknown content");
		m.put("ct_views", String.valueOf(num((String) m.get("ct_views"), 0) + 1));
		return obj("result", obj("code", "000", "msg", ""), "ct_views", m.get("ct_views"));
	}

	Object channelList(Req r) {
		if (!stationOk(r)) return fail("404", "unknown station");
		String cat = r.get("category");
		List<Object> out = new ArrayList<>();
		for (Object o : channels) {
			Map<String, Object> m = (Map<String, Object>) o;
			if (cat != null && !cat.isEmpty() && !cat.equals(m.get("category"))) continue;
			if (!matches(r, m, "ch_name", "ch_desc", "category")) continue;
			Map<String, Object> c = new LinkedHashMap<>(m);
			c.put("st_name", station.get("st_name"));
			out.add(c);
		}
		return page(r, out, 10);
	}

	Object friendList(Req r) {
		if (!stationOk(r)) return fail("404", "unknown station");
		List<Object> out = new ArrayList<>();
		for (Object o : friends) {
			Map<String, Object> m = (Map<String, Object>) o;
			Map<String, Object> tag = new HashMap<>(m);
			tag.put("tag", ((Map<String, Object>) m.get("tag")).get("name"));
			if (matches(r, tag, "st_name", "tag")) out.add(m);
		}
		return page(r, out, 10);
	}

	// ---- schedules ----

	static LocalDateTime clock;	// the schedules' time, stopped at a time of today by /stub/clock?at=HH:mm:ss (tests); none: the real time

	static LocalDateTime now() { return clock != null ? clock : LocalDateTime.now(); }

	Object setClock(Req r) {
		clock = r.get("at") == null ? null : LocalDate.now().atTime(java.time.LocalTime.parse(r.get("at")));
		return ok();
	}

	/** The day's programmes of a channel, ids unique per channel and day. */
	List<Object> programmes(String ch, LocalDate day) {
		List<Object> out = new ArrayList<>(), slots = (List<Object>) schedules.get(ch);
		for (int i = 0; i < slots.size(); i++) {
			Map<String, Object> p = new LinkedHashMap<>();
			p.put("id", ch + "-" + day.format(DAY) + "-" + i);
			p.putAll((Map<String, Object>) slots.get(i));
			p.putIfAbsent("block_mobile", "false");
			p.putIfAbsent("cr_img", "");
			out.add(p);
		}
		return out;
	}

	Map<String, Object> onAir(String ch) {
		String hm = now().format(DateTimeFormatter.ofPattern("HH:mm"));
		for (Object o : programmes(ch, now().toLocalDate())) {
			Map<String, Object> p = (Map<String, Object>) o;
			if (hm.compareTo((String) p.get("start")) >= 0 && hm.compareTo((String) p.get("end")) < 0) return p;
		}
		return null;
	}

	static LocalDate day(String date) {
		if (date == null || date.equals("now")) return now().toLocalDate();
		try { return LocalDate.parse(date, DAY); } catch (Exception e) { return null; }
	}

	Object schedule(Req r, boolean current) {
		String ch = r.get("ch_guid");
		LocalDate day = day(r.get("date"));
		if (ch == null || !schedules.containsKey(ch) || day == null) return fail("404", "no schedule for this channel or date");
		if (!current) return obj("program", programmes(ch, day));
		Map<String, Object> p = day.equals(now().toLocalDate()) ? onAir(ch) : null;
		return obj("program", p == null ? List.of() : List.of(p));
	}

	Object liveSchedule(Req r) {
		if (!groupOk(r)) return fail("305", "group login required");
		String ch = r.get("ch_idx");
		LocalDate day = day(r.get("date"));
		if (ch == null || !schedules.containsKey(ch) || day == null) return fail("404", "no schedule for this channel or date");
		Map<String, Object> now = onAir(ch), c = obj("ch_idx", ch, "date", day.format(DateTimeFormatter.ofPattern("yyyy.MM.dd")),
			"onair", now == null ? "" : now.get("id"), "timezone_current_date", now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
		if (r.is("in_program", "true")) c.put("program", programmes(ch, day));
		return obj("result", obj("code", "000", "msg", ""), "channels", List.of(c));
	}

	Object checkLiveOn(Req r) {
		Map<String, Object> m = find(contents, "ct_guid", r.get("idx"));
		if (m == null || !station.get("user").equals(r.get("st_name")) || !m.get("ch_guid").equals(r.get("ch_guid"))) return fail("404", "unknown content");
		Object on = null;	// of the live stream
		for (Object d : (List<Object>) m.get("data"))
			if (on == null && "true".equals(((Map<String, Object>) d).get("live"))) on = ((Map<String, Object>) d).get("live_on");
		return obj("live_on", "true".equals(on) ? "true" : "false");
	}

	// ---- users, comments, likes ----

	String user(Req r) { return sessions.get(r.cookies.get(USER_COOKIE)); }

	Object ctProperty(Req r) {
		String ct = r.get("ct_idx");
		if (find(contents, "ct_guid", ct) == null) return fail("404", "unknown content");
		Set<String> liked = likes.getOrDefault(ct, Set.of());
		Map<String, Object> out = obj("result", obj("code", "000", "msg", ""));
		if (r.is("in_like_count", "true")) out.put("like_count", String.valueOf(liked.size()));
		if (r.is("in_cmt_count", "true")) out.put("cmt_count", String.valueOf(commentsOf(ct).size()));
		if (r.is("in_like_it", "true")) out.put("like_it", String.valueOf(user(r) != null && liked.contains(user(r))));
		return out;
	}

	List<Object> commentsOf(String ct) {
		List<Object> out = new ArrayList<>();
		for (Object o : comments)
			if (ct.equals(((Map<String, Object>) o).get("ct_idx"))) out.add(o);
		return out;
	}

	Object commentList(Req r) {
		String ct = r.get("ct_idx");
		if (find(contents, "ct_guid", ct) == null) return fail("404", "unknown content");
		r.q.put("cpp", r.q.getOrDefault("count", "30"));
		Map<String, Object> p = page(r, commentsOf(ct), 30);
		int n = (Integer) p.get("totalItem");	// no comments: an empty total
		return obj("result", obj("code", "000", "msg", ""), "comment", p.get("items"),
			"total_item", n == 0 ? "" : String.valueOf(n), "total_page", String.valueOf(p.get("totalPage")));
	}

	Object commentAdd(Req r) throws Exception {
		String u = user(r), ct = r.get("ct_idx"), text = r.get("comment");
		if (u == null) return fail("305", "login required");
		if (find(contents, "ct_guid", ct) == null) return fail("404", "unknown content");
		text = text == null ? "" : URLDecoder.decode(text, StandardCharsets.UTF_8).trim();	// the app encodes it once more
		if (text.isEmpty()) return fail("400", "empty comment");
		Map<String, Object> acc = find((List<Object>) accounts.get("users"), "user_id", u);
		comments.add(0, obj("cmt_idx", String.valueOf(++serial), "ct_idx", ct, "usr_id", u, "usr_name", acc.get("name"), "comment", text,
			"reg_date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
		return ok();
	}

	Object like(Req r, boolean add) {
		String u = user(r), ct = r.get("ct_idx");
		if (u == null) return fail("305", "login required");
		if (find(contents, "ct_guid", ct) == null) return fail("404", "unknown content");
		Set<String> s = likes.computeIfAbsent(ct, k -> new HashSet<>());
		if (add ? !s.add(u) : !s.remove(u)) return fail("310", add ? "already liked" : "not liked");
		return ok();
	}

	Object login(Req r) {
		Map<String, Object> acc = find((List<Object>) accounts.get("users"), "user_id", r.get("user_id"));
		if (acc == null || !acc.get("password").equals(r.get("password"))) return fail("301", "wrong user id or password");
		String token = token();
		sessions.put(token, (String) acc.get("user_id"));
		r.setCookies.add("usr_auth=true; Path=/");
		r.setCookies.add("mobile_login_id=" + acc.get("user_id") + "; Path=/");
		r.setCookies.add(USER_COOKIE + "=" + token + "; Path=/");
		return ok();
	}

	Object logout(Req r) {
		sessions.remove(r.cookies.get(USER_COOKIE));
		String gone = "=deleted; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Max-Age=0; Path=/";
		r.setCookies.add("usr_auth=false; Path=/");
		r.setCookies.add("mobile_login_id" + gone);
		r.setCookies.add(USER_COOKIE + gone);
		return ok();
	}

	// ---- push ----

	Object pushRegister(Req r) {
		if (!groupOk(r)) return fail("305", "group login required");
		String udid = r.get("udid"), idx = r.get("push_idx");
		if (udid == null || udid.isEmpty()) return fail("400", "udid missing");
		if (idx == null || !pushUdid.containsKey(idx)) {
			idx = "P" + (++serial);
			pushChannels.put(idx, new ArrayList<>());
		}
		pushUdid.put(idx, udid);
		return obj("result", obj("code", "000", "msg", ""), "push_idx", idx);
	}

	Object notiRegister(Req r) {
		if (!groupOk(r)) return fail("305", "group login required");
		String idx = r.get("push_idx"), list = r.get("channels");
		if (!pushChannels.containsKey(idx)) return fail("404", "unknown push_idx");
		if (list == null) return obj("result", obj("code", "000", "msg", ""), "channels", String.join(";", pushChannels.get(idx)));	// a read
		List<String> chs = new ArrayList<>();
		for (String c : list.split(";"))
			if (!c.isEmpty()) {
				if (channel(c) == null) return fail("404", "unknown channel " + c);
				chs.add(c);
			}
		pushChannels.put(idx, chs);
		return obj("result", obj("code", "000", "msg", ""), "channels", String.join(";", chs));
	}

	// ---- messages and uploads ----

	String uploadCode() { return "cd-" + station.get("st_guid"); }

	Object uploadInfo(Req r) {
		if (!station.get("user").equals(r.get("user"))) return fail("404", "unknown station");
		String host = r.x.getRequestHeaders().getFirst("Host");
		return obj("server_address", (r.x instanceof HttpsExchange ? "https://" : "http://") + host + "/json/upload.php",
			"server_cd", uploadCode(), "forwardingUrl", "http://www.appserver.example/json/content.php?st_guid=" + station.get("st_guid"));
	}

	Object upload(Req r) {
		String type = r.get("ct_type"), ch = r.get("ch_idx"), to = r.get("sendto");
		if (!stationOk(r) || !uploadCode().equals(r.get("server_cd"))) return obj("success", "false", "msg", "unknown station");
		String sender = decode(r.get("sender")), text = decode(r.get("message"));
		byte[] file = r.files.get("uploadFile");
		boolean media = "picture".equals(type) || "movie".equals(type);
		if (media ? file == null : !"text".equals(type) || text.isEmpty()) return obj("success", "false", "msg", "nothing to send");
		boolean post = r.is("ch_type", "G");
		if (post ? channel(ch) == null : to == null || !to.startsWith("@v:") || find(friends, "st_guid", to.substring(3)) == null)
			return obj("success", "false", "msg", post ? "unknown channel" : "unknown friend");
		String id = String.valueOf(++serial), name = r.get("uploadFile") == null ? "" : r.get("uploadFile"), url = null;
		if (media) {
			String ext = name.lastIndexOf('.') > name.lastIndexOf('/') ? name.substring(name.lastIndexOf('.')) : "";
			uploads.put(id + ext, file);
			url = "http://www.mediahub.example/upload/" + id + ext;
		}
		if (post) {	// a channel post becomes the channel's last content item
			Map<String, Object> d = "picture".equals(type) ? obj("type", "picture", "live", "false", "url", url, "thumbnail", url)
				: obj("type", "movie", "live", "false", "status", "", "url", url, "url_3g", url);
			contents.add(obj("ct_guid", "ct_up" + id, "ct_type", type, "ct_name", text.isEmpty() ? sender : text, "ct_pubDate",
				LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "ct_views", "0",
				"ct_thumbnail_middle", "picture".equals(type) ? url : station.get("default_img_80x60"), "ct_desc", text,
				"desc_mime", "text", "ct_no_title", "N", "ch_guid", ch, "data", media ? List.of(d) : List.of()));
		} else {
			messages.add(obj("to", to.substring(3), "sender", sender, "message", text, "ct_type", type, "url", url));
		}
		return obj("success", "true", "idx", id);
	}

	static String decode(String s) {
		try { return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (Exception e) { return s; }
	}

	// ---- chat page ----

	Object chat(Req r, String ch, String user) {
		if (channel(ch) == null)
			return "<html><body><script>location.href='vp://app.vendor.example/error?code=404&msg=No%20such%20chat%20room';</script></body></html>";
		List<String> lines = chatLines.computeIfAbsent(ch, k -> new ArrayList<>());
		Set<String> users = chatUsers.computeIfAbsent(ch, k -> new HashSet<>());
		if (r.x.getRequestMethod().equals("POST")) {
			if (r.get("leave") != null) users.remove(user);
			else if (user.equals("guest") || r.get("msg") == null) return fail("305", "login required");
			else lines.add(user + ": " + r.get("msg"));
			return ok();
		}
		users.add(user);
		StringBuilder log = new StringBuilder();
		for (String l : lines) log.append("<div>").append(html(l)).append("</div>");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Chat</title><script>\n"
			+ "function send(b){var q=new XMLHttpRequest();q.open('POST',location.pathname);"
			+ "q.setRequestHeader('Content-Type','application/x-www-form-urlencoded; charset=UTF-8');q.send(b);}\n"
			+ "function mobilechat(t){var d=document.createElement('div');d.textContent=" + Json.write(user).replace("</", "<\\/") + "+': '+t;"
			+ "document.getElementById('log').appendChild(d);send('msg='+encodeURIComponent(t));}\n"
			+ "function removeguest(){send('leave=1');}\n</script></head><body><h3>" + channel(ch).get("ch_name")
			+ "</h3><div id=\"log\">" + log + "</div></body></html>";
	}

	// ---- member chat pages ----

	/**
	 * The pages of a member (a user id, or guest): with == null, its conversations, newest first,
	 * each a link that the app opens as a chat window; else its conversation with that member. A
	 * conversation is the messages sent with ActMessage between the member's name and a friend's.
	 */
	Object talk(String user, String with) {
		Map<String, Object> account = find((List<Object>) accounts.get("users"), "user_id", user);
		String me = account == null ? user : (String) account.get("name");
		Set<String> listed = new HashSet<>();
		StringBuilder items = new StringBuilder();
		for (int i = messages.size() - 1; i >= 0; i--) {
			Map<String, Object> m = messages.get(i);
			String sender = (String) m.get("sender"), to = (String) find(friends, "st_guid", m.get("to")).get("st_name");
			String other = me.equalsIgnoreCase(sender) ? to : me.equalsIgnoreCase(to) ? sender : null;
			String text = html((String) m.get("message")) + (m.get("url") == null ? "" : " <a href=\"" + m.get("url") + "\">" + m.get("ct_type") + "</a>");
			if (other != null && with == null && listed.add(other)) {
				items.append("<li><a href=\"vp://app.vendor.example/talk?title=").append(URLEncoder.encode(other, StandardCharsets.UTF_8).replace("+", "%20"))
					.append("\">").append(html(other)).append("</a>: ").append(text).append("</li>");
			} else if (other != null && other.equals(with)) {
				items.append("<li>").append(html(sender)).append(": ").append(text).append("</li>");
			}
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Chat</title></head><body><h3>" + html(with == null ? me : with)
			+ "</h3><ul>" + (items.length() == 0 ? "<li>No messages</li>" : items) + "</ul></body></html>";
	}

	static String html(String s) { return s.replace("&", "&amp;").replace("<", "&lt;"); }

	// ---- responses ----

	static String type(String path) {
		String p = path.toLowerCase();
		return p.endsWith(".png") ? "image/png" : p.endsWith(".wav") ? "audio/wav" : p.endsWith(".pdf") ? "application/pdf"
			: p.endsWith(".html") ? "text/html; charset=utf-8" : p.endsWith(".smi") ? "application/smil" : p.endsWith(".jpg") ? "image/jpeg"
			: p.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
	}

	/** A file, from the Range start when one is asked for (206). */
	static void sendFile(HttpExchange x, byte[] data, String type) throws Exception {
		String range = x.getRequestHeaders().getFirst("Range");
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range == null || !range.startsWith("bytes=")) { send(x, 200, type, data, null); return; }
		String[] se = range.substring(6).split("-", -1);
		int from = num(se[0], 0), to = se[1].isEmpty() ? data.length - 1 : Math.min(num(se[1], 0), data.length - 1);
		if (from > data.length) {
			x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			send(x, 416, "text/plain", new byte[0], null);
			return;
		}
		if (to >= from) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		send(x, 206, type, java.util.Arrays.copyOfRange(data, from, Math.max(from, to + 1)), null);
	}

	static void send(HttpExchange x, int code, String type, byte[] body, Req r) throws Exception {
		x.getResponseHeaders().set("Content-Type", type);
		if (r != null) for (String c : r.setCookies) x.getResponseHeaders().add("Set-Cookie", c);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = x.getResponseBody()) { os.write(body); }
	}

	// ---- helpers ----

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static Map<String, Object> ok() { return fail("000", ""); }

	static Map<String, Object> fail(String code, String msg) { return obj("result", obj("code", code, "msg", msg)); }

	static Map<String, Object> find(List<Object> list, String key, Object value) {
		for (Object o : list)
			if (value != null && value.equals(((Map<String, Object>) o).get(key))) return (Map<String, Object>) o;
		return null;
	}

	static int num(String s, int def) {
		try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
	}

	static String token() { return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime()); }

	/** A small JSON reader (objects, arrays, strings, numbers, true/false/null) and writer. */
	static class Json {
		final String s;
		int i;

		Json(String s) { this.s = s; }

		Object value() {
			ws();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				for (ws(); s.charAt(i) != '}'; ws()) {
					String k = (String) value();
					ws(); i++;	// ':'
					m.put(k, value());
					ws();
					if (s.charAt(i) == ',') i++;
				}
				i++;
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				for (ws(); s.charAt(i) != ']'; ws()) {
					l.add(value());
					ws();
					if (s.charAt(i) == ',') i++;
				}
				i++;
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				for (i++; s.charAt(i) != '"'; i++) {
					char ch = s.charAt(i);
					if (ch != '\\') { b.append(ch); continue; }
					ch = s.charAt(++i);
					if (ch == 'u') { b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; }
					else b.append(ch == 'n' ? '\n' : ch == 't' ? '\t' : ch == 'r' ? '\r' : ch == 'b' ? '\b' : ch == 'f' ? '\f' : ch);
				}
				i++;
				return b.toString();
			}
			int st = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String w = s.substring(st, i);
			if (w.equals("true") || w.equals("false")) return Boolean.valueOf(w);
			if (w.equals("null")) return null;
			return w.matches("-?\\d+") ? (Object) Long.valueOf(w) : (Object) Double.valueOf(w);
		}

		void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

		static String write(Object o) {
			StringBuilder b = new StringBuilder();
			write(o, b);
			return b.toString();
		}

		static void write(Object o, StringBuilder b) {
			if (o instanceof Map) {
				b.append('{');
				String sep = "";
				for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
					b.append(sep);
					write(e.getKey(), b);
					b.append(':');
					write(e.getValue(), b);
					sep = ",";
				}
				b.append('}');
			} else if (o instanceof List) {
				b.append('[');
				String sep = "";
				for (Object e : (List<Object>) o) { b.append(sep); write(e, b); sep = ","; }
				b.append(']');
			} else if (o instanceof String) {
				b.append('"');
				for (char c : ((String) o).toCharArray()) {
					if (c == '"' || c == '\\') b.append('\\').append(c);
					else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
					else b.append(c);
				}
				b.append('"');
			} else {
				b.append(o);
			}
		}
	}
}
