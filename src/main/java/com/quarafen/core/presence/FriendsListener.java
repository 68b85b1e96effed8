package com.quarafen.core.presence;

import com.quarafen.core.listener.BaseManagerInterface;

import org.jivesoftware.smack.packet.Presence;

/**
 * Subscription callbacks dispatched by PresenceListener; each one receives the raw presence of its
 * type.
 */
public interface FriendsListener extends BaseManagerInterface {

	/**
	 * 订阅
	 * 
	 * @param packet
	 */
	public void onSubscribe(Presence packet);

	/**
	 * 取消订阅
	 * 
	 * @param packet
	 */
	public void onUnsubscribe(Presence packet);

	/**
	 * 已订阅
	 * 
	 * @param packet
	 */
	public void onSubscribed(Presence packet);

	/**
	 * 未订阅
	 * 
	 * @param packet
	 */
	public void onUnsubscribed(Presence packet);

}
