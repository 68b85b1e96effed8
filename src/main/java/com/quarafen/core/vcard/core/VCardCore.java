/*
 * Abstract contract whose subclasses fetch a Smack vCard or avatar bytes for a JID, and set an
 * avatar from image bytes.
 */
package com.quarafen.core.vcard.core;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public abstract class VCardCore {
    public abstract VCard getVCard(String jid);
    public abstract byte[] loadAvatar(String jid);

    public abstract boolean setAvatar(byte[] image);
}
