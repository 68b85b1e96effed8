/*
 * Groups a SessionItem, a FindingItem, an unread message count and an int type into one object
 * with getters and setters.
 */
package com.pet.client.net.bean;

import com.pet.client.entity.SessionItem;

public class MySessionItem {
	private SessionItem sessionItem;
	private FindingItem findingItem;
	/**
	 * Starts at 0 and changes only through its setter; nothing here keeps it non-negative.
	 */
	private int unReadMessageCount;
	/**
	 * A plain int that defaults to 0; this class gives its values no meaning.
	 */
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getUnReadMessageCount() {
		return unReadMessageCount;
	}

	public void setUnReadMessageCount(int unReadMessageCount) {
		this.unReadMessageCount = unReadMessageCount;
	}

	public SessionItem getSessionItem() {
		return sessionItem;
	}

	public void setSessionItem(SessionItem sessionItem) {
		this.sessionItem = sessionItem;
	}

	public FindingItem getFindingItem() {
		return findingItem;
	}

	public void setFindingItem(FindingItem findingItem) {
		this.findingItem = findingItem;
	}

}
