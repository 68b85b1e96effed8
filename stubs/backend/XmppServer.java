/*
 * Part of the stand-in backend (see Backend.java): the XMPP side of the app's server, on 5222.
 * Plain TCP streams (no TLS), SASL PLAIN checked against the store's MD5 and SASL ANONYMOUS,
 * resource binding, rosters and subscriptions, presence, chat messages with offline storage and
 * XEP-0013 retrieval, vCards, ping, password change, the user search service on search.<domain>
 * and group chat on conference.<domain>.
 */
package backend;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Each accepted socket gets its own daemon thread, which parses the stream with StAX and hands
 * each top-level element to handle. Before sign-in only SASL auth is acted on. After SASL success
 * the client's new stream header arrives as a nested element and is answered with the bind
 * features. Until binding adds the session to the shared list, only IQs carrying bind or session
 * get through. Later stanzas are routed by their to address to the search service, the rooms,
 * other sessions or the store. The store's rosters, pending requests, offline queues and vCards
 * last as long as the process, while rooms live only in this object.
 */
final class XmppServer {

	static final String CLIENT = "jabber:client";
	static final String STREAMS = "http://etherx.jabber.org/streams";
	static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	static final String ROSTER = "jabber:iq:roster";
	static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
	static final String DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
	static final String OFFLINE = "http://jabber.org/protocol/offline";
	static final String DATA = "jabber:x:data";
	static final String MUC = "http://jabber.org/protocol/muc";
	static final String MUC_USER = MUC + "#user";
	static final String MUC_OWNER = MUC + "#owner";
	static final String MUC_ADMIN = MUC + "#admin";

	final String domain;
	final String search;
	final String conference;
	private final Store store;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
	private final AtomicInteger ids = new AtomicInteger();

	XmppServer(Store store, String domain) {
		this.store = store;
		this.domain = domain;
		this.search = "search." + domain;
		this.conference = "conference." + domain;
	}

