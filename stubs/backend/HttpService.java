/*
 * Part of the stand-in backend (see Backend.java): the HTTP side of the app's server, the
 * "petlove" user service on 9090 answering from the shared store.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class HttpService {

	private final Store store;

	HttpService(Store store) {
		this.store = store;
	}

	void start(int port, String path, final Handler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] reply;
				try {
					reply = handler.answer(params(ex)).getBytes(StandardCharsets.UTF_8);
				} catch (RuntimeException e) {
					e.printStackTrace();
					reply = ("error:" + e).getBytes(StandardCharsets.UTF_8);
				}
				ex.sendResponseHeaders(200, reply.length);
				OutputStream out = ex.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
	}

	interface Handler {
		String answer(Map<String, String> params);
	}

	/** Query string and form body together. */
	static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> map = new LinkedHashMap<String, String>();
		decode(ex.getRequestURI().getRawQuery(), map);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (body.size() > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded") || type.startsWith("text"))) {
			decode(body.toString(StandardCharsets.UTF_8), map);
		}
		return map;
	}

	private static void decode(String query, Map<String, String> map) {
		if (query == null) {
			return;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (IllegalArgumentException e) {
				map.put(key, value);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** petuserservice?action=... */
	String userService(Map<String, String> p) {
		String action = String.valueOf(p.get("action"));
		if (action.equals("getusername")) {
			Store.User u = store.find(p.get("username"));
			return u == null ? "error:no such user" : u.username;
		}
		if (action.equals("register") || action.equals("authinfo")) {
			return register(Json.object(p.get("userdata")), action.equals("authinfo") ? p.get("uid") : null);
		}
		if (action.equals("authlogin")) {
			Store.User u = byUid(p.get("authaccount"));
			return u == null ? "{\"error\":\"not registered\"}" : account(u);
		}
		return "error:unknown action " + action;
	}

	private Store.User byUid(String uid) {
		synchronized (store) {
			for (Store.User u : store.users.values()) {
				if (uid != null && uid.length() > 0 && uid.equals(u.uid)) {
					return u;
				}
			}
		}
		return null;
	}

	private static String account(Store.User u) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("jid", u.username);
		m.put("passwd", u.rawPassword);
		return Json.write(m);
	}

	private String register(Map<String, Object> data, String uid) {
		if (data == null) {
			return "{\"error\":\"no user data\"}";
		}
		String phone = text(data.get("mobilephone"));
		if (uid == null || uid.isEmpty()) {
			uid = text(data.get("uid"));
		}
		synchronized (store) {
			Store.User known = byUid(uid);
			if (known != null) {
				return account(known);
			}
			if (phone.length() > 0 && store.find(phone) != null) {
				return "{\"error\":\"phone already registered\"}";
			}
			String password = text(data.get("password"));
			Store.User u = store.newUser(password.isEmpty() ? UUID.randomUUID().toString().substring(0, 8) : password);
			u.uid = uid;
			u.mobilephone = phone;
			u.nickname = text(data.get("nickname"));
			u.sexuality = text(data.get("sexuality")).isEmpty() ? "1" : text(data.get("sexuality"));
			u.birthday = text(data.get("birthday"));
			u.loginType = text(data.get("loginType")).isEmpty() ? "1" : text(data.get("loginType"));
			return account(u);
		}
	}

	static String text(Object o) {
		return o == null ? "" : o.toString();
	}
}
