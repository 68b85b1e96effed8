package com.quarafen.core.smackext.listener;

import com.quarafen.core.XClient;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Answers a ping (or a last-activity query) from the server with an empty result.
 */
public class PingAndLastPacketListener implements PacketListener {

	@Override
	public void processPacket(Packet packet) {
		if (packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.GET) {
			XClient.getInstance().sendPacket(IQ.createResultIQ((IQ) packet));
		}
	}
}
