/*
 * Part of the stand-in backend (see Backend.java): the one store that its HTTP and XMPP sides
 * share, kept in memory for the life of the process.
 */
package backend;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Store {

	/** An account: its numeric name is the XMPP local part and the HTTP user name. */
	static final class User {
		String username;
		String md5;
		/** Kept for accounts made through a third-party sign-in, which fetch it back (authlogin). */
		String rawPassword = "";
		String nickname = "";
		String mobilephone = "";
		String email = "";
		String uid = "";
		String loginType = "1";
		String sign = "";
		String sexuality = "1";
		String birthday = "";
		String icon = "";
		String updateicontime = "";
		String createtime = "";
		double latitude;
		double longitude;
	}

	/** A roster item of one user: subscription none, to, from or both, and a pending outgoing ask. */
	static final class Item {
		String jid;
		String name;
		String subscription = "none";
		boolean ask;
		List<String> groups = new ArrayList<String>();

		boolean to() {
			return subscription.equals("to") || subscription.equals("both");
		}

		boolean from() {
			return subscription.equals("from") || subscription.equals("both");
		}

		void set(boolean to, boolean from) {
			subscription = to ? (from ? "both" : "to") : (from ? "from" : "none");
		}
	}

	/** An album photo; name is its file under /uphoto/. */
	static final class Photo {
		String id;
		String owner;
		String name;
		String text;
	}

	/** A pet; photo is its file under /uphoto/, fid its family in the species tree. */
	static final class Pet {
		String id;
		String owner;
		String petname;
		String petsex;
		String petbirthday;
		String photo = "";
		String fid;
	}

	/** A forum topic; its first post is posts.get(0). */
	static final class Topic {
		int tid;
		String forum;
		String lable;
		String subject;
		String userid;
		long time;
		int views;
		boolean top;
		boolean featured;
		final List<Post> posts = new ArrayList<Post>();
	}

	/** A post of a topic; status 3 means deleted. */
	static final class Post {
		int pid;
		String userid;
		String text;
		String preply = "";
		String pretext = "";
		List<String> attach = new ArrayList<String>();
		long time;
		int status = 1;
	}

	/** A chat file waiting for its receiver under /petsource/temp_view/. */
	static final class ChatFile {
		String name;
		String from;
		String to;
		String desc;
		long senttime;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Photo> photos = new ArrayList<Photo>();
	final List<Pet> pets = new ArrayList<Pet>();
	final List<Topic> topics = new ArrayList<Topic>();
	final List<ChatFile> chatFiles = new ArrayList<ChatFile>();
	/** Read-only data from seed.json: species tree, forums, shops, deals, reviews, offers. */
	Map<String, Object> seed = new LinkedHashMap<String, Object>();
	private int nextId = 1;
	/** owner -> contact bare JID -> item */
	final Map<String, Map<String, Item>> rosters = new LinkedHashMap<String, Map<String, Item>>();
	/** owner -> requester bare JID -> the subscribe presence as it came */
	final Map<String, Map<String, Xml>> pendingIn = new LinkedHashMap<String, Map<String, Xml>>();
	/** owner -> messages kept while offline */
	final Map<String, List<Xml>> offline = new LinkedHashMap<String, List<Xml>>();
	final Map<String, Xml> vcards = new LinkedHashMap<String, Xml>();

	private int nextUser = 10001;

	static String md5(String text) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A password as sent: a 32-hex value is taken as its MD5 already. */
	static String toMd5(String password) {
		return password.matches("[0-9a-fA-F]{32}") ? password.toLowerCase() : md5(password);
	}

	synchronized int nextId() {
		return nextId++;
	}

	synchronized User newUser(String password) {
		User u = new User();
		u.username = String.valueOf(nextUser++);
		u.md5 = toMd5(password);
		u.rawPassword = password;
		u.createtime = String.valueOf(System.currentTimeMillis());
		users.put(u.username, u);
		return u;
	}

	synchronized User user(String username) {
		return username == null ? null : users.get(username.toLowerCase());
	}

	/** The account by its name or by its phone number. */
	synchronized User find(String nameOrPhone) {
		User u = user(nameOrPhone);
		if (u == null) {
			for (User x : users.values()) {
				if (x.mobilephone.length() > 0 && x.mobilephone.equals(nameOrPhone)) {
					return x;
				}
			}
		}
		return u;
	}

	/** True when the password, plain or as its MD5, is the user's. */
	synchronized boolean check(String username, String password) {
		User u = user(username);
		return u != null && password != null && (u.md5.equals(md5(password)) || u.md5.equalsIgnoreCase(password));
	}

	synchronized Map<String, Item> roster(String owner) {
		return rosters.computeIfAbsent(owner, k -> new LinkedHashMap<String, Item>());
	}

	synchronized Item item(String owner, String contact, boolean create) {
		Item i = roster(owner).get(contact);
		if (i == null && create) {
			i = new Item();
			i.jid = contact;
			roster(owner).put(contact, i);
		}
		return i;
	}

	synchronized Map<String, Xml> pending(String owner) {
		return pendingIn.computeIfAbsent(owner, k -> new LinkedHashMap<String, Xml>());
	}

	synchronized List<Xml> offline(String owner) {
		return offline.computeIfAbsent(owner, k -> new ArrayList<Xml>());
	}
}
