/*
 * Stores avatar items per user; VCardHttpManager copies getAvatarMap into its own map when
 * constructed.
 */
package com.quarafen.core.vcard;

import com.quarafen.core.listener.AvatarItem;

import java.util.Map;

public interface VCardCache {

    void intoAvatorRaw(String _user);

    AvatarItem getAvatar(String _user);

    void putAvatar(String account, String user, String nickName,
                   String avatorFile, String accatorHash, String vcardFile);

    Map<String, AvatarItem> getAvatarMap();

}
