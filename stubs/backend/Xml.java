/*
 * Part of the stand-in backend (see Backend.java): a small XML element tree, read from an XMPP
 * stream with the JDK's StAX parser and written back as text, namespaces kept as they came.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

final class Xml {

	final String name;
	final String ns;
	final Map<String, String> attrs = new LinkedHashMap<String, String>();
	/** Child elements (Xml) and text runs (String), in document order. */
	final List<Object> content = new ArrayList<Object>();

	Xml(String name, String ns) {
		this.name = name;
		this.ns = ns;
	}

	/** Reads the element whose start tag the reader stands on, up to and including its end tag. */
	static Xml read(XMLStreamReader in) throws XMLStreamException {
		Xml e = new Xml(in.getLocalName(), in.getNamespaceURI() == null ? "" : in.getNamespaceURI());
		for (int i = 0; i < in.getAttributeCount(); i++) {
			String prefix = in.getAttributePrefix(i);
			String key = prefix == null || prefix.isEmpty() ? in.getAttributeLocalName(i) : prefix + ":" + in.getAttributeLocalName(i);
			e.attrs.put(key, in.getAttributeValue(i));
		}
		while (true) {
			int ev = in.next();
			if (ev == XMLStreamConstants.START_ELEMENT) {
				e.content.add(read(in));
			} else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA) {
				e.content.add(in.getText());
			} else if (ev == XMLStreamConstants.END_ELEMENT) {
				return e;
			}
		}
	}

	String attr(String key) {
		return attrs.get(key);
	}

	Xml attr(String key, String value) {
		if (value == null) {
			attrs.remove(key);
		} else {
			attrs.put(key, value);
		}
		return this;
	}

	/** The first child element with this name and, where given, this namespace. */
	Xml child(String name, String ns) {
		for (Object o : content) {
			if (o instanceof Xml) {
				Xml c = (Xml) o;
				if (c.name.equals(name) && (ns == null || ns.equals(c.ns))) {
					return c;
				}
			}
		}
		return null;
	}

	List<Xml> children(String name) {
		List<Xml> list = new ArrayList<Xml>();
		for (Object o : content) {
			if (o instanceof Xml && (name == null || ((Xml) o).name.equals(name))) {
				list.add((Xml) o);
			}
		}
		return list;
	}

	/** The first child of any name in this namespace. */
	Xml childNs(String ns) {
		for (Object o : content) {
			if (o instanceof Xml && ((Xml) o).ns.equals(ns)) {
				return (Xml) o;
			}
		}
		return null;
	}

	String text() {
		StringBuilder b = new StringBuilder();
		for (Object o : content) {
			if (o instanceof String) {
				b.append(o);
			}
		}
		return b.toString();
	}

	String childText(String name) {
		Xml c = child(name, null);
		return c == null ? null : c.text();
	}

	Xml add(Xml child) {
		content.add(child);
		return child;
	}

	Xml text(String text) {
		if (text != null) {
			content.add(text);
		}
		return this;
	}

	/** Adds a child with this text and returns this element. */
	Xml leaf(String name, String text) {
		add(new Xml(name, ns)).text(text);
		return this;
	}

	Xml copy() {
		Xml e = new Xml(name, ns);
		e.attrs.putAll(attrs);
		for (Object o : content) {
			e.content.add(o instanceof Xml ? ((Xml) o).copy() : o);
		}
		return e;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		write(b, "jabber:client");
		return b.toString();
	}

	private void write(StringBuilder b, String parentNs) {
		b.append('<').append(name);
		if (!ns.equals(parentNs)) {
			b.append(" xmlns=\"").append(escape(ns)).append('"');
		}
		for (Map.Entry<String, String> a : attrs.entrySet()) {
			b.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		}
		if (content.isEmpty()) {
			b.append("/>");
			return;
		}
		b.append('>');
		for (Object o : content) {
			if (o instanceof Xml) {
				((Xml) o).write(b, ns);
			} else {
				b.append(escape((String) o));
			}
		}
		b.append("</").append(name).append('>');
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
