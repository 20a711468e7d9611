/*
 * The replacement for MServer used in tests and runs here: a small HTTP server on 127.0.0.1 that
 * speaks the client's protocol (JSON opts on /beapp/MobileCommunicationServletV4, the same
 * DES-encrypted on /beapp/SecurityMobileCommunication, raw file transfer by the File-Action
 * header, auth-code images, update check, APK, login info). Sessions by the JSESSIONID cookie.
 * The data is MServerData's, the files MServerFiles'.
 */
package com.quasaren.mserver;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@SuppressWarnings({"unchecked", "rawtypes"})
public class MServer {

	/** One client session, keyed by its JSESSIONID. */
	static class Session {
		final String id;
		String pid, uid, tpcode;
		boolean logged;
		final Map<String, String> checkcodes = new ConcurrentHashMap<String, String>();

		Session(String id) {
			this.id = id;
		}
	}

	private static final String UTF8 = "UTF-8";

	private final HttpServer server;
	private final ExecutorService pool;
	private final MServerData data;
	private final MServerFiles files;
	private final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	private final SecureRandom random = new SecureRandom();
	private final String cipherKey = System.getProperty("mserver.cipherKey", "mclient4");
	private volatile String lastCode;

	private MServer(int port, File workDir) throws Exception {
		System.setProperty("java.awt.headless", "true");
		workDir.mkdirs();
		files = new MServerFiles(workDir);
		data = new MServerData(workDir, files);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		pool = Executors.newFixedThreadPool(6, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "mserver");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(pool);
		server.createContext("/beapp/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					route(ex);
				} catch (Exception e) {
					e.printStackTrace();
					send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(UTF8));
				}
			}
		});
		server.start();
	}

	/** Starts the server on 127.0.0.1:port with its data and files in workDir. */
	public static MServer start(int port, File workDir) throws IOException {
		try {
			return new MServer(port, workDir);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The work folder: data.json, attachments under files/, each user's network disk under hd/<uid>. */
	public File workDir() {
		return files.workDir;
	}

	/** The last auth code drawn (tpcode or checkcode). */
	public String lastCode() {
		return lastCode;
	}

	/** Ends every session, as a server timeout does: the next call answers "4". */
	public void expireSessions() {
		sessions.clear();
	}

	/** The positions sendPosition stored: {uid, lat, lng, time}. */
	public List<Map<String, String>> positions() {
		synchronized (data) {
			return new ArrayList<Map<String, String>>(data.positions);
		}
	}

	/** A copy of the stored record of the data object dto with this key; null when there is none. */
	public Map<String, Object> record(String dto, String key) {
		synchronized (data) {
			Map r = data.record(MServerData.map(MServerData.map(data.data.get("objects")).get(dto)), key);
			return r == null ? null : (Map<String, Object>) MServerData.copy(r);
		}
	}

	/** The login reports /beapp/loginInfo stored (its form fields). */
	public List<Map<String, String>> loginInfos() {
		synchronized (data) {
			return new ArrayList<Map<String, String>>(data.loginInfos);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("mserver.port", "18686"));
		String dir = System.getProperty("mserver.dir");
		File workDir = dir == null ? Files.createTempDirectory("mserver").toFile() : new File(dir);
		start(port, workDir);
		System.out.println("MServer replacement on http://127.0.0.1:" + port + " , data in " + workDir);
	}

	private void route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		byte[] body = readAll(ex.getRequestBody());
		if (path.equals("/beapp/MobileCommunicationServletV4")) {
			if (ex.getRequestHeaders().getFirst("File-Action") != null) fileAction(ex, body);
			else json(ex, body, false);
		} else if (path.equals("/beapp/SecurityMobileCommunication")) {
			json(ex, body, true);
		} else if (path.equals("/beapp/tpcode") || path.equals("/beapp/checkcode")) {
			Session s = session(ex);
			String code = String.format("%04d", random.nextInt(10000));
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if (path.equals("/beapp/tpcode")) s.tpcode = code;
			else s.checkcodes.put(q.get("d") + "." + q.get("f"), code);
			lastCode = code;
			send(ex, 200, "image/png", MServerFiles.image(80, 30, code, new Color(0x37474f)));
		} else if (path.equals("/beapp/checkUpdate")) {
			Map<String, String> q = form(new String(body, UTF8));
			Map update = MServerData.map(data.data.get("update"));
			long version = ((Number) update.get("version")).longValue(), have;
			try {
				have = Long.parseLong(q.get("version").trim());
			} catch (RuntimeException e) {
				have = 0;
			}
			Map res = new LinkedHashMap();
			res.put("update", version > have ? "0" : "1");
			res.put("url", base(ex) + "/beapp/apk");
			res.put("version", version);
			send(ex, 200, "application/json;charset=UTF-8", MServerData.toJson(res).toString().getBytes(UTF8));
		} else if (path.equals("/beapp/apk")) {
			File apk = new File(files.workDir, MServerData.str(MServerData.map(data.data.get("update")).get("file")));
			if (apk.isFile()) send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
			else send(ex, 404, null, new byte[0]);
		} else if (path.equals("/beapp/loginInfo")) {
			synchronized (data) {
				data.loginInfos.add(form(new String(body, UTF8)));
			}
			send(ex, 200, null, new byte[0]);
		} else if (path.equals("/beapp/auth")) {
			send(ex, 200, "application/json;charset=UTF-8", "{\"code\":\"1\",\"msg\":\"证书认证服务不可用\"}".getBytes(UTF8));
		} else if (path.equals("/beapp/help")) {
			send(ex, 200, "text/html;charset=UTF-8",
					"<html><body><h3>MClient 使用帮助</h3><p>登录后从菜单进入各项应用。</p></body></html>".getBytes(UTF8));
		} else {
			send(ex, 404, null, new byte[0]);
		}
	}

	/** A JSON call {opt, req} answered {code, msg, res}; des: body and reply DES-encrypted. */
	private void json(HttpExchange ex, byte[] body, boolean des) throws Exception {
		Session s = session(ex);
		Map reply = new LinkedHashMap();
		String opt = "";
		try {
			String text = new String(body, UTF8);
			JSONObject in = new JSONObject(des ? new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getMimeDecoder().decode(text.trim())), UTF8) : text);
			opt = in.optString("opt");
			if (!opt.equals("login") && !s.logged) {
				reply.put("code", "4");
				reply.put("msg", "会话失效,请重新登录");
			} else {
				Object res = data.call(opt, MServerData.map(MServerData.fromJson(in.opt("req"))), s);
				reply.put("code", "0");
				reply.put("msg", "");
				reply.put("res", res);
				if (opt.equals("logout")) sessions.remove(s.id);
			}
		} catch (MServerData.OptError e) {
			reply.put("code", e.code);
			reply.put("msg", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply.put("code", "1");
			reply.put("msg", "服务器错误:" + e.getMessage());
		}
		String out = MServerData.toJson(reply).toString().replace("${base}", base(ex));
		if (des) out = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(out.getBytes(UTF8)));
		send(ex, 200, "application/json;charset=UTF-8", out.getBytes(UTF8));
	}

	/** DES/CBC/PKCS5Padding; key and IV: the first 8 bytes of the key's UTF-8, zero-padded. */
	private Cipher cipher(int mode) throws Exception {
		byte[] key = Arrays.copyOf(cipherKey.getBytes(UTF8), 8);
		Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
		return c;
	}

	/**
	 * Raw file transfer. File-Action is Base64 of "k=v;k=v". upload: the body is written at the
	 * RANGE "bytes=<offset>". Otherwise a download window: RANGE "bytes=S-E" sends bytes S to E of T,
	 * both included, with Content-Range "bytes S-<last sent>/T"; a preview (action preview, or a page given) renders
	 * a document page as an image and adds Content-Page "page/total".
	 */
	private void fileAction(HttpExchange ex, byte[] body) throws Exception {
		Session s = session(ex);
		if (!s.logged) {
			send(ex, 403, null, new byte[0]);
			return;
		}
		Map<String, String> fa = new LinkedHashMap<String, String>();
		for (String kv : new String(Base64.getMimeDecoder().decode(ex.getRequestHeaders().getFirst("File-Action")), UTF8).split(";")) {
			int i = kv.indexOf('=');
			if (i > 0) fa.put(kv.substring(0, i).trim(), kv.substring(i + 1));
		}
		String range = ex.getRequestHeaders().getFirst("RANGE");
		long start = 0, end = -1;
		if (range != null && range.trim().startsWith("bytes=")) {
			String[] r = range.trim().substring(6).split("-");
			start = Long.parseLong(r[0].trim());
			if (r.length > 1 && !r[1].trim().equals("")) end = Long.parseLong(r[1].trim());
		}
		String lcn = MServerData.str(fa.get("location"));
		try {
			if ("upload".equalsIgnoreCase(fa.get("action"))) {
				files.writeAt(lcn, start, body);
				send(ex, 200, null, new byte[0]);
				return;
			}
			byte[] all = files.read(s, MServerData.str(fa.get("dataFrom")), lcn);
			String name = MServerData.str(fa.get("fileName")).equals("") ? lcn : fa.get("fileName");
			if ("preview".equalsIgnoreCase(fa.get("action")) || fa.containsKey("page")) {
				int page = 1;
				try {
					page = Integer.parseInt(fa.get("page").trim());
				} catch (RuntimeException e) {
					page = 1;
				}
				if (MServerFiles.isImage(name)) {
					ex.getResponseHeaders().set("Content-Page", "1/1");
				} else {
					int[] total = new int[1];
					all = MServerFiles.page(name, all, page, total);
					ex.getResponseHeaders().set("Content-Page", Math.min(Math.max(page, 1), total[0]) + "/" + total[0]);
				}
			}
			long t = all.length;
			start = Math.min(start, t);
			long stop = end < 0 ? t : Math.min(end + 1, t);
			int n = (int) Math.max(0, stop - start);
			ex.getResponseHeaders().set("Content-Range", t == 0 ? "bytes 0-0/0" : "bytes " + start + "-" + (start + n - 1) + "/" + t);
			send(ex, 200, "application/octet-stream", Arrays.copyOfRange(all, (int) start, (int) start + n));
		} catch (MServerData.OptError e) {
			ex.getResponseHeaders().remove("Content-Page");
			send(ex, 404, "text/plain;charset=UTF-8", e.getMessage().getBytes(UTF8));
		}
	}

	/** The request's session by its JSESSIONID (or SESSIONID) cookie; a new one sets the cookie. */
	private Session session(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies != null)
			for (String header : cookies)
				for (String c : header.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && (kv[0].equals("JSESSIONID") || kv[0].equals("SESSIONID")) && sessions.containsKey(kv[1]))
						return sessions.get(kv[1]);
				}
		byte[] b = new byte[12];
		random.nextBytes(b);
		Session s = new Session(Base64.getUrlEncoder().withoutPadding().encodeToString(b));
		sessions.put(s.id, s);
		ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
		return s;
	}

	private static String base(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return "http://" + (host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host);
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (text == null) return m;
		for (String kv : text.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF8), URLDecoder.decode(kv.substring(i + 1), UTF8));
		}
		return m;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
		ex.close();
	}
}
