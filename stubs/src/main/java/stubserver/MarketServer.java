/*
 * A stand-in for the app's market server (the API the app names as http://market.example/api, and
 * the hosts of the files its replies name), which cannot be had here. It listens on 127.0.0.1 only
 * and answers, from the data in data.json and from what the requests post:
 *   POST /api           form field <Method> = JSON array of the arguments (the "v" field is not
 *                       checked); reply {"code": 0, "data": ...} or {"code": n, "data": "message"}
 *   POST multipart/...  upload (any path) -> {"code": 0, "data": {"img": url}}
 *   POST other paths    stats/log posts, kept in memory; GET /log shows them and the API calls
 *   GET /files/...      solid-colour PNGs and small APK zips made on the fly, with Range support,
 *                       and the bsdiff patches that App-checkUpdate offers from an installed APK it
 *                       made; throttle(bytes per second) slows them so a download can be paused
 *   GET /page/...       small web pages (reviews, campaigns)
 * Comments, feedback, users, sessions (by the device id that ends the User-Agent) and handed-out
 * gift codes live in memory only.
 * Start: mvn -q -pl stubs exec:java -Dexec.mainClass=stubserver.MarketServer -Dexec.args=8090
 * In-process: MarketServer s = MarketServer.start(0); ... s.base() + "/api" ...; s.stop();
 */
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketServer implements HttpHandler {
	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final JSONObject d;
	private final List<JSONObject> apps, comments;
	private final Map<String, JSONObject> users = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>(), sms = new HashMap<>();
	private final Map<String, Map<String, String>> claims = new HashMap<>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final List<String> log = new ArrayList<>();
	private final Random random = new Random();
	private String base, device;
	private volatile int rate;
	private int hotFrom;
	private JSONArray args;

	public static void main(String[] a) throws IOException {
		MarketServer s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8090);
		System.out.println("Market server stand-in: " + s.base() + "/api (GET " + s.base() + "/log shows the calls)");
	}

	/** Starts a server on 127.0.0.1 and the port (0 = any free port). */
	public static MarketServer start(int port) throws IOException {
		return new MarketServer(port);
	}

	/** The data the replies are made from (data.json), for a caller to change. */
	public JSONObject data() {
		return d;
	}

	private MarketServer(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		try (InputStream in = MarketServer.class.getResourceAsStream("data.json")) {
			d = new JSONObject(new String(in.readAllBytes(), UTF_8));
			apps = list(d.getJSONArray("apps"));
			comments = list(d.getJSONArray("comments"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(pool);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String base() {
		return "http://127.0.0.1:" + port();
	}

	/** Adds an app to the data (for lists longer than a page). */
	public synchronized void addApp(JSONObject app) {
		apps.add(app);
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	/** Sends file bodies at about this many bytes a second (0: at once). */
	public void throttle(int bytesPerSecond) {
		rate = bytesPerSecond;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath(), ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		byte[] body = x.getRequestBody().readAllBytes();
		try {
			String out, type = "application/json; charset=utf-8", ua = String.valueOf(x.getRequestHeaders().getFirst("User-Agent"));
			if (path.startsWith("/files/")) {
				file(x, path.substring(7));
				return;
			}
			synchronized (this) {
				base = "http://" + x.getRequestHeaders().getFirst("Host");
				device = ua.substring(ua.lastIndexOf('|') + 1);
				if (ct.startsWith("multipart/")) {
					out = upload(body, ct).toString();
				} else if (path.equals("/api")) {
					out = api(new String(body, UTF_8)).toString();
				} else if (path.startsWith("/page/")) {
					type = "text/html; charset=utf-8";
					out = page(path.substring(6));
				} else if (path.equals("/log") && x.getRequestMethod().equals("GET")) {
					type = "text/plain; charset=utf-8";
					out = String.join("\n", log) + "\n";
				} else if (x.getRequestMethod().equals("POST")) {
					note("post " + x.getRequestURI() + " " + new String(body, UTF_8));
					out = "{\"code\":0}";
				} else {
					send(x, 404, "text/plain", "not found".getBytes(UTF_8));
					return;
				}
			}
			send(x, 200, type, out.getBytes(UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(x, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
		}
	}

	private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (var o = x.getResponseBody()) {
			o.write(b);
		}
	}

	/** send, in 8 KiB pieces at the throttled rate. */
	private void sendFile(HttpExchange x, int code, String type, byte[] b) throws Exception {
		int rate = this.rate;
		if (rate <= 0) {
			send(x, code, type, b);
			return;
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (var o = x.getResponseBody()) {
			for (int i = 0; i < b.length; i += 8192) {
				o.write(b, i, Math.min(8192, b.length - i));
				o.flush();
				Thread.sleep(8192L * 1000 / rate);
			}
		}
	}

	private synchronized void note(String s) {
		log.add(System.currentTimeMillis() / 1000 + " " + s);
		System.out.println("[market] " + s);
	}

	// ---- files

	private void file(HttpExchange x, String p) throws Exception {
		int s = p.indexOf('/');
		String kind = p.substring(0, Math.max(s, 0)), name = p.substring(s + 1), type = "image/png";
		byte[] b;
		if (kind.equals("apk")) {
			b = apk(name.replace(".apk", ""));
			type = "application/vnd.android.package-archive";
		} else {
			b = kind.equals("upload") || kind.equals("patch") ? files.get(p) : png(kind, name);
		}
		if (b == null) {
			send(x, 404, "text/plain", "not found".getBytes(UTF_8));
			return;
		}
		String r = x.getRequestHeaders().getFirst("Range");
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (r == null || !r.startsWith("bytes=")) {
			sendFile(x, 200, type, b);
			return;
		}
		note("file " + p + " " + r);
		String[] se = r.substring(6).split(",")[0].trim().split("-", -1);
		int from = se[0].isEmpty() ? Math.max(0, b.length - Integer.parseInt(se[1])) : Integer.parseInt(se[0]);
		int to = se[0].isEmpty() || se[1].isEmpty() ? b.length - 1 : Math.min(Integer.parseInt(se[1]), b.length - 1);
		if (from > to) {
			x.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
			send(x, 416, type, new byte[0]);
			return;
		}
		x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		sendFile(x, 206, type, Arrays.copyOfRange(b, from, to + 1));
	}

	/** A solid PNG whose colour comes from its name, sized by its kind (a ".gif" name: a GIF of two such frames). */
	private static byte[] png(String kind, String name) throws Exception {
		boolean square = kind.equals("icon") || kind.equals("avatar") || kind.equals("cate");
		int w = square ? 96 : kind.equals("shot") ? 240 : 480, h = square ? 96 : kind.equals("shot") ? 400 : kind.equals("splash") ? 800 : 200;
		if (name.endsWith(".gif")) return gif(w, h, (kind + name).hashCode());
		BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) i.getRaster().getDataBuffer()).getData(), (kind + name).hashCode() & 0xffffff | 0x303030);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(i, "png", o);
		return o.toByteArray();
	}

	/** Two solid frames shown 0.5 s each. */
	private static byte[] gif(int w, int h, int colour) throws Exception {
		ImageWriter wr = ImageIO.getImageWritersByFormatName("gif").next();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (ImageOutputStream out = ImageIO.createImageOutputStream(o)) {
			wr.setOutput(out);
			wr.prepareWriteSequence(null);
			for (int f = 0; f < 2; f++) {
				BufferedImage i = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Arrays.fill(((DataBufferInt) i.getRaster().getDataBuffer()).getData(), (colour + f * 0x604020) & 0xffffff | 0x303030);
				IIOMetadata m = wr.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(i), null);
				IIOMetadataNode root = (IIOMetadataNode) m.getAsTree(m.getNativeMetadataFormatName()), gce = new IIOMetadataNode("GraphicControlExtension");
				for (String[] a : new String[][] {{"disposalMethod", "none"}, {"userInputFlag", "FALSE"}, {"transparentColorFlag", "FALSE"}, {"delayTime", "50"}, {"transparentColorIndex", "0"}})
					gce.setAttribute(a[0], a[1]);
				root.appendChild(gce);
				m.setFromTree(m.getNativeMetadataFormatName(), root);
				wr.writeToSequence(new IIOImage(i, null, m), null);
			}
			wr.endWriteSequence();
		}
		return o.toByteArray();
	}

	/** "<package>_<versionCode>": a zip with a manifest naming them, padded to the app's size_kb (the same pad in every version). Same bytes every time. */
	private byte[] apk(String name) throws Exception {
		byte[] b = files.get("apk/" + name);
		int u = name.lastIndexOf('_');
		if (b != null || u < 0) return b;
		JSONObject a = byId(name.substring(0, u));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(o)) {
			entry(z, "AndroidManifest.xml", ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
					+ name.substring(0, u) + "\" android:versionCode=\"" + name.substring(u + 1) + "\"/>\n").getBytes(UTF_8));
			byte[] pad = new byte[(a == null ? 64 : a.optInt("size_kb", 64)) * 1024];
			new Random(name.substring(0, u).hashCode()).nextBytes(pad);
			entry(z, "classes.dex", pad);
		}
		files.put("apk/" + name, b = o.toByteArray());
		return b;
	}

	private static void entry(ZipOutputStream z, String name, byte[] b) throws Exception {
		ZipEntry e = new ZipEntry(name);
		e.setTime(1420070400000L);
		z.putNextEntry(e);
		z.write(b);
		z.closeEntry();
	}

	private JSONObject upload(byte[] body, String ct) throws Exception {
		String s = new String(body, ISO_8859_1), bd = "\r\n--" + ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		int f = s.indexOf("filename=\""), from = s.indexOf("\r\n\r\n", Math.max(f, 0)) + 4, to = s.indexOf(bd, from);
		if (f < 0 || from < 4 || to < 0) return err(1, "上传失败");
		String fn = s.substring(f + 10, s.indexOf('"', f + 10));
		String name = "upload/" + UUID.randomUUID().toString().substring(0, 8) + (fn.contains(".") ? fn.substring(fn.lastIndexOf('.')) : ".png");
		files.put(name, s.substring(from, to).getBytes(ISO_8859_1));
		note("upload " + name + " " + (to - from) + " bytes");
		return ok(new JSONObject().put("img", base + "/files/" + name));
	}

	private String page(String p) throws Exception {
		String t = "活动", c = p;
		for (JSONObject r : list(d.getJSONArray("reviews")))
			if (p.equals("review/" + r.getString("appid"))) {
				t = r.getString("title");
				c = r.getString("content");
			}
		return "<html><head><meta charset=\"utf-8\"><title>" + t + "</title></head><body><h1>" + t + "</h1><p>" + c + "</p></body></html>";
	}

	// ---- API

	private JSONObject api(String body) throws Exception {
		String m = null;
		Map<String, String> f = new LinkedHashMap<>();
		for (String kv : body.split("&")) {
			int e = kv.indexOf('=');
			if (e > 0) f.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
		}
		for (String k : f.keySet()) if (!k.equals("v")) m = k;
		if (m == null) return err(1, "no method");
		String v = f.get(m);
		args = v.startsWith("[") ? new JSONArray(v) : new JSONArray().put(v);
		note("api " + m + " " + args);
		return call(m);
	}

	private String s(int i) {
		return args.isNull(i) ? "" : args.optString(i);
	}

	private int n(int i, int def) {
		try {
			return Integer.parseInt(s(i));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private JSONObject call(String m) throws Exception {
		JSONObject u = users.get(sessions.get(device)), a;
		JSONArray out = new JSONArray();
		switch (m) {
		case "Stats-send":
			note("stats type " + s(1) + " " + s(0));
			return ok("");
		case "Home-get":
			for (JSONObject h : list(d.getJSONArray("home"))) out.put(module(h));
			return ok(out);
		case "Home-getRelateRec":
			return ok(page(src("relate"), n(0, 1), n(1, 9)));
		case "Home-getRelateApps":
			a = byId(s(0));
			return a == null ? err(2005, "应用不存在") : ok(similar(s(0), a.getString("app_category"), keys(a.getJSONObject("tags")), 6));
		case "Home-getNewList": {
			JSONObject p = page(src("new"), n(0, 1), n(1, 20));
			for (JSONObject r : list(p.getJSONArray("rows")))
				out.put(new JSONObject().put("url", url("pic", "new-" + r.get("appid"))).put("title", r.get("app_name")).put("link", "" + r.get("appid")).put("app", r));
			p.remove("rows");
			return ok(p.put("image", out));
		}
		case "Topic20-getTopic":
			a = find("topics", "id", s(0));
			return a == null ? err(1, "专题不存在") : ok(topic(a, src(s(0)), n(1, 1), n(2, 20)));
		case "Topic20-getList": {
			List<JSONObject> group = new ArrayList<>(), all = new ArrayList<>();
			for (JSONObject t : list(d.getJSONArray("topics"))) if (t.getString("group").equals(s(0))) group.add(t);
			if (group.isEmpty()) return err(1, "专题不存在");
			if (args.length() >= 4) {
				for (JSONObject t : group) all.add(topic(t, src(t.getString("id")), 1, 100));
				return ok(page(all, n(1, 1), n(2, 20)));
			}
			Set<String> ids = new LinkedHashSet<>();
			for (JSONObject t : group) for (Object id : list(t.getJSONArray("apps"), Object.class)) ids.add("" + id);
			for (String id : ids) all.add(full(byId(id), true));
			return ok(topic(group.get(0), all, n(1, 1), n(2, 20)));
		}
		case "Tag-apps": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject x : apps) if (x.getJSONObject("tags").has(s(0))) l.add(x);
			return ok(page(fulls(l), n(1, 1), n(2, 20)));
		}
		case "Review-getList": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject r : list(d.getJSONArray("reviews"))) l.add(review(r).put("app", full(byId(r.getString("appid")), true)));
			return ok(page(l, n(0, 1), n(1, 20)));
		}
		case "App-hotInput":
			return ok(d.getJSONArray("hotwords").getJSONObject(0).getString("word"));
		case "Misc-popup":
			a = find("popups", "slot", s(0));
			return a == null ? err(1, "没有弹窗") : ok(new JSONObject().put("id", a.get("id")).put("title", a.get("title"))
					.put("pic", url("pic", a.getString("pic"))).put("url", link(a.getString("url"))).put("sign", a.get("sign")));
		case "Misc-welcome": {
			String w = d.getString("welcome");
			return ok(w.isEmpty() ? "" : w.endsWith(".gif") ? base + "/files/splash/" + w : url("splash", w));
		}
		case "Misc-message":
			return ok(d.getJSONArray("messages"));
		case "Category-getAllCate":
			for (JSONObject c : list(d.getJSONArray("categories")))
				if (c.getString("type").equals(s(0))) {
					JSONArray child = new JSONArray();
					for (JSONObject sc : list(c.getJSONArray("child"))) if (child.length() < n(1, 99)) child.put(sc);
					out.put(new JSONObject(c.toString()).put("child", child).put("icon_url", url("cate", c.getString("cid"))));
				}
			return ok(out);
		case "Topic20-getGameCate":
		case "Topic20-getSoftCate":
			for (JSONObject c : list(d.getJSONArray("catecards"))) if (c.getString("type").equals(s(0))) out.put(picture(c));
			return ok(out);
		case "Category-getSubCate":
			a = find("categories", "cid", s(0));
			return a == null ? err(1, "分类不存在") : ok(a.getJSONArray("child"));
		case "Category-getSubApp":
			return ok(page(fulls(where("sid", s(0))), n(1, 1), n(2, 20)));
		case "App-get": {
			List<JSONObject> l = where("app_category", s(1));
			String key = s(4).equals("down") ? "app_down" : "app_vote_show";
			l.sort(Comparator.comparingDouble((JSONObject x) -> -x.optDouble(key)));
			return ok(page(fulls(l), n(2, 1), n(3, 20)));
		}
		case "Rank-getTitles":
			return ok(d.getJSONArray("ranks"));
		case "App-hotKeyword": {
			// each call goes on from where the last one stopped, so "换一批" shows the next words
			List<JSONObject> l = list(d.getJSONArray("hotwords"));
			for (int i = 0; i < Math.min(n(0, 9), l.size()); i++) out.put(hotKey(l.get((hotFrom + i) % l.size())));
			hotFrom = (hotFrom + out.length()) % Math.max(1, l.size());
			return ok(out);
		}
		case "Search-getHotSK": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject h : list(d.getJSONArray("hotwords"))) if (h.has("appid")) l.add(hotKey(h));
			return ok(page(l, n(0, 1), n(1, 20)));
		}
		case "Search-appTips": {
			Set<String> l = new LinkedHashSet<>();
			for (JSONObject h : list(d.getJSONArray("hotwords"))) l.add(h.getString("word"));
			for (JSONObject x : apps) l.add(x.getString("app_name"));
			for (String w : l) if (!s(0).isEmpty() && w.toLowerCase().contains(s(0).toLowerCase()) && out.length() < 10) out.put(w);
			return ok(out);
		}
		case "App-search":
			return ok(search(s(0).trim().toLowerCase(), n(1, 1), n(2, 20)));
		case "App-getApp":
			a = byId(s(0));
			return a == null ? err(2005, "应用不存在") : ok(full(a, true));
		case "App-getRec":
			return ok(similar(s(3), s(0), s(2).isEmpty() ? List.of() : Arrays.asList(s(2).split(",")), n(1, 20)));
		case "Comment-get": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject c : comments) if (c.getString("appid").equals(s(0))) l.add(c);
			l.sort(Comparator.comparingLong((JSONObject c) -> -c.optLong("ctime")));
			return ok(page(l, n(2, 1), n(3, 20)));
		}
		case "Comment-create":
			if (s(5).trim().isEmpty()) return err(1, "评论内容不能为空");
			if (byId(s(0)) == null) return err(2005, "应用不存在");
			comments.add(new JSONObject().put("appid", s(0)).put("author", u != null ? u.getString("nickname") : s(2).isEmpty() ? "guest" : s(2))
					.put("content", s(5)).put("ctime", System.currentTimeMillis() / 1000));
			return ok("评论成功");
		case "Feedback-Report":
		case "Feedback-add":
			if (s(0).trim().isEmpty()) return err(-1, "内容不能为空");
			note("feedback " + m + " " + args);
			return ok("感谢您的反馈");
		case "App-getAppLite": {
			JSONObject o = new JSONObject();
			for (Object p : list(new JSONArray(s(0)), Object.class)) if (byId("" + p) != null) o.put("" + p, full(byId("" + p), false));
			return ok(o);
		}
		case "App-checkUpdate": {
			if (args.opt(0) instanceof String) args = new JSONArray(s(0));
			JSONObject q = args.getJSONObject(0);
			for (String p : keys(q)) {
				a = byId(p);
				if (a != null && a.getInt("version_code") > q.getJSONArray(p).getInt(0)) out.put(patch(full(a, false), p, q.getJSONArray(p)));
			}
			return ok(out);
		}
		case "Release-update": {
			JSONObject r = new JSONObject(d.getJSONObject("release").toString());
			return ok(r.put("down_url", base + "/files/apk/" + r.remove("package") + "_" + r.get("update_num") + ".apk"));
		}
		case "App-count":
			a = byId(s(0));
			if (a == null) return err(2005, "应用不存在");
			a.put("app_down", a.getInt("app_down") + 1);
			return ok(a.getInt("app_down"));
		case "User-sendSms":
			if (s(1).equals("register") && users.containsKey(s(0))) return err(8001, "该手机号已注册");
			if (!s(0).matches("1\\d{10}")) return err(8007, "手机号格式不正确");
			sms.put(s(0), String.format("%06d", random.nextInt(1000000)));
			note("sms " + s(0) + " code " + sms.get(s(0)));
			return ok("验证码已发送");
		case "User-register":
			if (!s(2).equals(sms.get(s(0)))) return err(8004, "验证码错误");
			sms.remove(s(0));
			// fall through: the phone number is the user name
		case "User-addCommonUser":
			if (users.containsKey(s(0))) return err(8001, "该用户已注册");
			if (s(0).isEmpty() || s(1).length() < 6) return err(8008, "用户名不能为空，密码至少6位");
			users.put(s(0), new JSONObject().put("id", users.size() + 1).put("user_name", s(0)).put("pwd", s(1))
					.put("nickname", "玩家" + (users.size() + 1)).put("avatar", url("avatar", s(0))));
			return ok("注册成功");
		case "User-login":
			a = users.get(s(0));
			if (a == null || !a.getString("pwd").equals(s(1))) return err(8002, "用户名或密码错误");
			return ok(login(a.put("auto_login_token", UUID.randomUUID().toString().replace("-", ""))));
		case "User-autoLogin":
			for (JSONObject x : users.values()) if (x.optString("auto_login_token").equals(s(0)) && !s(0).isEmpty()) return ok(login(x));
			return err(8003, "登录已过期，请重新登录");
		case "User-resetPwd":
			if (!users.containsKey(s(0))) return err(8005, "该手机号未注册");
			if (!s(2).equals(sms.get(s(0)))) return err(8004, "验证码错误");
			sms.remove(s(0));
			users.get(s(0)).put("pwd", s(1));
			return ok("密码已重置");
		case "User-changePwd":
			if (u == null) return err(8006, "请先登录");
			if (!u.getString("pwd").equals(s(1))) return err(8002, "原密码错误");
			u.put("pwd", s(0)).put("auto_login_token", UUID.randomUUID().toString().replace("-", ""));
			return ok(u.getString("auto_login_token"));
		case "User-editInfo": {
			if (u == null) return err(8006, "请先登录");
			JSONObject e = new JSONObject(s(0));
			for (String k : List.of("nickname", "avatar")) if (e.has(k)) u.put(k, e.getString(k));
			return ok(player(u));
		}
		case "Gift-get": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject g : list(d.getJSONArray("gifts"))) if (args.length() >= 3 || g.getString("appid").equals(s(0))) l.add(gift(g));
			return ok(args.length() >= 3 ? page(l, n(1, 1), n(2, 6)) : new JSONObject().put("rows", new JSONArray(l)));
		}
		case "Gift-getRecord":
		case "Gift-getTotal": {
			List<JSONObject> l = new ArrayList<>();
			for (JSONObject g : list(d.getJSONArray("gifts"))) if (claims(g).containsKey(who())) l.add(gift(g));
			return m.equals("Gift-getTotal") ? ok(l.size()) : ok(page(l, n(0, 1), n(1, 6)));
		}
		case "Gift-getCode": {
			JSONObject g = find("gifts", "gid", s(1));
			if (g == null || !g.getString("appid").equals(s(0))) return err(1, "礼包不存在");
			Map<String, String> c = claims(g);
			JSONArray codes = g.getJSONArray("codes");
			if (!c.containsKey(who()) && c.size() >= codes.length()) return err(2000, "礼包已领完");
			if (!c.containsKey(who())) c.put(who(), codes.getString(c.size()));
			return ok(new JSONObject().put("code", c.get(who())));
		}
		default:
			if (m.startsWith("Rank-") && src(m.substring(5)) != null) {
				List<JSONObject> l = new ArrayList<>();
				for (JSONObject x : src(m.substring(5))) if (cate(x.getString("app_category")).getString("type").equals(s(0)) || s(0).isEmpty()) l.add(x);
				return ok(page(l, n(1, 1), n(2, 40)));
			}
			return err(1, "未知的方法 " + m);
		}
	}

	// ---- replies

	private static JSONObject ok(Object data) throws Exception {
		return new JSONObject().put("code", 0).put("data", data);
	}

	private static JSONObject err(int code, String msg) throws Exception {
		return new JSONObject().put("code", code).put("data", msg);
	}

	private static JSONObject page(List<JSONObject> rows, int page, int size) throws Exception {
		size = Math.max(size, 1);
		int from = Math.min(Math.max(page - 1, 0) * size, rows.size());
		return new JSONObject().put("total", rows.size()).put("pages", Math.max(1, (rows.size() + size - 1) / size)).put("page", page)
				.put("rows", new JSONArray(rows.subList(from, Math.min(from + size, rows.size()))));
	}

	/** The update with a bsdiff patch from the installed version, when the installed APK (its MD5) is the one this server made. */
	private JSONObject patch(JSONObject o, String pkg, JSONArray have) throws Exception {
		byte[] old = apk(pkg + "_" + have.getInt(0));
		if (!md5(old).equals(have.optString(2))) return o;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		Diff.diff(old, apk(pkg + "_" + o.getInt("version_code")), b);
		String name = "patch/" + pkg + "_" + have.getInt(0) + "_" + md5(b.toByteArray()) + ".patch";
		files.put(name, b.toByteArray());
		return o.put("patch", base + "/files/" + name).put("patch_size", b.size());
	}

	private static String md5(byte[] b) throws Exception {
		return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(b)));
	}

	/** A topic (ApkItem) with its picture and the given page of its apps. */
	private JSONObject topic(JSONObject t, List<JSONObject> rows, int page, int size) throws Exception {
		JSONObject p = page(rows, page, size);
		return new JSONObject().put("id", t.get("id")).put("app", 0).put("type", t.getInt("type")).put("title", t.get("title")).put("intro", t.get("intro"))
				.put("image", new JSONArray().put(new JSONObject().put("url", url("pic", t.getString("pic"))))).put("extra", p.get("rows"))
				.put("order", 0).put("ctime", 1433000000L).put("flags", 0).put("pages", p.get("pages"));
	}

	/** A home module: apps from its "src" (a chart, a topic id, "new", "relate", "gift"), pictures from its "image" (or made for gift/review). */
	private JSONObject module(JSONObject h) throws Exception {
		String mod = h.getString("mod");
		List<JSONObject> all = h.has("src") ? src(h.getString("src")) : new ArrayList<>(), rows = all.subList(0, Math.min(h.optInt("size", 99), all.size()));
		JSONArray img = new JSONArray();
		for (JSONObject p : list(h.optJSONArray("image"))) img.put(picture(p));
		for (JSONObject r : mod.equals("gift") ? rows : List.<JSONObject>of())
			img.put(picture(new JSONObject().put("title", r.get("app_name")).put("pic", "gift-" + r.get("appid")).put("link", "GL")));
		for (JSONObject r : mod.equals("review") ? list(d.getJSONArray("reviews")) : List.<JSONObject>of())
			img.put(picture(new JSONObject().put("title", r.get("title")).put("intro", r.get("content")).put("pic", r.get("pic"))
					.put("link", "A" + r.get("appid")).put("appid", r.get("appid"))));
		JSONObject o = new JSONObject().put("mod", mod).put("app", "").put("id", h.optString("id")).put("intro", h.optString("intro")).put("more", h.optString("more"))
				.put("size", rows.size()).put("title", h.optString("title")).put("type", h.optInt("type")).put("image", img).put("extra", new JSONArray(rows));
		return mod.equals("relate") ? o.put("pages", page(all, 1, rows.size()).get("pages")) : o;
	}

	private JSONObject picture(JSONObject p) throws Exception {
		JSONObject o = new JSONObject().put("type", p.optInt("type")).put("id", p.optString("id")).put("title", p.optString("title")).put("intro", p.optString("intro"))
				.put("url", url("pic", p.optString("pic"))).put("link", link(p.optString("link"))).put("extra", "").put("img", "").put("cate", p.has("cate") ? p.get("cate") : "");
		return p.has("appid") ? o.put("app", full(byId(p.getString("appid")), true)) : o;
	}

	/** Everything the app reads of an app (ApkInfo): defaults, the data's fields, and URLs and sizes made here. */
	private JSONObject full(JSONObject a, boolean deep) throws Exception {
		JSONObject o = new JSONObject(d.getJSONObject("app_defaults").toString());
		for (String k : keys(a)) o.put(k, a.get(k));
		String id = a.getString("appid"), apk = a.getString("app_pname") + "_" + a.getInt("version_code");
		JSONArray shots = new JSONArray();
		for (int i = 1; i <= a.optInt("shots", 2); i++) shots.put(url("shot", id + "-" + i));
		for (String k : List.of("small_screenshots_url", "medium_screenshots_url", "big_screenshots_url", "screenshots_url")) o.put(k, shots);
		o.put("app_size", apk(apk).length);
		o.put("app_cate", cate(a.getString("app_category")).get("category_name")).put("icon_url", url("icon", id)).put("down_url", base + "/files/apk/" + apk + ".apk");
		if (!deep) return o;
		JSONArray gifts = new JSONArray();
		for (JSONObject g : list(d.getJSONArray("gifts"))) if (g.getString("appid").equals(id)) gifts.put(gift(g));
		JSONObject r = find("reviews", "appid", id);
		return r == null ? o.put("gift", gifts) : o.put("gift", gifts).put("review", review(r));
	}

	private List<JSONObject> fulls(List<JSONObject> l) throws Exception {
		List<JSONObject> o = new ArrayList<>();
		for (JSONObject a : l) o.add(full(a, true));
		return o;
	}

	private JSONObject review(JSONObject r) throws Exception {
		return new JSONObject().put("appid", r.get("appid")).put("title", r.get("title")).put("content", r.get("content"))
				.put("cover_url", url("pic", r.getString("pic"))).put("review_url", base + "/page/review/" + r.get("appid"));
	}

	/** A gift (FhGiftVO) as the signed-in user (or this device) sees it. */
	private JSONObject gift(JSONObject g) throws Exception {
		JSONObject o = new JSONObject(g.toString());
		int total = ((JSONArray) o.remove("codes")).length(), used = claims(g).size();
		String mine = claims(g).get(who());
		return o.put("code_total", "" + total).put("code_used", "" + used).put("ctime", g.get("stime")).put("flags", 0).put("state", true)
				.put("status", mine != null ? 1 : used >= total ? 2 : 0).put("code", mine == null ? "" : mine).put("app", full(byId(g.getString("appid")), false));
	}

	private JSONObject hotKey(JSONObject h) throws Exception {
		JSONObject o = new JSONObject().put("word", h.get("word")).put("search_count", h.get("search_count"));
		return h.has("appid") ? o.put("app", full(byId(h.getString("appid")), false)) : o;
	}

	private JSONObject search(String kw, int page, int size) throws Exception {
		List<JSONObject> hit = new ArrayList<>();
		for (JSONObject a : apps) {
			String text = a.getString("app_name") + " " + a.getString("app_pname") + " " + a.getJSONObject("tags") + " " + cate(a.getString("app_category")).get("category_name");
			if (!kw.isEmpty() && text.toLowerCase().contains(kw)) hit.add(a);
		}
		JSONObject p = page(fulls(hit), page, size);
		List<JSONObject> top = src("downAll");
		p.put("random", new JSONArray(hit.isEmpty() ? top.subList(0, 4) : List.of()));
		for (JSONObject c : list(d.getJSONArray("categories")))
			for (JSONObject sc : list(c.getJSONArray("child"))) {
				boolean sub = kw.equals(sc.getString("category_name"));
				if (page == 1 && (sub || kw.equals(c.getString("category_name"))))
					p.put("catecommend", new JSONObject().put("opcateid", c.get("cid")).put("opsubid", sub ? sc.get("sid") : "0").put("app_category", c.get("category_name"))
							.put("app_sub_category", (sub ? sc : c).get("category_name")).put("rows", new JSONArray(fulls(sub ? where("sid", sc.getString("sid")) : where("app_category", c.getString("cid"))))));
			}
		return p;
	}

	/** Other apps of the category or sharing a tag, the closest first. */
	private JSONArray similar(String id, String cate, List<String> tags, int max) throws Exception {
		Map<JSONObject, Integer> score = new HashMap<>();
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject a : apps) {
			int sc = a.getString("app_category").equals(cate) ? 2 : 0;
			for (String t : tags) if (a.getJSONObject("tags").has(t.trim())) sc++;
			if (sc > 0 && !a.getString("appid").equals(id) && !a.getString("app_pname").equals(id)) {
				score.put(a, sc);
				l.add(a);
			}
		}
		l.sort(Comparator.comparingInt((JSONObject a) -> -score.get(a)));
		return new JSONArray(fulls(l.subList(0, Math.min(max, l.size()))));
	}

	/** App lists: charts (downAll, voteAll, downRiseFast), "new", "relate" (data order), "gift" (apps with gifts) or a topic id; null if none. */
	private List<JSONObject> src(String s) throws Exception {
		String key = Map.of("downAll", "app_down", "voteAll", "app_vote_show", "downRiseFast", "rise").get(s);
		List<JSONObject> l = new ArrayList<>(apps);
		if (key != null) {
			l.sort(Comparator.comparingDouble((JSONObject a) -> -a.optDouble(key)));
		} else if (s.equals("new")) {
			l.sort(Comparator.comparing((JSONObject a) -> a.optString("app_update_time")).reversed());
		} else if (s.equals("gift")) {
			l.clear();
			for (JSONObject g : list(d.getJSONArray("gifts"))) if (!l.contains(byId(g.getString("appid")))) l.add(byId(g.getString("appid")));
		} else if (!s.equals("relate")) {
			JSONObject t = find("topics", "id", s);
			if (t == null) return null;
			l.clear();
			for (Object id : list(t.getJSONArray("apps"), Object.class)) l.add(byId("" + id));
		}
		return fulls(l);
	}

	// ---- data and state

	private JSONObject login(JSONObject u) throws Exception {
		sessions.put(device, u.getString("user_name"));
		return player(u);
	}

	private static JSONObject player(JSONObject u) throws Exception {
		return new JSONObject().put("id", u.get("id")).put("user_name", u.get("user_name")).put("nickname", u.get("nickname"))
				.put("avatar", u.get("avatar")).put("auto_login_token", u.optString("auto_login_token"));
	}

	/** Whose gift codes: the signed-in user's, else this device's. */
	private String who() {
		String u = sessions.get(device);
		return u != null ? "user:" + u : "device:" + device;
	}

	private Map<String, String> claims(JSONObject g) throws Exception {
		return claims.computeIfAbsent(g.getString("gid"), k -> new HashMap<>());
	}

	private JSONObject byId(String id) throws Exception {
		for (JSONObject a : apps) if (a.getString("appid").equals(id) || a.getString("app_pname").equals(id)) return a;
		return null;
	}

	private JSONObject cate(String cid) throws Exception {
		return find("categories", "cid", cid);
	}

	private JSONObject find(String list, String key, String value) throws Exception {
		for (JSONObject o : list(d.getJSONArray(list))) if (o.getString(key).equals(value)) return o;
		return null;
	}

	private List<JSONObject> where(String key, String value) throws Exception {
		List<JSONObject> l = new ArrayList<>();
		for (JSONObject a : apps) if (a.getString(key).equals(value)) l.add(a);
		return l;
	}

	private String url(String kind, String name) {
		return base + "/files/" + kind + "/" + name + ".png";
	}

	private String link(String l) {
		return l.startsWith("/") ? base + l : l;
	}

	private static List<String> keys(JSONObject o) {
		List<String> l = new ArrayList<>();
		for (Iterator<String> i = o.keys(); i.hasNext();) l.add(i.next());
		return l;
	}

	private static List<JSONObject> list(JSONArray a) throws JSONException {
		return list(a, JSONObject.class);
	}

	private static <T> List<T> list(JSONArray a, Class<T> c) throws JSONException {
		List<T> l = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++) l.add(c.cast(a.get(i)));
		return l;
	}
}
