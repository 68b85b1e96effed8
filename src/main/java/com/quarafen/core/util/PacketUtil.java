package com.quarafen.core.util;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public final class PacketUtil {
	/**
	 * 添加社交属性
	 * 
	 * @param packet
	 * @param key
	 * @param v
	 */
	public static void addProperty(Packet packet, String key, String v) {
		if (packet != null) {
			JivePropertiesManager.addProperty(packet, key, v);
		}
	}

	/**
	 * 获取字符串 数据类型可根据需求添加 通用解析
	 * 
	 * @param packet
	 * @param key
	 * @return
	 */
	public static String getProperty(Packet packet,
			String key) {
		String text = "";
		if (packet != null) {
			try {
				Object v = JivePropertiesManager.getProperty(packet, key);
				if (v != null) {
					text = v.toString();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return text;
	}

}
