/*
 * IQ for the jabber:iq:last query: a request carries an empty query element in that namespace,
 * while an IQ of type result emits no child element.
 */
package com.quarafen.core.smackext.packet;

import org.jivesoftware.smack.packet.IQ;

public class LastExtension extends IQ {

	public static final String NAMESPACE = "jabber:iq:last"; // jabber:iq:last
																// <query/>
	public static final String ELEMENT = "query";

	@Override
	public String getChildElementXML() {
		return this.getType() == Type.RESULT ? null : "<" + ELEMENT
				+ " xmlns=\"" + NAMESPACE + "\" />";
	}
}
