// Stand-in backend for tests and local runs: one in-memory service answering every path the app calls (both hosts), seeded from seed.json.
package norrorel.help.customer.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Routes: a handler method named group_name answers /group/name.json (GET query, urlencoded or multipart POST).
 * Answers {"code":"A0000","msg":..,"data":..}, every scalar a string; "{host}" in stored values becomes url().
 * Tests: start(0), url(), lastSmsCode(phone), token(phone), order(orderNo), setStatus(orderNo, status), table(name), stop().
 */
@SuppressWarnings("unchecked")
public class StubServer implements HttpHandler {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final int PAGE = 10;

	private final Map<String, Method> routes = new HashMap<String, Method>();
	private final Map<String, Object> db; // seed tables, changed in place
	private final Map<String, String> tokens = new HashMap<String, String>(); // authToken -> userId
	private final Map<String, String> codes = new HashMap<String, String>(); // "phone:type" or "refund:orderNo" -> sms code
	private final Map<String, String> lastCode = new HashMap<String, String>(); // phone -> last sms code
	private final Map<String, byte[]> files = new HashMap<String, byte[]>(); // uploads by name, served under /img/
	private final Random rnd = new Random();
	private HttpServer http;
	private int seq = 1000;
	/**
	 * Non-zero only while the constructor seeds orders: now() then returns this time, so the
	 * addTime and status times of seed orders read in the past without any waiting.
	 */
	private long clock; // time of the order being seeded, 0 = now

	/** One call: its params, uploaded files and the msg of the answer. */
	static class Req {
		final Map<String, String> p = new HashMap<String, String>();
		final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>(); // "part|filename" -> bytes
		String msg = "成功";

		String p(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}
	}

	/** A refused call: code and msg of the envelope. */
	static class Fail extends RuntimeException {
		final String code;

		Fail(String code, String msg) {
			super(msg);
			this.code = code;
		}

		Fail(String msg) {
			this("E0001", msg);
		}
	}

	StubServer(Map<String, Object> seed) {
		db = seed;
		for (Method m : StubServer.class.getDeclaredMethods())
			if (m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Req.class)
				routes.put("/" + m.getName().replace('_', '/') + ".json", m);
		for (Map<String, Object> sh : list("shops"))
			for (Map<String, Object> c : (List<Map<String, Object>>) sh.get("category"))
				for (Map<String, Object> p : (List<Map<String, Object>>) c.get("products")) {
					p.put("shopId", sh.get("shopId"));
					p.put("shopName", sh.get("shopName"));
					p.put("categoryId", c.get("categoryId"));
				}
		for (Map<String, Object> d : list("dryclean"))
			for (Map<String, Object> it : (List<Map<String, Object>>) d.get("items")) {
				it.put("drycleanId", d.get("drycleanId"));
				it.put("drycleanName", d.get("drycleanName"));
			}
		List<Map<String, Object>> seeded = new ArrayList<Map<String, Object>>(list("orders"));
		list("orders").clear();
		// Seed orders are placed through the same handlers the app calls, under a temporary
		// session of the first seeded user, so every seed order belongs to that user.
		String t = token(s(list("users").get(0), "phone"));
		for (Map<String, Object> so : seeded)
			seedOrder(so, t);
		// The seeding session is dropped again, so after construction a token exists only once a
		// client logs in or a test calls token(phone).
		tokens.remove(t);
		clock = 0;
	}

	/** Places a seed order as the app would, then moves it along its life cycle up to its "status". */
	private void seedOrder(Map<String, Object> so, String token) {
		Req r = new Req();
		for (Map.Entry<String, Object> e : so.entrySet())
			r.p.put(e.getKey(), e.getValue() instanceof String ? (String) e.getValue() : GSON.toJson(e.getValue()));
		r.p.put("authToken", token);
		String no = r.p("orderNo"), kind = no.substring(0, 2);
		// Example: an "ago" of 90 sets clock 5,400,000 ms back, so this order's addTime and every
		// status time it gets while seeding read an hour and a half ago.
		clock = System.currentTimeMillis() - (long) num(r.p("ago")) * 60000;
		if (kind.equals("DM"))
			shoporder_place(r);
		else if (kind.equals("KD"))
			express_place(r);
		else
			dryclean_place(r);
		Map<String, Object> o = list("orders").get(0);
		o.put("orderNo", no);
		List<List<String>> rows = statuses(kind);
		int target = (int) num(r.p("status")), cancel = (int) num(rows.get(rows.size() - 1).get(0));
		for (List<String> row : rows) {
			int st = (int) num(row.get(0));
			// Placement already gave status 10. A seed status that is the cancel status (the
			// table's last row) then gets only that row. Any other seed status gets each row above
			// 10 up to it, in table order, so a DM seed with status 40 passes every listed status
			// above 10 up to 40.
			if (st > 10 && (target == cancel ? st == cancel : st <= target))
				setStatus(o, st);
		}
	}

	// ---------------------------------------------------------------- server and test accessors

