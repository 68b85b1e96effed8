/*
 * Stand-in for the app's backend, which can't be had: an Openfire-style XMPP server with the
 * app's "petlove" plug-in, its forum, chat-file and static file services, its petstore offers and
 * the outside web APIs the app calls (Dianping search, the time check). One process with one
 * in-memory store, seeded from seed.json; start it with the README's command. Settings (system
 * properties): backend.domain, the XMPP domain (pet.example); backend.files, where uploads are
 * kept (a new temporary folder); the ports backend.xmpp (5222), backend.users (9090),
 * backend.forum (8081), backend.chat (8080), backend.static (81) and backend.web (80).
 */
package backend;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Backend {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		Store store = new Store();
		try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
			store.seed = Json.object(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		for (Object o : (List<Object>) store.seed.get("users")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Store.User u = new Store.User();
			u.username = HttpService.text(m.get("username"));
			u.md5 = Store.md5(HttpService.text(m.get("password")));
			u.nickname = HttpService.text(m.get("nickname"));
			u.sign = HttpService.text(m.get("sign"));
			u.sexuality = HttpService.text(m.get("sexuality"));
			u.latitude = HttpService.number(m.get("latitude"));
			u.longitude = HttpService.number(m.get("longitude"));
			u.createtime = String.valueOf(System.currentTimeMillis());
			store.users.put(u.username, u);
		}
		for (Object o : (List<Object>) store.seed.get("topics")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Store.Topic t = new Store.Topic();
			Store.Post p = new Store.Post();
			t.tid = store.nextId();
			p.pid = store.nextId();
			t.forum = HttpService.text(m.get("forum"));
			t.lable = HttpService.text(m.get("lable"));
			t.subject = HttpService.text(m.get("subject"));
			t.userid = p.userid = HttpService.text(m.get("userid"));
			t.top = Boolean.TRUE.equals(m.get("top"));
			t.featured = Boolean.TRUE.equals(m.get("featured"));
			t.time = p.time = System.currentTimeMillis();
			p.text = HttpService.text(m.get("text"));
			t.posts.add(p);
			store.topics.add(t);
		}
		new XmppServer(store, System.getProperty("backend.domain", "pet.example"))
				.start(Integer.getInteger("backend.xmpp", 5222));
		String files = System.getProperty("backend.files");
		File root = files != null ? new File(files) : Files.createTempDirectory("backend").toFile();
		Map<String, Integer> ports = new LinkedHashMap<String, Integer>();
		ports.put("users", Integer.getInteger("backend.users", 9090));
		ports.put("forum", Integer.getInteger("backend.forum", 8081));
		ports.put("chat", Integer.getInteger("backend.chat", 8080));
		ports.put("files", Integer.getInteger("backend.static", 81));
		ports.put("web", Integer.getInteger("backend.web", 80));
		new HttpService(store, root).start(ports);
		System.out.println("backend ready");
		Thread.currentThread().join();
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}
}