	void start(int port) throws IOException {
		final ServerSocket server = new ServerSocket(port);
		Backend.daemon(new Runnable() {
			public void run() {
				while (true) {
					try {
						final Socket socket = server.accept();
						Backend.daemon(new Runnable() {
							public void run() {
								serve(new Session(socket));
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/** One client connection. */
	final class Session {
		final Socket socket;
		final Writer out;
		String user;
		String resource;
		boolean bound;
		boolean available;
		boolean anonymous;
		Xml presence;

		Session(Socket socket) {
			this.socket = socket;
			Writer w = null;
			try {
				w = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.out = w;
		}

		String bare() {
			return user + "@" + domain;
		}

		String full() {
			return bare() + "/" + resource;
		}

		synchronized void send(Object xml) {
			try {
				out.write(xml.toString());
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	private void serve(Session s) {
		try {
			XMLInputFactory f = XMLInputFactory.newInstance();
			f.setProperty(XMLInputFactory.IS_COALESCING, true);
			XMLStreamReader in = f.createXMLStreamReader(s.socket.getInputStream(), "UTF-8");
			while (in.hasNext()) {
				int ev = in.next();
				if (ev == XMLStreamConstants.START_ELEMENT) {
					if ("stream".equals(in.getLocalName()) && STREAMS.equals(in.getNamespaceURI())) {
						openStream(s);
					} else {
						handle(s, Xml.read(in));
					}
				} else if (ev == XMLStreamConstants.END_ELEMENT) {
					break;
				}
			}
		} catch (Exception e) {
			// the client went away
		} finally {
			ended(s);
		}
	}

	private void openStream(Session s) {
		StringBuilder b = new StringBuilder("<stream:stream xmlns='jabber:client' xmlns:stream='" + STREAMS
				+ "' id='" + Integer.toHexString(ids.incrementAndGet()) + "' from='" + domain + "' version='1.0'>");
		b.append("<stream:features>");
		if (s.user == null) {
			b.append("<mechanisms xmlns='" + SASL + "'><mechanism>PLAIN</mechanism><mechanism>ANONYMOUS</mechanism></mechanisms>");
		} else {
			b.append("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>");
		}
		b.append("</stream:features>");
		s.send(b);
	}

	private void ended(Session s) {
		if (sessions.remove(s) && s.available) {
			Xml gone = new Xml("presence", CLIENT).attr("type", "unavailable");
			broadcast(s, gone);
			leaveRooms(s);
		}
		s.close();
	}

	private void handle(Session s, Xml x) {
		if (x.name.equals("auth") && x.ns.equals(SASL)) {
			auth(s, x);
		} else if (s.bound || (s.user != null && x.name.equals("iq"))) {
			if (!s.bound && x.child("bind", null) == null && x.child("session", null) == null) {
				return;
			}
			if (x.name.equals("iq")) {
				iq(s, x);
			} else if (x.name.equals("presence")) {
				presence(s, x);
			} else if (x.name.equals("message")) {
				message(s, x);
			}
		}
	}

	// ---------------------------------------------------------------- sign-in

	private void auth(Session s, Xml x) {
		String mechanism = x.attr("mechanism");
		if ("ANONYMOUS".equals(mechanism)) {
			s.user = String.valueOf(900000000 + ids.incrementAndGet());
			s.anonymous = true;
		} else if ("PLAIN".equals(mechanism)) {
			String[] parts = new String(Base64.getDecoder().decode(x.text().trim()), StandardCharsets.UTF_8).split("\0", -1);
			// The authorization identity, the first of the three NUL-separated parts, is never
			// checked or used, whereas RFC 4616 lets a server act on it.
			if (parts.length == 3 && store.check(parts[1], parts[2])) {
				s.user = parts[1].toLowerCase();
			}
		}
		s.send(s.user != null ? "<success xmlns='" + SASL + "'/>"
				: "<failure xmlns='" + SASL + "'><not-authorized/></failure>");
	}

	private void bind(Session s, Xml iq) {
		String res = iq.child("bind", null).childText("resource");
		s.resource = res == null || res.trim().isEmpty() ? "r" + ids.incrementAndGet() : res.trim();
		for (Session old : sessions) {
			if (old.user.equals(s.user) && old.resource.equals(s.resource)) {
				old.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
				ended(old);
			}
		}
		s.bound = true;
		sessions.add(s);
		Xml r = result(iq);
		r.add(new Xml("bind", "urn:ietf:params:xml:ns:xmpp-bind")).leaf("jid", s.full());
		s.send(r);
	}

	// ---------------------------------------------------------------- routing helpers

	static String bareOf(String jid) {
		int slash = jid.indexOf('/');
		return slash < 0 ? jid : jid.substring(0, slash);
	}

	static String localOf(String jid) {
		String bare = bareOf(jid);
		int at = bare.indexOf('@');
		return at < 0 ? null : bare.substring(0, at);
	}

	static String domainOf(String jid) {
		String bare = bareOf(jid);
		return bare.substring(bare.indexOf('@') + 1);
	}

	private List<Session> online(String user, boolean availableOnly) {
		List<Session> list = new ArrayList<Session>();
		for (Session s : sessions) {
			if (s.user.equals(user) && (!availableOnly || s.available)) {
				list.add(s);
			}
		}
		return list;
	}

	private Session session(String fullJid) {
		for (Session s : sessions) {
			if (s.full().equals(fullJid)) {
				return s;
			}
		}
		return null;
	}

	private Xml result(Xml iq) {
		Xml r = new Xml("iq", CLIENT).attr("type", "result").attr("id", iq.attr("id"));
		r.attr("from", iq.attr("to"));
		return r;
	}

	private Xml error(Xml stanza, String type, String condition) {
		Xml e = stanza.copy();
		e.attr("type", "error").attr("to", stanza.attr("from")).attr("from", stanza.attr("to"));
		e.add(new Xml("error", CLIENT)).attr("type", type).add(new Xml(condition, STANZAS));
		return e;
	}

	private String stamp(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	// ---------------------------------------------------------------- IQ

	private void iq(Session s, Xml iq) {
		iq.attr("from", s.bound ? s.full() : null);
		String type = iq.attr("type");
		String to = iq.attr("to");
		if (to != null && !to.equals(domain) && !bareOf(to).equals(s.bare())) {
			String d = domainOf(to);
			if (d.equals(search)) {
				searchIq(s, iq);
			} else if (d.equals(conference)) {
				mucIq(s, iq);
			} else if (to.indexOf('/') > 0) {
				Session peer = session(to);
				if (peer != null) {
					peer.send(iq);
				} else if ("get".equals(type) || "set".equals(type)) {
					s.send(error(iq, "cancel", "service-unavailable"));
				}
			} else if ("get".equals(type) || "set".equals(type)) {
				onBehalf(s, iq, to);
			}
			return;
		}
		if (!"get".equals(type) && !"set".equals(type)) {
			return;
		}
		Xml q = null;
		for (Xml c : iq.children(null)) {
			if (!c.name.equals("error")) {
				q = c;
				break;
			}
		}
		String ns = q == null ? "" : q.ns;
		if (ns.equals("urn:ietf:params:xml:ns:xmpp-bind")) {
			bind(s, iq);
		} else if (ns.equals("urn:ietf:params:xml:ns:xmpp-session") || ns.equals("urn:xmpp:ping")) {
			s.send(result(iq));
		} else if (ns.equals(ROSTER)) {
			rosterIq(s, iq, q);
		} else if (ns.equals("vcard-temp")) {
			if ("set".equals(type)) {
				store.vcards.put(s.user, q.copy());
				s.send(result(iq));
			} else {
				vcardOf(s, iq, s.user);
			}
		} else if (ns.equals("jabber:iq:register")) {
			String password = q.childText("password");
			if ("set".equals(type) && password != null && !s.anonymous) {
				Store.User u = store.user(s.user);
				u.md5 = Store.toMd5(password);
				u.rawPassword = password;
				s.send(result(iq));
			} else {
				s.send(error(iq, "cancel", "not-allowed"));
			}
		} else if (ns.equals(OFFLINE)) {
			offlineIq(s, iq, q);
		} else if (ns.equals(DISCO_INFO)) {
			Xml r = result(iq);
			Xml query = r.add(new Xml("query", DISCO_INFO));
			query.add(new Xml("identity", DISCO_INFO)).attr("category", "server").attr("type", "im").attr("name", "petlove");
			for (String f : new String[] {"urn:xmpp:ping", "jabber:iq:register", OFFLINE, "msgoffline", DISCO_INFO, DISCO_ITEMS, "vcard-temp"}) {
				query.add(new Xml("feature", DISCO_INFO)).attr("var", f);
			}
			s.send(r);
		} else if (ns.equals(DISCO_ITEMS)) {
			Xml r = result(iq);
			Xml query = r.add(new Xml("query", DISCO_ITEMS));
			query.add(new Xml("item", DISCO_ITEMS)).attr("jid", conference).attr("name", "Rooms");
			query.add(new Xml("item", DISCO_ITEMS)).attr("jid", search).attr("name", "User search");
			s.send(r);
		} else {
			s.send(error(iq, "cancel", "service-unavailable"));
		}
	}

	/** IQs to another user's bare JID, which the server answers for that user. */
	private void onBehalf(Session s, Xml iq, String to) {
		Xml q = iq.children(null).isEmpty() ? null : iq.children(null).get(0);
		if (q != null && q.ns.equals("vcard-temp") && "get".equals(iq.attr("type"))) {
			vcardOf(s, iq, localOf(to));
		} else {
			s.send(error(iq, "cancel", "service-unavailable"));
		}
	}

	private void vcardOf(Session s, Xml iq, String user) {
		Xml r = result(iq);
		Xml card = store.vcards.get(user);
		r.add(card != null ? card.copy() : new Xml("vCard", "vcard-temp"));
		s.send(r);
	}

	private void offlineIq(Session s, Xml iq, Xml q) {
		List<Xml> kept = store.offline(s.user);
		// Only fetch and purge are handled, and a fetch leaves the stored messages in place;
		// XEP-0013 requests that name single items by node, to view or remove them, get an empty
		// result and change nothing.
		if (q.child("fetch", null) != null) {
			synchronized (store) {
				int node = 0;
				for (Xml m : kept) {
					Xml copy = m.copy();
					copy.attr("to", s.full());
					copy.add(new Xml("offline", OFFLINE)).add(new Xml("item", OFFLINE)).attr("node", String.valueOf(node++));
					s.send(copy);
				}
			}
		} else if (q.child("purge", null) != null) {
			synchronized (store) {
				kept.clear();
			}
		}
		s.send(result(iq));
	}

	// ---------------------------------------------------------------- roster and subscriptions

	private void rosterIq(Session s, Xml iq, Xml q) {
		if ("get".equals(iq.attr("type"))) {
			Xml r = result(iq);
			Xml query = r.add(new Xml("query", ROSTER));
			if (!s.anonymous) {
				synchronized (store) {
					for (Store.Item i : store.roster(s.user).values()) {
						query.add(itemXml(i));
					}
				}
			}
			s.send(r);
			return;
		}
		Xml item = q.child("item", null);
		if (item == null || s.anonymous) {
			s.send(error(iq, "modify", "bad-request"));
			return;
		}
		String contact = bareOf(item.attr("jid"));
		s.send(result(iq));
		if ("remove".equals(item.attr("subscription"))) {
			Store.Item old = store.item(s.user, contact, false);
			if (old != null) {
				boolean to = old.to();
				boolean from = old.from();
				if (to) {
					subscription(s, new Xml("presence", CLIENT).attr("type", "unsubscribe").attr("to", contact));
				}
				if (from) {
					subscription(s, new Xml("presence", CLIENT).attr("type", "unsubscribed").attr("to", contact));
				}
				synchronized (store) {
					store.roster(s.user).remove(contact);
					store.pending(s.user).remove(contact);
				}
				Store.Item removed = new Store.Item();
				removed.jid = contact;
				removed.subscription = "remove";
				push(s.user, removed);
			}
			return;
		}
		Store.Item i = store.item(s.user, contact, true);
		i.name = item.attr("name");
		i.groups.clear();
		for (Xml g : item.children("group")) {
			i.groups.add(g.text());
		}
		push(s.user, i);
	}

	private Xml itemXml(Store.Item i) {
		Xml x = new Xml("item", ROSTER).attr("jid", i.jid).attr("name", i.name).attr("subscription", i.subscription);
		if (i.ask) {
			x.attr("ask", "subscribe");
		}
		for (String g : i.groups) {
			x.leaf("group", g);
		}
		return x;
	}

	private void push(String user, Store.Item i) {
		for (Session s : online(user, false)) {
			Xml iq = new Xml("iq", CLIENT).attr("type", "set").attr("id", "push" + ids.incrementAndGet()).attr("to", s.full());
			iq.add(new Xml("query", ROSTER)).add(itemXml(i));
			s.send(iq);
		}
	}

	/** RFC 6121 subscription handling for a presence of type (un)subscribe(d) from s. */
	private void subscription(Session s, Xml p) {
		String type = p.attr("type");
		String contact = bareOf(p.attr("to"));
		String peer = localOf(contact);
		if (peer == null || !domainOf(contact).equals(domain) || store.user(peer) == null || s.anonymous) {
			return;
		}
		String me = s.bare();
		Xml out = p.copy();
		out.attr("from", me).attr("to", contact);
		boolean deliver = true;
		if (type.equals("subscribe")) {
			Store.Item mine = store.item(s.user, contact, true);
			boolean had = mine.to();
			if (!had) {
				mine.ask = true;
				push(s.user, mine);
			}
			Store.Item theirs = store.item(peer, me, false);
			if (theirs != null && theirs.from()) {
				// Approved already: the server answers for the contact, and tells the user only
				// of a change (RFC 6121 3.1.3, 3.1.6).
				if (!had) {
					Xml ok = new Xml("presence", CLIENT).attr("type", "subscribed").attr("from", contact).attr("to", me);
					subscribed(peer, me);
					for (Session own : online(s.user, false)) {
						own.send(ok);
					}
				}
				deliver = false;
			} else {
				synchronized (store) {
					store.pending(peer).put(me, out);
				}
			}
		} else if (type.equals("subscribed")) {
			boolean wasPending;
			synchronized (store) {
				wasPending = store.pending(s.user).remove(contact) != null;
			}
			Store.Item mine = store.item(s.user, contact, true);
			if (wasPending || !mine.from()) {
				mine.set(mine.to(), true);
				push(s.user, mine);
			}
			Store.Item theirs = store.item(peer, me, true);
			if (!theirs.ask && theirs.to()) {
				// Nothing changes for the contact, so it is told nothing (RFC 6121 3.1.5).
				return;
			}
			theirs.ask = false;
			theirs.set(true, theirs.from());
			push(peer, theirs);
			if (s.available) {
				for (Session other : online(peer, true)) {
					other.send(s.presence.copy().attr("from", s.full()).attr("to", contact));
				}
			}
		} else if (type.equals("unsubscribe")) {
			Store.Item mine = store.item(s.user, contact, false);
			if (mine != null) {
				mine.ask = false;
				mine.set(false, mine.from());
				push(s.user, mine);
			}
			Store.Item theirs = store.item(peer, me, false);
			if (theirs != null) {
				theirs.set(theirs.to(), false);
				push(peer, theirs);
			}
			synchronized (store) {
				store.pending(peer).remove(me);
			}
		} else if (type.equals("unsubscribed")) {
			synchronized (store) {
				store.pending(s.user).remove(contact);
			}
			Store.Item mine = store.item(s.user, contact, false);
			if (mine != null) {
				mine.set(mine.to(), false);
				push(s.user, mine);
			}
			Store.Item theirs = store.item(peer, me, false);
			if (theirs != null) {
				theirs.ask = false;
				theirs.set(false, theirs.from());
				push(peer, theirs);
			}
		}
		if (deliver) {
			for (Session other : online(peer, true)) {
				other.send(out);
			}
		}
	}

	/** The server's own approval: the contact already lets me see it. */
	private void subscribed(String peer, String me) {
		Store.Item mine = store.item(localOf(me), peer + "@" + domain, true);
		mine.ask = false;
		mine.set(true, mine.from());
		push(localOf(me), mine);
	}

	// ---------------------------------------------------------------- presence

	private void presence(Session s, Xml p) {
		String type = p.attr("type");
		String to = p.attr("to");
		p.attr("from", s.full());
		if (to != null && domainOf(to).equals(conference)) {
			mucPresence(s, p);
			return;
		}
		if (type != null && type.matches("(un)?subscribed?")) {
			subscription(s, p);
			return;
		}
		if (to != null) {
			// A directed probe is dropped, while RFC 6121 has the server answer it with the
			// contact's current presence; here contacts' presences reach a client only after its
			// initial presence.
			if ("probe".equals(type)) {
				return;
			}
			String peer = localOf(to);
			if (peer != null) {
				for (Session other : to.indexOf('/') > 0 ? listOf(session(to)) : online(peer, true)) {
					other.send(p.copy().attr("to", other.full()));
				}
			}
			return;
		}
		boolean initial = !s.available && type == null;
		s.presence = p.copy();
		s.presence.attrs.remove("from");
		s.available = type == null;
		broadcast(s, p);
		if (!s.available) {
			leaveRooms(s);
		}
		// Offline messages are not pushed on initial presence and reach the client only through an
		// XEP-0013 fetch, whereas RFC 6121 expects a server to deliver them once the user becomes
		// available.
		if (initial && !s.anonymous) {
			for (Store.Item i : new ArrayList<Store.Item>(store.roster(s.user).values())) {
				if (i.to() && localOf(i.jid) != null) {
					for (Session other : online(localOf(i.jid), true)) {
						s.send(other.presence.copy().attr("from", other.full()).attr("to", s.full()));
					}
				}
			}
			List<Xml> waiting;
			synchronized (store) {
				waiting = new ArrayList<Xml>(store.pending(s.user).values());
			}
			for (Xml w : waiting) {
				s.send(w);
			}
			roomsOf(s);
		}
	}

	private static List<Session> listOf(Session s) {
		List<Session> l = new ArrayList<Session>();
		if (s != null) {
			l.add(s);
		}
		return l;
	}

	/** Sends s's presence to every contact that is subscribed to it. */
	private void broadcast(Session s, Xml p) {
		if (s.anonymous) {
			return;
		}
		for (Store.Item i : new ArrayList<Store.Item>(store.roster(s.user).values())) {
			if (i.from() && localOf(i.jid) != null) {
				for (Session other : online(localOf(i.jid), true)) {
					other.send(p.copy().attr("from", s.full()).attr("to", other.full()));
				}
			}
		}
	}

	// ---------------------------------------------------------------- messages

	private void message(Session s, Xml m) {
		String to = m.attr("to");
		if (to == null) {
			return;
		}
		m.attr("from", s.full());
		if (domainOf(to).equals(conference)) {
			mucMessage(s, m);
			return;
		}
		String peer = localOf(to);
		if (peer == null || !domainOf(to).equals(domain)) {
			// A message to another domain is dropped without an error reply, unlike RFC 6120,
			// which has the server bounce an error stanza such as remote-server-not-found.
			return;
		}
		Session exact = to.indexOf('/') > 0 ? session(to) : null;
		List<Session> targets = exact != null && exact.available ? listOf(exact) : online(peer, true);
		if (!targets.isEmpty()) {
			for (Session t : targets) {
				t.send(m);
			}
		} else if (store.user(peer) != null && !"groupchat".equals(m.attr("type")) && !"error".equals(m.attr("type"))) {
			Xml kept = m.copy();
			kept.add(new Xml("delay", "urn:xmpp:delay")).attr("from", domain).attr("stamp", stamp(new Date()));
			synchronized (store) {
				store.offline(peer).add(kept);
			}
		}
	}

	// ---------------------------------------------------------------- user search

	private void searchIq(Session s, Xml iq) {
		Xml r = result(iq);
		if (iq.child("query", "jabber:iq:search") == null) {
			if (iq.child("query", DISCO_INFO) != null) {
				Xml query = r.add(new Xml("query", DISCO_INFO));
				query.add(new Xml("identity", DISCO_INFO)).attr("category", "directory").attr("type", "user").attr("name", "User search");
				query.add(new Xml("feature", DISCO_INFO)).attr("var", "jabber:iq:search");
			} else {
				r = error(iq, "cancel", "service-unavailable");
			}
			s.send(r);
			return;
		}
		Xml query = r.add(new Xml("query", "jabber:iq:search"));
		Xml x = query.add(new Xml("x", DATA));
		if ("get".equals(iq.attr("type"))) {
			query.content.add(0, new Xml("instructions", "jabber:iq:search").text("Search by account, nickname or phone"));
			x.attr("type", "form");
			field(x, "FORM_TYPE", "hidden", "jabber:iq:search");
			field(x, "search", "text-single", null).attr("label", "Search");
			field(x, "Username", "boolean", "1").attr("label", "Username");
			field(x, "Name", "boolean", "1").attr("label", "Name");
			s.send(r);
			return;
		}
		Map<String, String> answers = answers(iq.child("query", null).child("x", DATA));
		String text = answers.get("search") == null ? "" : answers.get("search").trim().toLowerCase();
		boolean byName = isTrue(answers.get("Username")) || isTrue(answers.get("Name"));
		x.attr("type", "result");
		Xml reported = x.add(new Xml("reported", DATA));
		for (String col : new String[] {"jid", "Username", "sign"}) {
			reported.add(new Xml("field", DATA)).attr("var", col).attr("label", col).attr("type", "text-single");
		}
		// The Username and Name options are not told apart: either one set true searches account,
		// nickname and phone together, and with both false nothing is returned.
		if (byName && text.length() > 0) {
			synchronized (store) {
				for (Store.User u : store.users.values()) {
					if (u.username.contains(text) || u.nickname.toLowerCase().contains(text) || u.mobilephone.contains(text)) {
						Xml item = x.add(new Xml("item", DATA));
						field(item, "jid", null, u.username + "@" + domain);
						field(item, "Username", null, u.nickname.isEmpty() ? u.username : u.nickname);
						field(item, "sign", null, u.sign);
					}
				}
			}
		}
		s.send(r);
	}

	private static boolean isTrue(String v) {
		return "1".equals(v) || "true".equals(v);
	}

	private static Xml field(Xml x, String var, String type, String value) {
		Xml f = x.add(new Xml("field", DATA)).attr("var", var).attr("type", type);
		if (value != null) {
			f.leaf("value", value);
		}
		return f;
	}

	/** The first value of each field of a submitted form; jid-multi values joined by new lines. */
	private static Map<String, String> answers(Xml form) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (form != null) {
			for (Xml f : form.children("field")) {
				StringBuilder b = new StringBuilder();
				for (Xml v : f.children("value")) {
					b.append(b.length() > 0 ? "\n" : "").append(v.text());
				}
				map.put(f.attr("var"), b.toString());
			}
		}
		return map;
	}

	// ---------------------------------------------------------------- group chat

	/** A room on conference.<domain>. */
	static final class Room {
		String name;
		String subject = "";
		boolean locked = true;
		Map<String, String> config = new LinkedHashMap<String, String>();
		List<String> owners = new ArrayList<String>();
		List<String> members = new ArrayList<String>();
		/** nick -> occupant's full JID */
		Map<String, String> occupants = new LinkedHashMap<String, String>();

		String jid(String conference) {
			return name + "@" + conference;
		}

		String affiliation(String bare) {
			return owners.contains(bare) ? "owner" : members.contains(bare) ? "member" : "none";
		}

		String nickOf(String full) {
			for (Map.Entry<String, String> e : occupants.entrySet()) {
				if (e.getValue().equals(full)) {
					return e.getKey();
				}
			}
			return null;
		}
	}

	private Room room(String jid) {
		synchronized (rooms) {
			return rooms.get(localOf(jid));
		}
	}

	private Xml occupantPresence(Room room, String nick, String full, String type, String... codes) {
		Xml p = new Xml("presence", CLIENT).attr("from", room.jid(conference) + "/" + nick).attr("type", type);
		Xml x = p.add(new Xml("x", MUC_USER));
		x.add(new Xml("item", MUC_USER)).attr("affiliation", room.affiliation(bareOf(full)))
				.attr("role", type != null ? "none" : room.owners.contains(bareOf(full)) ? "moderator" : "participant")
				.attr("jid", full);
		for (String c : codes) {
			x.add(new Xml("status", MUC_USER)).attr("code", c);
		}
		return p;
	}

	private void mucPresence(Session s, Xml p) {
		String to = p.attr("to");
		int slash = to.indexOf('/');
		if (localOf(to) == null || slash < 0) {
			s.send(error(p, "modify", "jid-malformed"));
			return;
		}
		String nick = to.substring(slash + 1);
		String name = localOf(to);
		Room room;
		boolean created = false;
		synchronized (rooms) {
			room = rooms.get(name);
			if (room == null && p.attr("type") == null) {
				room = new Room();
				room.name = name;
				room.owners.add(s.bare());
				room.config.put("muc#roomconfig_roomname", name);
				rooms.put(name, room);
				created = true;
			}
		}
		if (room == null) {
			return;
		}
		if ("unavailable".equals(p.attr("type"))) {
			leave(room, s.full());
			return;
		}
		synchronized (room) {
			String holder = room.occupants.get(nick);
			if (holder != null && !holder.equals(s.full())) {
				s.send(error(p, "cancel", "conflict"));
				return;
			}
			Xml mucX = p.child("x", MUC);
			String password = mucX == null ? null : mucX.childText("password");
			if (!created && isTrue(room.config.get("muc#roomconfig_passwordprotectedroom"))
					&& !String.valueOf(room.config.get("muc#roomconfig_roomsecret")).equals(password)) {
				s.send(error(p, "auth", "not-authorized"));
				return;
			}
			if (!created && room.locked && !room.owners.contains(s.bare())) {
				s.send(error(p, "cancel", "item-not-found"));
				return;
			}
			// The members-only setting is never checked on join, so any non-anonymous joiner is
			// added as a member, whereas XEP-0045 turns non-members of such a room away with
			// registration-required.
			if (!room.owners.contains(s.bare()) && !room.members.contains(s.bare()) && !s.anonymous) {
				room.members.add(s.bare());
			}
			for (Map.Entry<String, String> e : room.occupants.entrySet()) {
				if (!e.getValue().equals(s.full())) {
					s.send(occupantPresence(room, e.getKey(), e.getValue(), null).attr("to", s.full()));
				}
			}
			// No discussion history or subject message follows the join, while XEP-0045 sends the
			// room subject, even an empty one, as the last step of entering a room.
			room.occupants.put(nick, s.full());
			for (Map.Entry<String, String> e : room.occupants.entrySet()) {
				Session other = session(e.getValue());
				if (other == null) {
					continue;
				}
				if (other == s) {
					// A new room's creator gets status 201 without 110, whereas XEP-0045 puts both
					// codes on the creator's self-presence.
					s.send(created ? occupantPresence(room, nick, s.full(), null, "201").attr("to", s.full())
							: occupantPresence(room, nick, s.full(), null, "110").attr("to", s.full()));
				} else {
					other.send(occupantPresence(room, nick, s.full(), null).attr("to", other.full()));
				}
			}
		}
	}

	private void leave(Room room, String full) {
		synchronized (room) {
			String nick = room.nickOf(full);
			if (nick == null) {
				return;
			}
			Xml gone = occupantPresence(room, nick, full, "unavailable");
			for (String occupant : room.occupants.values()) {
				Session other = session(occupant);
				if (other != null) {
					other.send(gone.copy().attr("to", occupant));
				}
			}
			room.occupants.remove(nick);
		}
	}

	private void leaveRooms(Session s) {
		List<Room> all;
		synchronized (rooms) {
			all = new ArrayList<Room>(rooms.values());
		}
		for (Room r : all) {
			leave(r, s.full());
		}
	}

	/** Tells a user which rooms it owns or belongs to, in the app's own "YANG" IQ. */
	private void roomsOf(Session s) {
		Xml iq = new Xml("iq", CLIENT).attr("type", "result").attr("id", "yang" + ids.incrementAndGet()).attr("to", s.full());
		Xml muc = iq.add(new Xml("muc", "YANG"));
		synchronized (rooms) {
			for (Room r : rooms.values()) {
				if (r.owners.contains(s.bare()) || r.members.contains(s.bare())) {
					muc.add(new Xml("room", "YANG")).attr("account", s.user).text(r.jid(conference));
				}
			}
		}
		if (!muc.content.isEmpty()) {
			s.send(iq);
		}
	}

	private void mucMessage(Session s, Xml m) {
		Room room = room(m.attr("to"));
		if (room == null) {
			s.send(error(m, "cancel", "item-not-found"));
			return;
		}
		synchronized (room) {
			String nick = room.nickOf(s.full());
			if (nick == null) {
				s.send(error(m, "modify", "not-acceptable"));
				return;
			}
			String to = m.attr("to");
			if (to.indexOf('/') > 0) {
				String target = room.occupants.get(to.substring(to.indexOf('/') + 1));
				Session t = target == null ? null : session(target);
				if (t != null) {
					t.send(m.copy().attr("from", room.jid(conference) + "/" + nick).attr("to", target));
				}
				return;
			}
			if (m.childText("subject") != null) {
				room.subject = m.childText("subject");
			}
			for (String occupant : room.occupants.values()) {
				Session t = session(occupant);
				if (t != null) {
					t.send(m.copy().attr("from", room.jid(conference) + "/" + nick).attr("to", occupant));
				}
			}
		}
	}

	private void mucIq(Session s, Xml iq) {
		String type = iq.attr("type");
		if (!"get".equals(type) && !"set".equals(type)) {
			return;
		}
		Xml q = iq.children(null).isEmpty() ? null : iq.children(null).get(0);
		String ns = q == null ? "" : q.ns;
		String to = iq.attr("to");
		if (to.indexOf('/') > 0) {
			Room room = room(to);
			String target = room == null ? null : room.occupants.get(to.substring(to.indexOf('/') + 1));
			Session t = target == null ? null : session(target);
			if (t != null) {
				// The forwarded IQ keeps the sender's real full JID as from, unlike XEP-0045,
				// where the room rewrites it to the sender's occupant address.
				t.send(iq.copy().attr("to", target));
			} else {
				s.send(error(iq, "cancel", "item-not-found"));
			}
			return;
		}
		if (localOf(to) == null) {
			Xml r = result(iq);
			if (ns.equals(DISCO_ITEMS)) {
				Xml query = r.add(new Xml("query", DISCO_ITEMS));
				synchronized (rooms) {
					for (Room room : rooms.values()) {
						if (!room.locked) {
							query.add(new Xml("item", DISCO_ITEMS)).attr("jid", room.jid(conference)).attr("name", room.name);
						}
					}
				}
			} else if (ns.equals(DISCO_INFO)) {
				Xml query = r.add(new Xml("query", DISCO_INFO));
				query.add(new Xml("identity", DISCO_INFO)).attr("category", "conference").attr("type", "text").attr("name", "Rooms");
				query.add(new Xml("feature", DISCO_INFO)).attr("var", MUC);
			} else {
				r = error(iq, "cancel", "service-unavailable");
			}
			s.send(r);
			return;
		}
		Room room = room(to);
		if (room == null) {
			s.send(error(iq, "cancel", "item-not-found"));
			return;
		}
		synchronized (room) {
			Xml r = result(iq);
			if (ns.equals(DISCO_INFO)) {
				Xml query = r.add(new Xml("query", DISCO_INFO));
				query.add(new Xml("identity", DISCO_INFO)).attr("category", "conference").attr("type", "text").attr("name", room.name);
				query.add(new Xml("feature", DISCO_INFO)).attr("var", MUC);
				query.add(new Xml("feature", DISCO_INFO)).attr("var", isTrue(room.config.get("muc#roomconfig_persistentroom")) ? "muc_persistent" : "muc_temporary");
				query.add(new Xml("feature", DISCO_INFO)).attr("var", isTrue(room.config.get("muc#roomconfig_membersonly")) ? "muc_membersonly" : "muc_open");
				query.add(new Xml("feature", DISCO_INFO)).attr("var", isTrue(room.config.get("muc#roomconfig_passwordprotectedroom")) ? "muc_passwordprotected" : "muc_unsecured");
				Xml x = query.add(new Xml("x", DATA)).attr("type", "result");
				field(x, "FORM_TYPE", "hidden", MUC + "#roominfo");
				String desc = room.config.get("muc#roomconfig_roomdesc");
				field(x, "muc#roominfo_description", null, desc == null || desc.isEmpty() ? room.name : desc);
				field(x, "muc#roominfo_subject", null, room.subject);
				field(x, "muc#roominfo_occupants", null, String.valueOf(room.occupants.size()));
			} else if (ns.equals(MUC_OWNER) && q.child("item", null) == null) {
				if (!room.owners.contains(s.bare())) {
					r = error(iq, "auth", "forbidden");
				} else if ("get".equals(type)) {
					configForm(r.add(new Xml("query", MUC_OWNER)), room);
				} else {
					Xml form = q.child("x", DATA);
					if (form != null && "submit".equals(form.attr("type"))) {
						room.config.putAll(answers(form));
						String owners = room.config.get("muc#roomconfig_roomowners");
						if (owners != null) {
							for (String o : owners.split("\n")) {
								if (!o.isEmpty() && !room.owners.contains(bareOf(o))) {
									room.owners.add(bareOf(o));
								}
							}
						}
					}
					// Any owner set unlocks the room, including one with a cancelled form;
					// XEP-0045 destroys a new room when its owner cancels the configuration.
					room.locked = false;
				}
			} else if (ns.equals(MUC_ADMIN) || ns.equals(MUC_OWNER)) {
				Xml query = r.add(new Xml("query", ns));
				// Any sender, occupant or not, may read and change affiliations here, while
				// XEP-0045 keeps these operations to owners and admins.
				for (Xml item : q.children("item")) {
					String affiliation = item.attr("affiliation");
					if ("set".equals(type) && item.attr("jid") != null) {
						String jid = bareOf(item.attr("jid"));
						room.owners.remove(jid);
						room.members.remove(jid);
						if ("owner".equals(affiliation)) {
							room.owners.add(jid);
						} else if ("member".equals(affiliation)) {
							room.members.add(jid);
						}
					} else if ("get".equals(type)) {
						List<String> list = "owner".equals(affiliation) ? room.owners
								: "member".equals(affiliation) ? room.members : new ArrayList<String>();
						for (String jid : list) {
							Xml i = query.add(new Xml("item", ns)).attr("affiliation", affiliation).attr("jid", jid);
							String nick = null;
							for (Map.Entry<String, String> e : room.occupants.entrySet()) {
								if (bareOf(e.getValue()).equals(jid)) {
									nick = e.getKey();
								}
							}
							i.attr("nick", nick);
						}
					}
				}
			} else {
				r = error(iq, "cancel", "feature-not-implemented");
			}
			s.send(r);
		}
	}

	private void configForm(Xml query, Room room) {
		Xml x = query.add(new Xml("x", DATA)).attr("type", "form");
		field(x, "FORM_TYPE", "hidden", MUC + "#roomconfig");
		String[][] fields = {
				{"muc#roomconfig_roomname", "text-single", room.name},
				{"muc#roomconfig_roomdesc", "text-single", ""},
				{"muc#roomconfig_persistentroom", "boolean", "0"},
				{"muc#roomconfig_membersonly", "boolean", "0"},
				{"muc#roomconfig_allowinvites", "boolean", "0"},
				{"muc#roomconfig_passwordprotectedroom", "boolean", "0"},
				{"muc#roomconfig_roomsecret", "text-private", ""},
				{"muc#roomconfig_enablelogging", "boolean", "0"},
				{"x-muc#roomconfig_reservednick", "boolean", "0"},
				{"x-muc#roomconfig_canchangenick", "boolean", "1"},
				{"x-muc#roomconfig_registration", "boolean", "1"},
				{"muc#roomconfig_roomowners", "jid-multi", null}};
		for (String[] f : fields) {
			String value = room.config.containsKey(f[0]) ? room.config.get(f[0]) : f[2];
			Xml field = field(x, f[0], f[1], null).attr("label", f[0]);
			if (value != null) {
				for (String v : value.split("\n")) {
					field.leaf("value", v);
				}
			} else {
				for (String o : room.owners) {
					field.leaf("value", o);
				}
			}
		}
	}
}
