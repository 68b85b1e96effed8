/*
 * Receives the vCard fetched in the background by loadOnlineVCardRawAsyn.
 */
package com.quarafen.core.vcard;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public interface VCardCallBack {

    void onResultVCard(VCard vcard);
}
