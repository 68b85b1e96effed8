/*
 * Reads and writes an authorization text on a presence as the Jive property "_authText", letting a
 * subscription request carry a note.
 */
package com.quarafen.core.presence;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class PresenceUtil {
    public static final String elementName = "properties";
    public static final String namespace = "http://www.jivesoftware.com/xmlns/xmpp/properties";
    public static final String KEY_AUTH_TEXT = "_authText";

    /**
     * A null packet is skipped without error.
     */
    public static void writeAuthText(Presence packet, String authText) {
        if (packet != null) {
            JivePropertiesManager.addProperty(packet, KEY_AUTH_TEXT, authText);
        }
    }

    /**
     * Returns "" when the packet is null, the property is absent or the lookup throws; otherwise
     * the property's toString value.
     */
    public static String readAuthText(Presence packet) {
        String text = "";
        try {
            if (packet != null) {
                Object v = JivePropertiesManager.getProperty(packet, KEY_AUTH_TEXT);
                if(v!=null){
                    text = v.toString();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }
}
