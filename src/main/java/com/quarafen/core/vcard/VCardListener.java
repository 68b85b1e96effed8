/*
 * Receives a JID or its name part, with the avatar hash, when a cached vCard changes.
 */
package com.quarafen.core.vcard;

import com.quarafen.core.listener.BaseManagerInterface;

public interface VCardListener extends BaseManagerInterface {

  /***
   * notify vcard change
   *
   * @param jabberId
   */
  void onVCardChanged(String jabberId, String acatorHash);

}
