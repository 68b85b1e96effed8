/*
 * Concrete roster contact; the three-argument constructor replaces the header derived from the
 * nickname with the given one.
 */
package com.quarafen.core.roster;

import org.jivesoftware.smack.RosterEntry;

public class ContactItem extends AbstractContact {
	public ContactItem(RosterEntry _roster) {
		super(_roster);
	}

	public ContactItem(String _jabberId,String nickName){
		super(_jabberId,nickName);
	}
	
	public ContactItem(String _jabberId,String header,String nickName){
		super(_jabberId,nickName);
		setHeader(header);
	}
}
