/*
 * Part of the stand-in backend (see Backend.java): the HTTP side of the app's server, answering
 * from the shared store. 9090: the "petlove" user service and album upload; 8081: the forum and
 * statistics; 8080: chat files; 81: static files (avatars, album, forum and chat files, each also
 * as "<name>_thumb"); 80: the petstore offers, the Dianping searches and the time check.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class HttpService {

	/** One request: query and form fields together, and the uploaded files in order. */
	static final class Request {
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final List<byte[]> files = new ArrayList<byte[]>();
		final List<String> fileNames = new ArrayList<String>();
		String path;

		String get(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}
	}

	interface Handler {
		/** The answer's text, or null for 404. */
		Object answer(Request r) throws IOException;
	}

	private final Store store;
	private final File root;
	private final Map<Integer, HttpServer> servers = new LinkedHashMap<Integer, HttpServer>();

	HttpService(Store store, File root) {
		this.store = store;
		this.root = root;
	}

	void start(Map<String, Integer> ports) throws IOException {
		route(ports.get("users"), "/plugins/petlove/petuserservice", r -> userService(r));
		route(ports.get("users"), "/plugins/petlove/fileupload", r -> albumUpload(r));
		route(ports.get("forum"), "/petbbs/postservice", r -> forum(r));
		route(ports.get("forum"), "/", r -> "ok");
		route(ports.get("chat"), "/xupload/", r -> chatFiles(r));
		route(ports.get("files"), "/", r -> staticFile(r.path));
		route(ports.get("web"), "/petstore/", r -> offers(r));
		route(ports.get("web"), "/v1/", r -> dianping(r));
		route(ports.get("web"), "/", r -> "ok");
		for (HttpServer s : servers.values()) {
			s.start();
		}
	}

	private void route(int port, String path, final Handler handler) throws IOException {
		HttpServer server = servers.get(port);
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(port), 0);
			servers.put(port, server);
		}
		server.createContext(path, ex -> {
			Object reply;
			try {
				reply = handler.answer(read(ex));
			} catch (RuntimeException e) {
				e.printStackTrace();
				reply = "error:" + e;
			}
			byte[] bytes = reply instanceof byte[] ? (byte[]) reply
					: reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		});
	}

	// ---------------------------------------------------------------- requests

	private static Request read(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.path = ex.getRequestURI().getPath();
		decode(ex.getRequestURI().getRawQuery(), r.params);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(body);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			multipart(body.toByteArray(), type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim(), r);
		} else if (body.size() > 0) {
			decode(body.toString(StandardCharsets.UTF_8), r.params);
		}
		return r;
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
				value = URLDecoder.decode(value, "UTF-8");
			} catch (IllegalArgumentException e) {
				// kept as it came (not URL-encoded)
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			if (!map.containsKey(key)) {
				map.put(key, value);
			}
		}
	}

	/** Splits a multipart/form-data body: text parts into params (the query wins), files in order. */
	private static void multipart(byte[] body, String boundary, Request r) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delimiter, headersEnd);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			String name = attribute(headers, "name");
			String filename = attribute(headers, "filename");
			if (filename != null) {
				r.files.add(content);
				r.fileNames.add(filename);
			} else if (name != null && !r.params.containsKey(name)) {
				r.params.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attribute(String headers, String key) {
		int i = headers.indexOf(" " + key + "=\"");
		if (i < 0) {
			i = headers.indexOf(";" + key + "=\"");
		}
		if (i < 0) {
			return null;
		}
		int start = i + key.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- files

	/** Keeps an upload in a folder of the file store under a new name with the given extension. */
	private String keep(String folder, byte[] data, String originalName, String fallbackExt) throws IOException {
		String ext = originalName != null && originalName.lastIndexOf('.') > 0
				? originalName.substring(originalName.lastIndexOf('.') + 1).toLowerCase() : fallbackExt;
		if (!ext.matches("[a-z0-9]{1,5}")) {
			ext = fallbackExt;
		}
		String name = System.currentTimeMillis() + "_" + store.nextId() + "." + ext;
		File dir = new File(root, folder);
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), data);
		return name;
	}

	/** GET of a kept file; "<name>_thumb" gives the same bytes. */
	private byte[] staticFile(String path) throws IOException {
		String[] folders = {"/petsource/avatar/", "/uphoto/", "/upload/", "/petsource/temp_view/"};
		for (String folder : folders) {
			if (path.startsWith(folder)) {
				String name = path.substring(folder.length());
				if (name.endsWith("_thumb")) {
					name = name.substring(0, name.length() - 6);
				}
				File f = new File(new File(root, folder), name);
				if (!name.contains("/") && !name.contains("..") && f.isFile()) {
					return Files.readAllBytes(f.toPath());
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- user service

	private Store.User signedIn(Request r) {
		return store.check(r.get("username"), r.get("passwd")) || store.check(r.get("username"), r.get("password"))
				? store.user(r.get("username")) : null;
	}

	private Object userService(Request r) throws IOException {
		String action = r.get("action");
		if (action.equals("getusername")) {
			Store.User u = store.find(r.get("username"));
			return u == null ? "error:no such user" : u.username;
		}
		if (action.equals("register") || action.equals("authinfo")) {
			return register(Json.object(r.get("userdata")), action.equals("authinfo") ? r.get("uid") : null);
		}
		if (action.equals("authlogin")) {
			Store.User u = byUid(r.get("authaccount"));
			return u == null ? "{\"error\":\"not registered\"}" : account(u);
		}
		if (action.equals("verifyeauth") || action.equals("verifyemailm")) {
			Map<String, Object> data = Json.object(r.get("userdata"));
			String phone = data == null ? "" : text(data.get("mobilephone"));
			String email = data == null ? "" : text(data.get("email"));
			synchronized (store) {
				for (Store.User u : store.users.values()) {
					if ((phone.length() > 0 && phone.equals(u.mobilephone)) || (email.length() > 0 && email.equals(u.email))) {
						return "error:already bound";
					}
				}
			}
			return "true";
		}
		if (action.equals("setsafetyinfo")) {
			Store.User u = store.find(r.get("mobilephone"));
			if (u == null || r.get("mobilephone").isEmpty()) {
				return "error:no account with this phone";
			}
			u.md5 = Store.toMd5(r.get("newpasswd"));
			return "true";
		}
		if (action.equals("getuser") || action.equals("getuserbyjid")) {
			String who = action.equals("getuser") ? r.get("username") : XmppServer.bareOf(r.get("jid")).replaceAll("@.*", "");
			return Json.write(userInfo(who));
		}
		if (action.equals("rancelist")) {
			return Json.write(store.seed.get("races"));
		}
		if (action.equals("photolist")) {
			String owner = r.params.containsKey("fuser") ? r.get("fuser") : r.get("username");
			List<Object> list = new ArrayList<Object>();
			synchronized (store) {
				for (Store.Photo p : store.photos) {
					if (p.owner.equals(owner)) {
						list.add(map("id", p.id, "photourl", p.name, "phototext", p.text));
					}
				}
			}
			return Json.write(list);
		}
		if (action.equals("petinfolist") || action.equals("petlistbyjid")) {
			return Json.write(pets(action.equals("petinfolist") ? r.get("username") : r.get("jid")));
		}
		if (action.equals("nearbyuser")) {
			return Json.write(nearby(r));
		}
		Store.User me = signedIn(r);
		if (me == null) {
			return "error:wrong user name or password";
		}
		synchronized (store) {
			return write(action, me, r);
		}
	}

	/** The actions that change the signed-in user's data. */
	private Object write(String action, Store.User me, Request r) throws IOException {
		if (action.equals("modifyuserinfo")) {
			if (r.params.containsKey("icon")) {
				if (r.files.isEmpty()) {
					return "error:no picture";
				}
				me.icon = keep("/petsource/avatar/", r.files.get(0), r.fileNames.get(0), "jpg");
			}
			for (String field : new String[] {"nickname", "sign"}) {
				if (r.params.containsKey(field)) {
					if (field.equals("nickname")) {
						me.nickname = r.get(field);
					} else {
						me.sign = r.get(field);
					}
				}
			}
			if (r.params.containsKey("ubirthday")) {
				me.birthday = r.get("ubirthday");
			}
			me.updateicontime = r.params.containsKey("icontime") ? r.get("icontime") : String.valueOf(System.currentTimeMillis());
			return "true";
		}
		if (action.equals("modifyuser")) {
			if (r.params.containsKey("newpasswd")) {
				me.md5 = Store.toMd5(r.get("newpasswd"));
			} else if (r.params.containsKey("mobilephone")) {
				Store.User other = store.find(r.get("mobilephone"));
				if (other != null && other != me) {
					return "error:phone already bound";
				}
				me.mobilephone = r.get("mobilephone");
			} else if (r.params.containsKey("email")) {
				me.email = r.get("email");
			} else {
				return "error:nothing to change";
			}
			return "true";
		}
		if (action.equals("userlocation")) {
			me.latitude = Double.parseDouble(r.get("latitude"));
			me.longitude = Double.parseDouble(r.get("longitude"));
			return "true";
		}
		if (action.equals("deluserphoto")) {
			for (Store.Photo p : store.photos) {
				if (p.id.equals(r.get("photoId")) && p.owner.equals(me.username)) {
					store.photos.remove(p);
					return "true";
				}
			}
			return "false";
		}
		if (action.equals("petregister") || action.equals("setpetinfo")) {
			Store.Pet pet = null;
			if (action.equals("setpetinfo")) {
				for (Store.Pet p : store.pets) {
					if (p.id.equals(r.get("pid")) && p.owner.equals(me.username)) {
						pet = p;
					}
				}
				if (pet == null) {
					return "error:no such pet";
				}
			} else {
				if (r.get("petname").isEmpty()) {
					return "error:no pet name";
				}
				pet = new Store.Pet();
				pet.id = String.valueOf(store.nextId());
				pet.owner = me.username;
				store.pets.add(pet);
			}
			pet.petname = r.get("petname");
			pet.petsex = r.get("petsex");
			pet.petbirthday = r.get("petbirthday");
			pet.fid = r.get("petsortid");
			if (!r.files.isEmpty()) {
				pet.photo = keep("/uphoto/", r.files.get(0), r.fileNames.get(0), "jpg");
			}
			return "true";
		}
		if (action.equals("deluserpet")) {
			for (Store.Pet p : store.pets) {
				if (p.id.equals(r.get("pid")) && p.owner.equals(me.username)) {
					store.pets.remove(p);
					return "true";
				}
			}
			return "";
		}
		return "error:unknown action " + action;
	}

	private Object albumUpload(Request r) throws IOException {
		Store.User me = signedIn(r);
		if (me == null || r.files.isEmpty()) {
			return "error:wrong user name or password";
		}
		synchronized (store) {
			Store.Photo p = new Store.Photo();
			p.id = String.valueOf(store.nextId());
			p.owner = me.username;
			p.text = r.get("phototext");
			p.name = keep("/uphoto/", r.files.get(0), r.fileNames.get(0), "jpg");
			store.photos.add(p);
		}
		return "true";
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
		return Json.write(map("jid", u.username, "passwd", u.rawPassword));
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
			u.latitude = number(data.get("latitude"));
			u.longitude = number(data.get("longitude"));
			return account(u);
		}
	}

	/** A profile: the user's own data, its topic count and latest subject; a bare one when unknown. */
	private Map<String, Object> userInfo(String username) {
		synchronized (store) {
			Store.User u = store.user(username);
			if (u == null) {
				return map("userId", "", "username", username, "nickname", username, "sign", "", "sexuality", "1",
						"birthday", "", "mobilephone", "", "email", "", "userposts", "0", "updateicontime", "0", "icon", "");
			}
			int posts = 0;
			String subject = null;
			for (Store.Topic t : store.topics) {
				if (t.userid.equals(u.username)) {
					posts++;
					subject = t.subject;
				}
			}
			Map<String, Object> m = map("userId", u.username, "username", u.username, "nickname", u.nickname, "sign", u.sign,
					"sexuality", u.sexuality, "birthday", u.birthday, "mobilephone", u.mobilephone, "email", u.email,
					"userposts", String.valueOf(posts), "updateicontime", u.updateicontime.isEmpty() ? u.createtime : u.updateicontime,
					"icon", u.icon);
			if (subject != null) {
				m.put("subject", subject);
			}
			return m;
		}
	}

	private List<Object> pets(String owner) {
		List<Object> list = new ArrayList<Object>();
		synchronized (store) {
			for (Store.Pet p : store.pets) {
				if (p.owner.equals(owner)) {
					String[] kind = kind(p.fid);
					list.add(map("id", p.id, "petname", p.petname, "petsex", p.petsex, "petbirthday", p.petbirthday,
							"pethphoto", p.photo, "racename", kind[1], "familyname", kind[3], "tid", kind[0], "fid", p.fid));
				}
			}
		}
		return list;
	}

	/** Race id, race name, family id and family name of a family id in the species tree. */
	@SuppressWarnings("unchecked")
	private String[] kind(String fid) {
		for (Object race : (List<Object>) store.seed.get("races")) {
			Map<String, Object> r = (Map<String, Object>) race;
			for (Object family : (List<Object>) r.get("family")) {
				Map<String, Object> f = (Map<String, Object>) family;
				if (f.get("id").equals(fid)) {
					return new String[] {text(r.get("id")), text(r.get("sname")), fid, text(f.get("sname"))};
				}
			}
		}
		return new String[] {"", "", fid, ""};
	}

	/** Users who gave a location, nearest first, 20 a page; search: 0 female, 1 male, recommend, or a family id. */
	private List<Object> nearby(Request r) {
		final double lat = number(r.get("latitude"));
		final double lng = number(r.get("longitude"));
		String search = r.get("search");
		List<Store.User> found = new ArrayList<Store.User>();
		synchronized (store) {
			for (Store.User u : store.users.values()) {
				if (u.username.equals(r.get("username")) || (u.latitude == 0 && u.longitude == 0)) {
					continue;
				}
				boolean match = search.isEmpty() || search.equals("recommend") || search.equals("all")
						|| ((search.equals("0") || search.equals("1")) && search.equals(u.sexuality));
				for (Store.Pet p : store.pets) {
					match |= p.owner.equals(u.username) && search.equals(p.fid);
				}
				if (match) {
					found.add(u);
				}
			}
			Collections.sort(found, Comparator.comparingDouble(u -> distance(lat, lng, u.latitude, u.longitude)));
			int start = search.equals("recommend") ? 0 : (int) number(r.get("start")) * 20;
			List<Object> list = new ArrayList<Object>();
			for (Store.User u : found.subList(Math.min(start, found.size()), Math.min(start + 20, found.size()))) {
				List<Object> petNames = new ArrayList<Object>();
				for (Store.Pet p : store.pets) {
					if (p.owner.equals(u.username)) {
						petNames.add(p.petname);
					}
				}
				list.add(map("username", u.username, "nickname", u.nickname, "icon", u.icon, "sexuality", u.sexuality,
						"petinfo", petNames, "distance", String.format("%.1fkm", distance(lat, lng, u.latitude, u.longitude) / 1000)));
			}
			return list;
		}
	}

	/** Metres between two points on the earth. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---------------------------------------------------------------- forum

	private Object forum(Request r) throws IOException {
		String action = r.get("action");
		synchronized (store) {
			if (action.equals("forumshow")) {
				return Json.write(store.seed.get("forums"));
			}
			if (action.equals("postlist") || action.equals("forumlist")) {
				return Json.write(topicList(r, action.equals("forumlist")));
			}
			if (action.equals("topiclist")) {
				Store.Topic t = topic(r.get("topic_id"));
				if (t == null) {
					return Json.write(map("tcount", 0, "tdetail", new ArrayList<Object>()));
				}
				int start = (int) number(r.get("start"));
				int count = r.params.containsKey("count") ? (int) number(r.get("count")) : 10;
				if (start == 0) {
					t.views++;
				}
				List<Object> page = new ArrayList<Object>();
				for (int i = start * count; i < Math.min(t.posts.size(), start * count + count); i++) {
					page.add(post(t, t.posts.get(i)));
				}
				return Json.write(map("tcount", t.posts.size(), "tdetail", page));
			}
			if (action.equals("userpost") || action.equals("usereplylist")) {
				String who = r.get("userid");
				List<Object> all = new ArrayList<Object>();
				for (int i = store.topics.size() - 1; i >= 0; i--) {
					Store.Topic t = store.topics.get(i);
					boolean mine = t.userid.equals(who);
					boolean replied = false;
					for (Store.Post p : t.posts.subList(1, t.posts.size())) {
						replied |= p.userid.equals(who) && p.status != 3;
					}
					if (action.equals("userpost") ? mine : replied) {
						all.add(item(t, "0"));
					}
				}
				int start = (int) number(r.get("start")) * 10;
				List<Object> page = all.subList(Math.min(start, all.size()), Math.min(start + 10, all.size()));
				return Json.write(map("tcount", all.size(), action.equals("userpost") ? "utopic" : "replylist", page));
			}
			if (action.equals("savePost")) {
				return savePost(r);
			}
			if (action.equals("removetopic")) {
				Store.User me = signedIn(r);
				Store.Topic t = topic(r.get("tid"));
				if (me == null || t == null) {
					return "error:wrong user name or password";
				}
				for (Store.Post p : t.posts) {
					if (String.valueOf(p.pid).equals(r.get("pid")) && p != t.posts.get(0)
							&& (p.userid.equals(me.username) || t.userid.equals(me.username))) {
						p.status = 3;
						return "ok";
					}
				}
				return "error:not allowed";
			}
		}
		return "error:unknown action " + action;
	}

	private Store.Topic topic(String tid) {
		for (Store.Topic t : store.topics) {
			if (String.valueOf(t.tid).equals(tid)) {
				return t;
			}
		}
		return null;
	}

	private Map<String, Object> topicList(Request r, boolean oneForum) {
		boolean featured = r.get("ptype").equals("2");
		String search = r.get("search").toLowerCase();
		String lable = r.get("lable");
		int start = (int) number(r.get("start"));
		int count = r.params.containsKey("count") ? (int) number(r.get("count")) : 10;
		List<Object> top = new ArrayList<Object>();
		List<Object> all = new ArrayList<Object>();
		for (int i = store.topics.size() - 1; i >= 0; i--) {
			Store.Topic t = store.topics.get(i);
			if ((oneForum && !t.forum.equals(r.get("form_id"))) || (featured && !t.featured)
					|| (!search.isEmpty() && !(t.subject + " " + t.posts.get(0).text).toLowerCase().contains(search))
					|| (!lable.isEmpty() && !lable.equals("0") && !lable.equals(t.lable))) {
				continue;
			}
			if (t.top) {
				top.add(item(t, null));
			} else {
				all.add(item(t, "0"));
			}
		}
		List<Object> page = all.subList(Math.min(start * count, all.size()), Math.min(start * count + count, all.size()));
		return map("toposts", start == 0 ? top : new ArrayList<Object>(), "norposts", page);
	}

	/** A topic as the lists show it; top is left out for pinned ones. */
	private Map<String, Object> item(Store.Topic t, String top) {
		Store.Post first = t.posts.get(0);
		Store.User u = store.user(t.userid);
		int replies = 0;
		for (Store.Post p : t.posts) {
			replies += p != first && p.status != 3 ? 1 : 0;
		}
		Map<String, Object> m = map("tid", String.valueOf(t.tid), "userid", t.userid, "username", t.userid,
				"nickname", u == null ? t.userid : u.nickname, "avatar", u == null ? "" : u.icon, "subject", t.subject,
				"text", first.text, "time", String.valueOf(t.time), "replies", String.valueOf(replies),
				"views", String.valueOf(t.views), "attach", first.attach.size(), "postattach", first.attach, "lable", t.lable);
		if (top != null) {
			m.put("top", top);
		}
		return m;
	}

	private Map<String, Object> post(Store.Topic t, Store.Post p) {
		Store.User u = store.user(p.userid);
		return map("tid", t.tid, "pid", p.pid, "userid", p.userid, "username", p.userid,
				"nickname", u == null ? p.userid : u.nickname, "avatar", u == null ? "" : u.icon,
				"gender", u == null ? "1" : u.sexuality, "ptime", String.valueOf(p.time),
				"postext", p.status == 3 ? "此评论已删除" : p.text, "preply", p.preply, "pretext", p.pretext,
				"attach", !p.attach.isEmpty(), "postattach", p.attach, "status", p.status);
	}

	private String savePost(Request r) throws IOException {
		if (store.user(r.get("userid")) == null) {
			return "error:unknown user";
		}
		String text = r.params.containsKey("content") ? r.get("content") : r.get("message");
		Store.Post p = new Store.Post();
		p.pid = store.nextId();
		p.userid = r.get("userid");
		p.text = text;
		p.time = System.currentTimeMillis();
		for (int i = 0; i < r.files.size(); i++) {
			p.attach.add(keep("/upload/", r.files.get(i), r.fileNames.get(i), "jpg"));
		}
		if (r.params.containsKey("topic_id")) {
			Store.Topic t = topic(r.get("topic_id"));
			if (t == null) {
				return "error:no such topic";
			}
			p.preply = r.get("postreply");
			p.pretext = r.get("postretext");
			t.posts.add(p);
			return "ok";
		}
		if (r.get("subject").trim().isEmpty()) {
			return "error:no subject";
		}
		Store.Topic t = new Store.Topic();
		t.tid = store.nextId();
		t.forum = r.get("form_id").isEmpty() ? "1" : r.get("form_id");
		t.lable = r.get("lable");
		t.subject = r.get("subject");
		t.userid = p.userid;
		t.time = p.time;
		t.posts.add(p);
		store.topics.add(t);
		return "ok";
	}

	// ---------------------------------------------------------------- chat files

	private Object chatFiles(Request r) throws IOException {
		String name = r.path.substring(r.path.lastIndexOf('/') + 1);
		synchronized (store) {
			if (name.equals("addfile.json")) {
				if (signedIn(r) == null || r.files.isEmpty()) {
					return Json.write(map("result", "fail", "code", 1));
				}
				Store.ChatFile f = new Store.ChatFile();
				f.name = keep("/petsource/temp_view/", r.files.get(0), r.fileNames.get(0), "dat");
				f.from = r.get("from");
				f.to = XmppServer.bareOf(r.get("to"));
				f.desc = r.get("desc");
				f.senttime = System.currentTimeMillis();
				store.chatFiles.add(f);
				return Json.write(map("result", "success", "code", 0, "sendSucc", true, "filename", f.name));
			}
			String to = XmppServer.bareOf(r.get("touser")).replaceAll("@.*", "");
			if (name.equals("getfile.json")) {
				List<Object> data = new ArrayList<Object>();
				for (Store.ChatFile f : store.chatFiles) {
					if (f.to.replaceAll("@.*", "").equals(to)) {
						data.add(map("from", f.from, "filename", f.name, "desc", f.desc, "senttime", String.valueOf(f.senttime)));
					}
				}
				return Json.write(map("data", data));
			}
			if (name.equals("remove.json")) {
				for (Store.ChatFile f : store.chatFiles) {
					if (f.name.equals(r.get("path")) && f.to.replaceAll("@.*", "").equals(to)) {
						store.chatFiles.remove(f);
						new File(new File(root, "/petsource/temp_view/"), f.name).delete();
						return Json.write(map("result", "success"));
					}
				}
				return Json.write(map("result", "fail"));
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- offers and Dianping

	@SuppressWarnings("unchecked")
	private Object offers(Request r) {
		List<Object> all = (List<Object>) store.seed.get("offers");
		int page = (int) number(r.get("p"));
		List<Object> content = all.subList(Math.min(page * 20, all.size()), Math.min(page * 20 + 20, all.size()));
		return Json.write(map("count", String.valueOf(content.size()), "content", content));
	}

	@SuppressWarnings("unchecked")
	private Object dianping(Request r) {
		if (r.path.endsWith("/review/get_recent_reviews")) {
			List<Object> reviews = (List<Object>) ((Map<String, Object>) store.seed.get("reviews")).get(r.get("business_id"));
			List<Object> list = new ArrayList<Object>();
			for (Object o : reviews == null ? new ArrayList<Object>() : reviews) {
				Map<String, Object> m = new LinkedHashMap<String, Object>((Map<String, Object>) o);
				m.put("review_url", "http://www.dianping.example/review/" + m.get("review_id"));
				list.add(m);
			}
			return Json.write(map("status", "OK", "count", list.size(), "reviews", list, "additional_info",
					map("more_reviews_url", "http://www.dianping.example/shop/" + r.get("business_id") + "/review_more")));
		}
		if (r.get("latitude").isEmpty() || r.get("longitude").isEmpty()) {
			return Json.write(map("status", "ERROR", "error", map("errorCode", 10001, "errorMessage", "missing location")));
		}
		double lat = number(r.get("latitude"));
		double lng = number(r.get("longitude"));
		double radius = r.params.containsKey("radius") ? number(r.get("radius")) : 5000;
		String city = r.get("city");
		String category = r.get("category");
		// Shops and deals both come nearest first (the app asks for sort=7).
		Comparator<Object> nearestFirst = Comparator.comparingInt(m -> (Integer) ((Map<String, Object>) m).get("distance"));
		Map<Object, Map<String, Object>> shops = new LinkedHashMap<Object, Map<String, Object>>();
		for (Object o : (List<Object>) store.seed.get("shops")) {
			Map<String, Object> s = (Map<String, Object>) o;
			if (city.isEmpty() || city.equals(s.get("city"))) {
				shops.put(s.get("business_id"), s);
			}
		}
		if (r.path.endsWith("/business/find_businesses")) {
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> s : shops.values()) {
				double d = distance(lat, lng, number(s.get("latitude")), number(s.get("longitude")));
				String keyword = r.get("keyword");
				List<Object> categories = (List<Object>) s.get("categories");
				boolean named = keyword.isEmpty() || text(s.get("name")).contains(keyword);
				for (Object c : categories) {
					named |= text(c).contains(keyword);
				}
				if (d <= radius && named && (category.isEmpty() || categories.contains(category))) {
					Map<String, Object> m = new LinkedHashMap<String, Object>(s);
					String id = text(s.get("business_id"));
					m.put("distance", (int) d);
					m.put("photo_url", "http://www.dianping.example/photo/" + id + ".jpg");
					m.put("s_photo_url", "http://www.dianping.example/photo/" + id + "_s.jpg");
					m.put("rating_s_img_url", "http://www.dianping.example/img/rating_s.png");
					m.put("business_url", "http://www.dianping.example/shop/" + id);
					list.add(m);
				}
			}
			list.sort(nearestFirst);
			return Json.write(map("status", "OK", "count", list.size(), "businesses", list));
		}
		if (r.path.endsWith("/deal/find_deals")) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (List<Object>) store.seed.get("deals")) {
				Map<String, Object> deal = new LinkedHashMap<String, Object>((Map<String, Object>) o);
				Map<String, Object> s = shops.get(deal.get("business_id"));
				if (s == null || !(category.isEmpty() || ((List<Object>) deal.get("categories")).contains(category))) {
					continue;
				}
				double d = distance(lat, lng, number(s.get("latitude")), number(s.get("longitude")));
				if (d <= radius) {
					deal.put("distance", (int) d);
					deal.put("s_image_url", "http://www.dianping.example/deal/" + deal.get("deal_id") + "_s.jpg");
					deal.put("deal_h5_url", "http://www.dianping.example/deal/" + deal.get("deal_id"));
					list.add(deal);
				}
			}
			list.sort(nearestFirst);
			int limit = r.params.containsKey("limit") ? (int) number(r.get("limit")) : 40;
			int page = Math.max(1, (int) number(r.get("page")));
			List<Object> content = list.subList(Math.min((page - 1) * limit, list.size()), Math.min(page * limit, list.size()));
			return Json.write(map("status", "OK", "count", content.size(), "deals", content));
		}
		return null;
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((String) pairs[i], pairs[i + 1]);
		}
		return m;
	}

	static String text(Object o) {
		return o == null ? "" : o.toString();
	}

	static double number(Object o) {
		try {
			return Double.parseDouble(text(o));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