	public static StubServer start(int port) {
		try {
			StubServer s = new StubServer(load());
			s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			s.http.createContext("/", s);
			s.http.start();
			return s;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Seed from the system property stub.seed, else the class path, else the source tree (working dir = project root). */
	static Map<String, Object> load() throws IOException {
		String path = System.getProperty("stub.seed");
		InputStream in = path != null ? new FileInputStream(path) : StubServer.class.getResourceAsStream("seed.json");
		if (in == null)
			in = new FileInputStream("stubs/norrorel/help/customer/stub/seed.json");
		Reader rd = new InputStreamReader(in, "UTF-8");
		try {
			return GSON.fromJson(rd, new TypeToken<Map<String, Object>>() {
			}.getType());
		} finally {
			rd.close();
		}
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("[stub] backend at " + s.url() + ", user 13800138000 / 123456");
	}

	/** The last SMS code sent to phone (register, find password or refund), or null. */
	public synchronized String lastSmsCode(String phone) {
		return lastCode.get(phone);
	}

	/** A new session token of the user with this phone, as login.json gives it. */
	public synchronized String token(String phone) {
		// Sessions are kept only in memory and never expire; one user may hold several valid
		// tokens at once, and only user_changepsw removes them.
		String t = Long.toHexString(rnd.nextLong()) + Long.toHexString(System.nanoTime());
		tokens.put(t, s(find("users", "phone", phone), "userId"));
		return t;
	}

	/** The stored order (live map: orderStatus, statusList, payment, comment, deleted ...), or null. */
	public synchronized Map<String, Object> order(String orderNo) {
		return find("orders", "orderNo", orderNo);
	}

	/** A backend-only move (courier assigned, delivering, finished, priced, paid, washing ...), along the orders' life cycles. */
	public synchronized void setStatus(String orderNo, int status) {
		// Lets a test make the moves that no app call makes here (courier assigned, delivering,
		// priced, paid, washing), with the same side effects that setStatus(Map, int) fills in.
		setStatus(need(order(orderNo), "订单不存在"), status);
	}

	/** A state table: users, addresses, redpackets, orders, feedback, houserent, applications, shops, ... */
	public synchronized List<Map<String, Object>> table(String name) {
		return list(name);
	}

	// ---------------------------------------------------------------- HTTP

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] out;
		try {
			// Every path under /img/ gives an image and every other path gives a JSON envelope.
			// The HTTP status is always 200, even for an unknown interface, whose body carries
			// code E0404, and a failed read gives an empty body.
			out = path.startsWith("/img/") ? image(path.substring(5)) : call(path, parse(ex)).getBytes("UTF-8");
		} catch (IOException e) {
			out = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", path.startsWith("/img/") ? "image/png" : "application/json;charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	synchronized String call(String path, Req r) {
		Map<String, Object> env = new LinkedHashMap<String, Object>();
		try {
			Method m = routes.get(path);
			if (m == null)
				throw new Fail("E0404", "未知接口" + path);
			Object data;
			try {
				data = m.invoke(this, r);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			env.put("code", "A0000");
			env.put("msg", r.msg);
			env.put("data", data == null ? "" : data);
		} catch (Fail f) {
			env.put("code", f.code);
			env.put("msg", f.getMessage());
		} catch (Throwable t) {
			t.printStackTrace();
			env.put("code", "E9999");
			env.put("msg", "服务器错误");
		}
		// Stored links keep the "{host}" placeholder until here, so image and download URLs point
		// at whatever port this instance listens on.
		return GSON.toJson(env).replace("{host}", url());
	}

	static Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		form(r, ex.getRequestURI().getRawQuery());
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/form-data"))
			multipart(r, new String(buf.toByteArray(), "ISO-8859-1"), "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
		else
			form(r, buf.toString("UTF-8"));
		return r;
	}

	static void form(Req r, String s) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			r.p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
		}
	}

	/** body is the raw bytes as ISO-8859-1 text (one char per byte). */
	static void multipart(Req r, String body, String boundary) throws IOException {
		for (int at = body.indexOf(boundary), next; at >= 0 && (next = body.indexOf(boundary, at + boundary.length())) > 0; at = next) {
			String part = body.substring(at + boundary.length() + 2, next - 2);
			int h = part.indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			String head = part.substring(0, h), name = attr(head, "name"), file = attr(head, "filename");
			byte[] data = part.substring(h + 4).getBytes("ISO-8859-1");
			if (file != null)
				r.files.put(name + "|" + file, data);
			else
				r.p.put(name, new String(data, "UTF-8"));
		}
	}

	static String attr(String head, String key) {
		Matcher m = Pattern.compile("[ ;]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	/** An uploaded file, else a solid placeholder PNG whose colour comes from the name. */
	synchronized byte[] image(String name) throws IOException {
		if (files.containsKey(name))
			return files.get(name);
		BufferedImage im = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		// A name that was never uploaded still gets a picture instead of a not-found answer: a
		// 96×96 PNG of one colour taken from the name's hash. Each channel is kept within 128–255,
		// and the same name always gives the same colour.
		int rgb = 0x808080 | name.hashCode() * 0x9E3779B1 & 0x7F7F7F;
		for (int y = 0; y < 96; y++)
			for (int x = 0; x < 96; x++)
				im.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(im, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- helpers

	List<Map<String, Object>> list(String table) {
		List<Map<String, Object>> l = (List<Map<String, Object>>) db.get(table);
		if (l == null)
			db.put(table, l = new ArrayList<Map<String, Object>>());
		return l;
	}

	Map<String, Object> find(String table, String key, String value) {
		return find(list(table), key, value);
	}

	static Map<String, Object> find(Object list, String key, String value) {
		for (Map<String, Object> m : (List<Map<String, Object>>) list)
			if (value.equals(s(m, key)))
				return m;
		return null;
	}

	static Map<String, Object> need(Map<String, Object> m, String msg) {
		if (m == null)
			throw new Fail(msg);
		return m;
	}

	static String s(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : String.valueOf(v);
	}

	static double num(String v) {
		try {
			return Double.parseDouble(v.replaceAll("[^0-9.]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String money(double d) {
		return String.format(Locale.US, "%.2f", d);
	}

	/** Copy of the keys (space separated) of src; a missing key becomes "". */
	static Map<String, Object> pick(Map<String, Object> src, String keys) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : keys.split(" "))
			m.put(k, src.get(k) instanceof String || src.get(k) == null ? s(src, k) : src.get(k));
		return m;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** Page `page` (1-based, PAGE rows) of all; everything when no page is sent. */
	static List<Object> page(List<?> all, Req r) {
		if (r.p("page").isEmpty())
			return new ArrayList<Object>(all);
		int from = Math.max((int) num(r.p("page")) - 1, 0) * PAGE;
		return new ArrayList<Object>(all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size())));
	}

	static void sort(List<Map<String, Object>> l, final String key, final int dir) {
		Collections.sort(l, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return dir * Double.compare(num(s(a, key)), num(s(b, key)));
			}
		});
	}

	/** True when the item has no communityIds, or serves communityId ("" = any). */
	static boolean serves(Map<String, Object> m, String communityId) {
		return communityId.isEmpty() || !(m.get("communityIds") instanceof List) || ((List<?>) m.get("communityIds")).contains(communityId);
	}

	static void open(Map<String, Object> m, String name) {
		if (s(m, "businessStatus").equals("2"))
			throw new Fail(name + "暂未营业");
	}

	String id() {
		return String.valueOf(++seq);
	}

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
	}

	String now() {
		return time(clock != 0 ? clock : System.currentTimeMillis());
	}

	/** The caller's user; E1111 for an unknown token, or for none when need. */
	Map<String, Object> user(Req r, boolean need) {
		String t = r.p("authToken");
		if (t.isEmpty() && !need)
			return null;
		Map<String, Object> u = tokens.containsKey(t) ? find("users", "userId", tokens.get(t)) : null;
		if (u == null)
			throw new Fail("E1111", t.isEmpty() ? "请先登录" : "登录已过期，请重新登录");
		return u;
	}

	void sms(String phone, String key) {
		// No text message goes out: the six-digit code (100000–999999) is only printed and kept
		// for checkCode and lastSmsCode. A later call for the same key replaces the earlier code.
		String code = String.valueOf(100000 + rnd.nextInt(900000));
		codes.put(key, code);
		lastCode.put(phone, code);
		System.out.println("[stub] SMS to " + phone + ": " + code);
	}

	void checkCode(String key, String code) {
		if (code.isEmpty() || !code.equals(codes.get(key)))
			throw new Fail("验证码错误");
		// A code works once; after a match it is removed, so repeating the same request fails with
		// 验证码错误.
		codes.remove(key);
	}

	// ---------------------------------------------------------------- account

	Object user_sms(Req r) {
		boolean known = find("users", "phone", r.p("phone")) != null;
		if (r.p("type").equals("1") && known)
			throw new Fail("该手机号已注册");
		if (r.p("type").equals("2") && !known)
			throw new Fail("该手机号未注册");
		sms(r.p("phone"), r.p("phone") + ":" + r.p("type"));
		return null;
	}

	Object user_register(Req r) {
		String phone = r.p("phone");
		if (find("users", "phone", phone) != null)
			throw new Fail("该手机号已注册");
		checkCode(phone + ":1", r.p("code"));
		// Every new user starts with balance 0.00, the shared face.png picture and a nickname made
		// from the last four digits of the phone.
		list("users").add(map("userId", id(), "phone", phone, "password", r.p("password"), "nickName", "用户" + phone.substring(Math.max(0, phone.length() - 4)),
				"faceImg", "{host}/img/face.png", "sex", "0", "birthday", "", "address", "", "balance", "0.00"));
		return null;
	}

	Object user_login(Req r) {
		Map<String, Object> u = find("users", "phone", r.p("phone"));
		if (u == null || !s(u, "password").equals(r.p("password")))
			throw new Fail("手机号或密码错误");
		Map<String, Object> d = pick(u, "userId phone nickName faceImg balance");
		d.put("authToken", token(r.p("phone")));
		return d;
	}

	Object user_findpsw(Req r) {
		Map<String, Object> u = need(find("users", "phone", r.p("phone")), "该手机号未注册");
		checkCode(r.p("phone") + ":2", r.p("code"));
		u.put("password", r.p("password"));
		return null;
	}

	Object user_changepsw(Req r) {
		Map<String, Object> u = user(r, true);
		if (!s(u, "password").equals(r.p("oldPassword")))
			throw new Fail("原密码错误");
		u.put("password", r.p("newPassword"));
		// Changing the password ends every session of the user, the caller's own included, so the
		// app must log in again.
		tokens.values().removeAll(Collections.singleton(s(u, "userId")));
		return null;
	}

	Object user_info(Req r) {
		Map<String, Object> u = user(r, true), d = pick(u, "userId phone nickName faceImg balance sex birthday address");
		d.put("redPacketNum", String.valueOf(packets(u, "1", "").size()));
		return d;
	}

	Object user_update(Req r) {
		Map<String, Object> u = user(r, true);
		for (String k : "nickName sex faceImg".split(" "))
			u.put(k, r.p(k));
		return pick(u, "faceImg nickName sex");
	}

	/** Stores the uploaded files; data = their URLs joined with ",". */
	Object multiple_pictures(Req r) {
		user(r, true);
		StringBuilder urls = new StringBuilder();
		for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
			String k = f.getKey(), name = "up" + id() + (k.lastIndexOf('.') > k.indexOf('|') ? k.substring(k.lastIndexOf('.')) : ".png");
			files.put(name, f.getValue());
			urls.append(urls.length() > 0 ? "," : "").append("{host}/img/").append(name);
		}
		return urls.toString();
	}

	Object user_feedback(Req r) {
		list("feedback").add(map("userId", s(user(r, true), "userId"), "feedback", r.p("feedback"), "time", now()));
		return null;
	}

	Object user_myBalance(Req r) {
		// The history is always an empty list here; credits from cancels and refunds change only
		// the balance figure.
		return map("balance", s(user(r, true), "balance"), "history", new ArrayList<Object>());
	}

	Object user_myRedpacket(Req r) {
		return page(packets(user(r, true), r.p("type"), r.p("btype")), r);
	}

	/** The user's red packets: type "2" expired, else usable (unexpired, unused), of business type btype ("" = any). */
	List<Map<String, Object>> packets(Map<String, Object> u, String type, String btype) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : list("redpackets")) {
			boolean expired = s(p, "expireTime").compareTo(today) < 0;
			if (s(p, "userId").equals(s(u, "userId")) && (type.equals("2") ? expired : !expired && !s(p, "used").equals("1"))
					&& (btype.isEmpty() || s(p, "btype").isEmpty() || s(p, "btype").equals(btype)))
				l.add(pick(p, "packeId price title expireTime btype"));
		}
		return l;
	}

	// ---------------------------------------------------------------- addresses

	/** The user's addresses, those in communityId ("current") first. */
	Object user_myAddress(Req r) {
		String uid = s(user(r, true), "userId");
		List<Object> in = new ArrayList<Object>(), out = new ArrayList<Object>();
		for (Map<String, Object> a : list("addresses"))
			if (s(a, "userId").equals(uid)) {
				boolean cur = s(a, "communityId").equals(r.p("communityId"));
				Map<String, Object> v = address(a);
				v.put("current", cur ? "1" : "0");
				(cur ? in : out).add(v);
			}
		in.addAll(out);
		return in;
	}

	Map<String, Object> address(Map<String, Object> a) {
		Map<String, Object> v = pick(a, "addressId communityId house linkman msMr phone"), c = find("communities", "communityId", s(a, "communityId"));
		v.put("communityName", s(c, "name"));
		v.put("communityAddress", s(c, "address"));
		return v;
	}

	Object user_addAddress(Req r) {
		Map<String, Object> a = map("addressId", id(), "userId", s(user(r, true), "userId"));
		list("addresses").add(a);
		return saveAddress(a, r);
	}

	Object user_updateAddress(Req r) {
		return saveAddress(myAddress(r), r);
	}

	Object saveAddress(Map<String, Object> a, Req r) {
		for (String k : "communityId linkman msMr phone house".split(" "))
			a.put(k, r.p(k));
		return null;
	}

	Object user_deleteAddress(Req r) {
		list("addresses").remove(myAddress(r));
		return null;
	}

	Map<String, Object> myAddress(Req r) {
		Map<String, Object> u = user(r, true), a = find("addresses", "addressId", r.p("addressId"));
		if (a == null || !s(a, "userId").equals(s(u, "userId")))
			throw new Fail("地址不存在");
		return a;
	}

	// ---------------------------------------------------------------- community, home, config

	/** Communities matching kw ("" = all), nearest first. */
	Object basic_searchCommunity(Req r) {
		double lat = num(r.p("lat")), lng = num(r.p("lng"));
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : list("communities"))
			if (s(c, "name").contains(r.p("kw")) || s(c, "address").contains(r.p("kw"))) {
				double x = Math.toRadians(num(s(c, "lng")) - lng) * Math.cos(Math.toRadians(lat)), y = Math.toRadians(num(s(c, "lat")) - lat);
				Map<String, Object> v = pick(c, "communityId name address");
				v.put("m", String.format(Locale.US, "%.0f", Math.sqrt(x * x + y * y) * 6371000));
				l.add(v);
			}
		sort(l, "m", 1);
		for (Map<String, Object> v : l) {
			double m = num((String) v.remove("m"));
			v.put("distance", m < 1000 ? (int) m + "m" : String.format(Locale.US, "%.1fkm", m / 1000));
		}
		return l;
	}

	Object multiple_hometop(Req r) {
		return banners("hometop", r);
	}

	Object multiple_shoptop(Req r) {
		return banners("shoptop", r);
	}

	List<Object> banners(String slot, Req r) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> b : list("banners"))
			if (slot.equals(s(b, "slot")) && serves(b, r.p("communityId")) && (s(b, "classId").isEmpty() || s(b, "classId").equals(r.p("classId"))))
				l.add(pick(b, "contentImage contentUrl contentTitle"));
		return l;
	}

	Object multiple_threepic(Req r) {
		return db.get("threepic");
	}

	Object multiple_hotshop(Req r) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> sh : shops(r.p("communityId")))
			if (s(sh, "hot").equals("1"))
				l.add(pick(sh, "shopId shopName shopLogo"));
		return l;
	}

	Object multiple_likeshop(Req r) {
		user(r, false);
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> sh : shops(r.p("communityId")))
			if (s(sh, "like").equals("1")) {
				List<Object> ps = new ArrayList<Object>();
				for (Map<String, Object> p : products(sh))
					if (ps.size() < 3)
						ps.add(pick(p, "productId productName productImage productPrice inventoryUnit categoryId"));
				Map<String, Object> v = pick(sh, "shopId shopName shopLogo");
				v.put("products", ps);
				l.add(v);
			}
		return l;
	}

	Object basic_version(Req r) {
		return pick(list("config").get(0), "newVersionName newVersionCode updateInfo isForced updateType downloadUrl downloadPage");
	}

	Object basic_config(Req r) {
		user(r, false);
		return pick(list("config").get(0), "serviceCall");
	}

	/** data "0" = not applied yet, else the application's state ("1"). */
	Object basic_checkpropertyopen(Req r) {
		Map<String, Object> a = application(r);
		return a == null ? "0" : s(a, "state");
	}

	Object basic_applypropertyopen(Req r) {
		if (application(r) == null)
			list("applications").add(map("userId", s(user(r, true), "userId"), "communityId", r.p("communityId"), "type", r.p("type"), "state", "1"));
		return null;
	}

	Map<String, Object> application(Req r) {
		String uid = s(user(r, true), "userId");
		for (Map<String, Object> a : list("applications"))
			if (s(a, "userId").equals(uid) && s(a, "communityId").equals(r.p("communityId")) && s(a, "type").equals(r.p("type")))
				return a;
		return null;
	}

	// ---------------------------------------------------------------- shops and products

	static final String PRODUCT = "productId shopId shopName categoryId productName productImage productPrice productContent specialPrice";
	static final String SHOP_ROW = "shopId shopName shopLogo star businessHours distance businessStatus";

	List<Map<String, Object>> shops(String communityId) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> sh : list("shops"))
			if (serves(sh, communityId))
				l.add(sh);
		return l;
	}

	static List<Map<String, Object>> products(Map<String, Object> shop) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : (List<Map<String, Object>>) shop.get("category"))
			l.addAll((List<Map<String, Object>>) c.get("products"));
		return l;
	}

	Map<String, Object> product(String id) {
		for (Map<String, Object> sh : list("shops"))
			for (Map<String, Object> p : products(sh))
				if (s(p, "productId").equals(id))
					return p;
		throw new Fail("商品不存在");
	}

	Map<String, Object> shop(String id) {
		return need(find("shops", "shopId", id), "商铺不存在");
	}

	Object shop_classList(Req r) {
		return list("classes");
	}

	/** Shops of classId in the community; order "1" nearest first, "2" best rated first, else as seeded. */
	Object shop_list(Req r) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> sh : shops(r.p("communityId")))
			if (s(sh, "classId").equals(r.p("classId")))
				l.add(pick(sh, SHOP_ROW));
		if (r.p("order").equals("1"))
			sort(l, "distance", 1);
		else if (r.p("order").equals("2"))
			sort(l, "star", -1);
		return page(l, r);
	}

	/** Shops whose name or products match kw, with the matching products. */
	Object shop_search(Req r) {
		String kw = r.p("kw");
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> sh : shops(r.p("communityId"))) {
			List<Object> ps = new ArrayList<Object>();
			for (Map<String, Object> p : products(sh))
				if (s(p, "productName").contains(kw))
					ps.add(pick(p, "productId productName productPrice shopId shopName categoryId"));
			if (!ps.isEmpty() || s(sh, "shopName").contains(kw)) {
				Map<String, Object> v = pick(sh, SHOP_ROW);
				v.put("products", ps);
				l.add(v);
			}
		}
		return l;
	}

	Object shop_shopData(Req r) {
		Map<String, Object> sh = shop(r.p("shopId")), v = pick(sh, "shopName businessHours businessStatus summary contact");
		List<Object> cats = new ArrayList<Object>();
		for (Map<String, Object> c : (List<Map<String, Object>>) sh.get("category")) {
			List<Object> ps = new ArrayList<Object>();
			for (Map<String, Object> p : (List<Map<String, Object>>) c.get("products"))
				ps.add(pick(p, PRODUCT));
			Map<String, Object> cv = pick(c, "categoryId categoryName");
			cv.put("products", ps);
			cats.add(cv);
		}
		v.put("category", cats);
		return v;
	}

	Object shop_detail(Req r) {
		Map<String, Object> v = pick(shop(r.p("shopId")), "shopLogo shopName star businessHours businessStatus address qualification realScene");
		for (String k : "qualification realScene".split(" "))
			if (!(v.get(k) instanceof List))
				v.put(k, new ArrayList<Object>());
		return v;
	}

	Object shop_productDetail(Req r) {
		return pick(product(r.p("productId")), PRODUCT + " inventory inventoryUnit");
	}

	/** Special offers (products with "th") of the community's shops. */
	Object shop_communityTh(Req r) {
		user(r, false);
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> sh : shops(r.p("communityId")))
			for (Map<String, Object> p : products(sh))
				if (s(p, "th").equals("1")) {
					Map<String, Object> v = pick(p, "productId productName productImage productPrice specialPrice inventory inventoryUnit shopId shopName");
					v.put("businessStatus", s(sh, "businessStatus"));
					l.add(v);
				}
		return l;
	}

	Object shoporder_checkBuy(Req r) {
		buyable(user(r, true), product(r.p("productId")), 1);
		return null;
	}

	/** A special offer needs inventory and stays within its per-user limit (counting live shop orders). */
	void buyable(Map<String, Object> u, Map<String, Object> p, int count) {
		if (!s(p, "th").equals("1"))
			return;
		if (num(s(p, "inventory")) < count)
			throw new Fail("已售罄");
		int bought = count;
		for (Map<String, Object> o : list("orders"))
			if (s(o, "orderNo").startsWith("DM") && s(o, "userId").equals(s(u, "userId")) && !s(o, "orderStatus").equals("70"))
				for (Map<String, Object> g : (List<Map<String, Object>>) o.get("products"))
					for (Map<String, Object> it : (List<Map<String, Object>>) g.get("products"))
						if (s(it, "productId").equals(s(p, "productId")))
							bought += (int) num(s(it, "count"));
		if (!s(p, "limit").isEmpty() && bought > num(s(p, "limit")))
			throw new Fail("每人限购" + s(p, "limit") + "件");
	}

	// ---------------------------------------------------------------- express, dry-clean, services, house rent

	List<Object> rows(String table, String keys, Req r, String classId) {
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> m : list(table))
			if (serves(m, r.p("communityId")) && (classId == null || classId.equals(s(m, "classId"))))
				l.add(pick(m, keys));
		return page(l, r);
	}

	Object express_list(Req r) {
		user(r, false);
		return rows("express", "expressId expressName expressImage priceImage businessHours businessStatus", r, null);
	}

	Object dryclean_list(Req r) {
		user(r, false);
		return rows("dryclean", "drycleanId drycleanName drycleanImage businessHours businessStatus", r, null);
	}

	/** For WashBookActivity, a path the code does not name: params authToken (may be ""), drycleanId, page (optional). data: the shop's items
	 *  [{dProductId, dClassId, dClassName, dProductName, dProductImage, dProductPrice, drycleanId, drycleanName}]. */
	Object dryclean_products(Req r) {
		user(r, false);
		Map<String, Object> d = need(find("dryclean", "drycleanId", r.p("drycleanId")), "干洗店不存在");
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> it : (List<Map<String, Object>>) d.get("items"))
			l.add(pick(it, "dProductId dClassId dClassName dProductName dProductImage dProductPrice drycleanId drycleanName"));
		return page(l, r);
	}

	Object serviceshop_list(Req r) {
		user(r, false);
		return rows("services", "serviceId serviceName serviceImage businessHours businessStatus", r, r.p("classId"));
	}

	Object serviceshop_detail(Req r) {
		user(r, false);
		return pick(need(find("services", "serviceId", r.p("serviceId")), "商家不存在"), "serviceImage serviceName serviceContact serviceAddress businessHours serviceDescribe");
	}

	Object houserent_add(Req r) {
		Map<String, Object> h = map("id", id(), "userId", s(user(r, true), "userId"), "addTime", now());
		for (String k : "communityName houseType houseArea rentPrice describe linkman msMr phone housePic".split(" "))
			h.put(k, r.p(k));
		list("houserent").add(0, h);
		return null;
	}

	Object houserent_list(Req r) {
		String uid = s(user(r, true), "userId");
		List<Object> l = new ArrayList<Object>();
		for (Map<String, Object> h : list("houserent"))
			if (s(h, "userId").equals(uid))
				l.add(h);
		return page(l, r);
	}

	// ---------------------------------------------------------------- orders: placing

	/** A new order of kind DM/KD/GX with the delivery snapshot of the user's addressId (in communityId when sent). */
	Map<String, Object> newOrder(String kind, Map<String, Object> u, Req r) {
		Map<String, Object> a = find("addresses", "addressId", r.p("addressId"));
		if (a == null || !s(a, "userId").equals(s(u, "userId")))
			throw new Fail("请选择地址");
		if (!r.p("communityId").isEmpty() && !r.p("communityId").equals(s(a, "communityId")))
			throw new Fail("该地址不在服务范围内");
		long st = (long) num(r.p("sendTime"));
		Map<String, Object> o = address(a);
		o.putAll(map("orderNo", kind + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + id(), "userId", s(u, "userId"), "addTime", now(),
				"shippingLinkman", s(a, "linkman"), "shippingMsMr", s(a, "msMr").equals("1") ? "先生" : "女士", "shippingPhone", s(a, "phone"),
				"shippingHouse", s(a, "house"), "shippingTime", st == 0 ? "立即配送" : time(st < 100000000000L ? st * 1000 : st),
				"payment", "", "sureCode", kind.equals("KD") ? "" : String.valueOf(1000 + rnd.nextInt(9000)), "deleted", "0", "statusList", new ArrayList<Object>()));
		for (String k : "linkman msMr phone house current".split(" "))
			o.remove(k);
		return o;
	}

	Map<String, Object> add(Map<String, Object> o) {
		list("orders").add(0, o);
		setStatus(o, 10);
		return o;
	}

	List<Map<String, Object>> items(Req r) {
		List<Map<String, Object>> l = GSON.fromJson(r.p("products"), new TypeToken<List<Map<String, Object>>>() {
		}.getType());
		return l == null ? new ArrayList<Map<String, Object>>() : l;
	}

	/**
	 * For PlaceOrderActivity, a path the code does not name: params authToken, communityId, addressId, products (JSON array of {productId, count};
	 * other keys ignored), sendTime ("0" = now, else as express/place), remarks, packeId ("" = none), tipPrice
	 * (跑腿费, default 3.00). Special offers cost specialPrice and obey checkBuy's rules. data: the new order
	 * as a shoporder/my.json row (status 10; 20, payment "0", when the red packet covers it all), for ChoosePayActivity.
	 */
	Object shoporder_place(Req r) {
		Map<String, Object> u = user(r, true), o = newOrder("DM", u, r);
		Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
		StringBuilder names = new StringBuilder();
		double sum = 0, tip = r.p("tipPrice").isEmpty() ? 3 : num(r.p("tipPrice")), packe = 0;
		List<Map<String, Object>> items = items(r);
		for (Map<String, Object> it : items) {
			Map<String, Object> p = product(s(it, "productId"));
			int n = (int) num(s(it, "count"));
			open(shop(s(p, "shopId")), s(p, "shopName"));
			buyable(u, p, n);
			String price = s(p, "specialPrice").isEmpty() ? s(p, "productPrice") : s(p, "specialPrice");
			if (!groups.containsKey(s(p, "shopId")))
				groups.put(s(p, "shopId"), map("shopId", s(p, "shopId"), "shopName", s(p, "shopName"), "products", new ArrayList<Object>()));
			((List<Object>) groups.get(s(p, "shopId")).get("products")).add(map("productId", s(p, "productId"), "productName", s(p, "productName"), "productPrice", price, "count", n + ""));
			names.append(names.length() > 0 ? "，" : "").append(s(p, "productName")).append("x").append(n);
			sum += n * num(price);
		}
		if (groups.isEmpty())
			throw new Fail("请选择商品");
		if (!r.p("packeId").isEmpty()) {
			Map<String, Object> pk = find(packets(u, "1", "1"), "packeId", r.p("packeId"));
			packe = num(s(need(pk, "红包不可用"), "price"));
			find("redpackets", "packeId", r.p("packeId")).put("used", "1");
		}
		for (Map<String, Object> it : items) {
			Map<String, Object> p = product(s(it, "productId"));
			if (s(p, "th").equals("1"))
				p.put("inventory", String.valueOf((int) (num(s(p, "inventory")) - num(s(it, "count")))));
		}
		String real = money(Math.max(0, sum + tip - packe)), shops = "";
		for (Map<String, Object> g : groups.values())
			shops += (shops.isEmpty() ? "" : "，") + s(g, "shopName");
		o.putAll(map("products", new ArrayList<Object>(groups.values()), "shopName", shops, "productName", names.toString(), "tipPrice", money(tip), "packeId", r.p("packeId"),
				"packeAccount", money(packe), "realPrice", real, "ordertPrice", real, "remarks", r.p("remarks"), "butlerRefund", "0"));
		add(o);
		if (num(real) == 0) { // the red packet paid it all
			o.put("payment", "0");
			setStatus(o, 20);
		}
		return view(o);
	}

	Object express_place(Req r) {
		Map<String, Object> u = user(r, true), o = newOrder("KD", u, r), e = need(find("express", "expressId", r.p("expressId")), "快递公司不存在");
		open(e, s(e, "expressName"));
		o.putAll(pick(e, "expressId expressName expressImage"));
		o.putAll(map("note", r.p("note"), "orderPrice", "", "realPrice", "", "trackNumber", ""));
		add(o);
		return null;
	}

	/** products: JSON array of {dProductId, count, ...}; prices come from the shop's items. */
	Object dryclean_place(Req r) {
		Map<String, Object> u = user(r, true), o = newOrder("GX", u, r), d = need(find("dryclean", "drycleanId", r.p("drycleanId")), "干洗店不存在");
		open(d, s(d, "drycleanName"));
		List<Object> ps = new ArrayList<Object>();
		int n = 0;
		double sum = 0;
		for (Map<String, Object> it : items(r)) {
			Map<String, Object> v = pick(need(find(d.get("items"), "dProductId", s(it, "dProductId")), "衣物不存在"),
					"dProductId dClassId dProductName dProductImage dProductPrice drycleanId drycleanName");
			int c = (int) num(s(it, "count"));
			v.put("count", c + "");
			ps.add(v);
			n += c;
			sum += c * num(s(v, "dProductPrice"));
		}
		if (ps.isEmpty())
			throw new Fail("请选择衣物");
		o.putAll(pick(d, "drycleanId drycleanName drycleanImage"));
		o.putAll(map("note", r.p("note"), "products", ps, "productNum", n + "", "orderPrice", money(sum), "realPrice", money(sum)));
		add(o);
		return null;
	}

	// ---------------------------------------------------------------- orders: life cycle

	List<List<String>> statuses(String kind) {
		return ((Map<String, List<List<String>>>) db.get("status")).get(kind);
	}

	/** Moves o to status: label, statusList entry and what the backend fills on the way (courier, refund flag, price, payment, track number). */
	void setStatus(Map<String, Object> o, int status) {
		String kind = s(o, "orderNo").substring(0, 2);
		List<List<String>> rows = statuses(kind);
		List<String> row = null;
		for (List<String> x : rows)
			if (x.get(0).equals(String.valueOf(status)))
				row = x;
		if (row == null)
			throw new Fail("状态错误");
		boolean dm = kind.equals("DM"), kd = kind.equals("KD"), cancel = row == rows.get(rows.size() - 1);
		o.put("orderStatus", row.get(0));
		o.put("orderStatusLabel", row.get(1));
		if (!cancel && status >= (dm ? 30 : 20) && s(o, "butlerId").isEmpty())
			o.put("butlerId", s(list("couriers").get((s(o, "orderNo").hashCode() & 255) % list("couriers").size()), "id"));
		if (dm)
			o.put("butlerRefund", status == 30 || status == 40 ? "1" : "0");
		// No payment provider is involved: reaching the paid status (20 for shop orders, 50 for
		// the others) records payment "1" unless a payment is already set. An order that a red
		// packet covers in full already has "0" set.
		if (status == (dm ? 20 : 50) && s(o, "payment").isEmpty())
			o.put("payment", "1");
		if (kd && status == 40 && s(o, "orderPrice").isEmpty())
			o.putAll(map("orderPrice", "12.00", "realPrice", "12.00"));
		if (kd && status == 50)
			o.put("trackNumber", String.valueOf(100000000000L + (long) (rnd.nextDouble() * 9e11)));
		Map<String, Object> c = find("couriers", "id", s(o, "butlerId"));
		((List<Object>) o.get("statusList")).add(map("type", row.get(2), "title", row.get(3), "subTitle", row.get(4).replace("{brother}", s(c, "name")), "haddTime", now()));
	}

	/** An order row / detail: the stored order plus currentStatus and brother, without internal keys. */
	Map<String, Object> view(Map<String, Object> o) {
		Map<String, Object> v = new LinkedHashMap<String, Object>(o), c = find("couriers", "id", s(o, "butlerId"));
		for (String k : "userId deleted butlerId statusList comment".split(" "))
			v.remove(k);
		List<?> st = (List<?>) o.get("statusList");
		v.put("currentStatus", st.get(st.size() - 1));
		v.put("brother", map("brotherName", s(c, "name"), "brotherPhone", s(c, "phone")));
		return v;
	}

	/** The caller's undeleted order orderNo of kind ("" = any) in one of the statuses allowed ("" = any). */
	Map<String, Object> myOrder(Req r, String kind, String allowed) {
		Map<String, Object> u = user(r, true), o = find("orders", "orderNo", r.p("orderNo"));
		if (o == null || !s(o, "userId").equals(s(u, "userId")) || s(o, "deleted").equals("1") || !r.p("orderNo").startsWith(kind))
			throw new Fail("订单不存在");
		if (!allowed.isEmpty() && !(" " + allowed + " ").contains(" " + s(o, "orderStatus") + " "))
			throw new Fail("订单当前状态不能进行此操作");
		return o;
	}

	/** The caller's orders of kind, newest first; paged, or all on page 1. */
	List<Object> orders(Req r, String kind, boolean paged) {
		String uid = s(user(r, true), "userId");
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> o : list("orders"))
			if (s(o, "orderNo").startsWith(kind) && s(o, "userId").equals(uid) && !s(o, "deleted").equals("1"))
				l.add(view(o));
		sort(l, "addTime", -1);
		return paged ? page(l, r) : num(r.p("page")) > 1 ? new ArrayList<Object>() : new ArrayList<Object>(l);
	}

	void credit(Map<String, Object> o, String amount) {
		Map<String, Object> u = find("users", "userId", s(o, "userId"));
		u.put("balance", money(num(s(u, "balance")) + num(amount)));
	}

	Object shoporder_my(Req r) {
		return orders(r, "DM", false);
	}

	Object express_myorder(Req r) {
		return orders(r, "KD", true);
	}

	Object dryclean_myorder(Req r) {
		return orders(r, "GX", false);
	}

	Object shoporder_detail(Req r) {
		return view(myOrder(r, "DM", ""));
	}

	/** For ExpressOrderDetailActivity, a path the code does not name: params authToken, orderNo. data: the express/myorder.json row with the delivery snapshot, note, sendTime. */
	Object express_detail(Req r) {
		return view(myOrder(r, "KD", ""));
	}

	/** For WashOrderDetailActivity, a path the code does not name: params authToken, orderNo. data: the dryclean/myorder.json row with products, delivery snapshot, note. */
	Object dryclean_detail(Req r) {
		return view(myOrder(r, "GX", ""));
	}

	Object shoporder_statusList(Req r) {
		return myOrder(r, "", "").get("statusList");
	}

	/** Cancelling a paid order (20) credits its price to the balance. */
	Object shoporder_cancel(Req r) {
		Map<String, Object> o = myOrder(r, "DM", "10 20");
		if (s(o, "orderStatus").equals("20"))
			credit(o, s(o, "realPrice"));
		setStatus(o, 70);
		return null;
	}

	Object shoporder_delete(Req r) {
		myOrder(r, "DM", "60 70").put("deleted", "1");
		return null;
	}

	Object express_ordercancel(Req r) {
		setStatus(myOrder(r, "KD", "10 20 30 40"), 70);
		return null;
	}

	Object express_orderdelete(Req r) {
		myOrder(r, "KD", "60 70").put("deleted", "1");
		return null;
	}

	Object dryclean_ordercancel(Req r) {
		setStatus(myOrder(r, "GX", "10 20 30 40"), 100);
		return null;
	}

	Object dryclean_orderdelete(Req r) {
		myOrder(r, "GX", "90 100").put("deleted", "1");
		return null;
	}

	Map<String, Object> refundable(Req r) {
		Map<String, Object> o = myOrder(r, "DM", "30 40");
		if (!s(o, "butlerRefund").equals("1"))
			throw new Fail("该订单不能退款");
		return o;
	}

	Object shoporder_checkrefund(Req r) {
		Map<String, Object> o = refundable(r);
		return map("orderNo", s(o, "orderNo"), "refundContent", s(o, "productName"), "refundPrice", s(o, "realPrice"));
	}

	Object sms_refundCode(Req r) {
		sms(s(user(r, true), "phone"), "refund:" + s(refundable(r), "orderNo"));
		return null;
	}

	/** Refund: 70 labelled 已退款, price back to the balance. */
	Object shoporder_refund(Req r) {
		Map<String, Object> o = refundable(r);
		checkCode("refund:" + s(o, "orderNo"), r.p("code"));
		credit(o, s(o, "realPrice"));
		setStatus(o, 70);
		o.put("orderStatusLabel", "已退款");
		List<Map<String, Object>> st = (List<Map<String, Object>>) o.get("statusList");
		st.get(st.size() - 1).putAll(map("title", "已退款", "subTitle", s(o, "realPrice") + "元已退回余额"));
		r.msg = "退款成功，" + s(o, "realPrice") + "元已退回余额";
		return null;
	}

	// ---------------------------------------------------------------- comments (all order kinds)

	/** Courier and (shop orders) the first two shops, with the stored comment or empty ones (stars "" while awaiting it: the screens keep their 5). */
	Object shoporder_getcomment(Req r) {
		Map<String, Object> o = myOrder(r, "", ""), c = find("couriers", "id", s(o, "butlerId"));
		String star = o.get("comment") == null && s(o, "orderStatus").equals(r.p("orderNo").startsWith("GX") ? "80" : "50") ? "" : "0";
		Map<String, Object> v = map("butlerUserId", s(c, "id"), "butlerName", s(c, "name"), "butlerFaceimg", s(c, "faceImg"), "butlerStar", star, "butlerComment", "");
		List<Map<String, Object>> groups = o.get("products") instanceof List ? (List<Map<String, Object>>) o.get("products") : new ArrayList<Map<String, Object>>();
		for (int i = 1; i <= 2; i++) {
			Map<String, Object> g = groups.size() >= i ? groups.get(i - 1) : null;
			v.putAll(map("shop" + i + "Id", s(g, "shopId"), "shop" + i + "Name", s(g, "shopId").isEmpty() ? "" : s(g, "shopName"), "shop" + i + "Star", star, "shop" + i + "Comment", ""));
		}
		if (o.get("comment") != null)
			v.putAll((Map<String, Object>) o.get("comment"));
		return v;
	}

	/** Stores the posted comment (11 params, or 3 for express); shop and express 50 -> 60, dry-clean 80 -> 90. */
	Object shoporder_addcomment(Req r) {
		boolean gx = r.p("orderNo").startsWith("GX");
		Map<String, Object> o = myOrder(r, "", gx ? "80" : "50"), c = new LinkedHashMap<String, Object>();
		for (String k : "butlerStar butlerComment shop1Id shop1Name shop1Star shop1Comment shop2Id shop2Name shop2Star shop2Comment".split(" "))
			if (r.p.containsKey(k))
				c.put(k, r.p(k));
		o.put("comment", c);
		setStatus(o, gx ? 90 : 60);
		return null;
	}
}
