/*
 * Keeps vCards and avatar images for the user and roster contacts in two cache directories and in
 * an in-memory avatar map, fetching cards through a static VCardCore and telling listeners about
 * changes. The constructor reads the user's own cached card and merges any external VCardCache
 * map. load(false) queues the user's own JID and every roster JID, then starts a background loop
 * that takes JIDs and calls reloadVCard. reloadVCard uses the disk copy or fetches and saves the
 * card, and saveVCard writes files, updates the map, notifies onSaveAvatorListener managers and
 * reloads the roster. A VCardCore must be set through setVCardCore before any card is fetched.
 */
package com.quarafen.core.vcard;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;

import com.quarafen.core.ClientContext;
import com.quarafen.core.XClient;
import com.quarafen.core.listener.AvatarItem;
import com.quarafen.core.listener.onSaveAvatorListener;
import com.quarafen.core.time.TimeManager;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;
import com.quarafen.core.vcard.core.VCardCore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("DefaultLocale")
@TargetApi(9)
public class VCardHttpManager extends ClientContext {

  String TAG = "VCardHttpManager";

  /**
   * Static, so every instance shares the one core set through setVCardCore.
   */
  private static VCardCore mVCardCore;

  /**
   * Holds the most recently constructed manager; it stays null until the constructor runs.
   */
  private static VCardHttpManager instance = null;

  /**
   * Shared by loadFromFile and loadFromFileSystem, with namespace processing on; it stays null if
   * the factory threw.
   */
  private XmlPullParser parser;

  public static VCardHttpManager getInstance() {
    return instance;
  }

  /**
   * JIDs waiting for reloadVCard; it is unbounded, so add never blocks, and addToQueue skips a JID
   * that is already waiting.
   */
  private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>();

  private XClient mXClient;

  private List<VCardListener> listeners = new ArrayList<VCardListener>();

  private File contactsDir;

  /**
   * Directory of avatar images, each file named by its avatar hash.
   */
  final String PATH_AVATAR;

  /**
   * Directory of vCard XML files, each named by the name part of the JID.
   */
  final String PATH_VCARD;

  /**
   * saveVCard and setAvatarBytes key entries by the name part of the JID, and the constructor keys
   * the own entry by account username.
   */
  private Map<String, AvatarItem> avatarMap = Collections.synchronizedMap(new HashMap<String, AvatarItem>());

  public VCardHttpManager(XClient xClient) {
    this.mXClient = xClient;
    instance = this;
    String _account = mXClient.getAccount().getUsername();
    PATH_AVATAR = mXClient.getCache().getAvatorFile().toString();
    PATH_VCARD = mXClient.getCache().getCardFile().toString();
    // the parser must exist before the cached vcard can be read
    try {
      parser = XmlPullParserFactory.newInstance().newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    } catch (XmlPullParserException e) {
      e.printStackTrace();
    }
    // May delete a stale own card file and queue the account for reload, because
    // loadFromFileSystem checks the timestamp.
    VCard _card = loadFromFileSystem(_account);
    this.personalVCard = new AvatarItem();

    // Only a cached card with an avatar hash puts personalVCard into the map; otherwise it stays
    // an empty, unmapped item.
    if (_card != null && _card.getAvatarHash() != null) {
      this
              .personalVCard
              .setAvatorHash(_card.getAvatarHash());
      this.personalVCard.setAvatorFile(new File(PATH_AVATAR, _card.getAvatarHash())
              .toString());
      this.personalVCard.setUser(_account);
      this.personalVCard
              .setNickName(_card.getNickName());
      this.personalVCard.setEditVcardTime(_card.getField("timestamp"));
      this.avatarMap.put(_account, personalVCard);
    }

    this.contactsDir = new File(mXClient.getCache().getAppFile(),
            "contacts");
    if (!contactsDir.exists()) {
      this.contactsDir.mkdirs();
    }
    // Merged after the own entry, so an external entry with the same key replaces it.
    VCardCache _cache = XClient.getVCardCache();
    if (_cache != null) {
      Map<String, AvatarItem> _copy = _cache.getAvatarMap();
      if (_copy != null) {
        avatarMap.putAll(_copy);
      }
    }
  }

  @Override
  public void load(boolean tourist) {
    // In tourist mode nothing is queued and no consumer thread starts.
    this.isTourist = tourist;
    if (!tourist) {
      // personal
      addToQueue(getXMPPConnection().getUser());
      Roster mRoster = getXMPPConnection().getRoster();
      Collection<RosterEntry> copy = mRoster.getEntries();
      for (RosterEntry item : copy) {
        addToQueue(item.getUser());
      }
      this.startQueueListener(mXClient);
    }
  }

  private void startQueueListener(XClient xClient) {
    Runnable queueListener = new Runnable() {
      @Override
      public void run() {
        try {
          // The catch blocks sit outside this loop, so any exception from reloadVCard ends the
          // consumer for good.
          for (; ; ) {
            String jid = queue.take();
            reloadVCard(jid);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    };
    XClient.getInstance().runInBackground(queueListener);
  }


  /**
   * Reads the disk copy only if the card file exists and the cached avatar item has a non-empty
   * file path and hash whose file exists; otherwise it fetches from the server and saves. A
   * contact saved without an avatar gets empty hash and path, so hasAvatar is false and every
   * reload fetches again.
   */
  protected void reloadVCard(String jid) {
    jid = StringUtils.parseBareAddress(jid);
    File cardFile = new File(PATH_VCARD, StringUtils2.parseName(jid));
    AvatarItem avator = getAvatarItem(jid);
    VCardCore vcardCore = getVCardCore();
    VCard vcard = new VCard();
    if (cardFile.exists() && hasAvatar(avator)) {
      vcard = loadFromFileSystem(jid);
    } else {
      vcard = vcardCore.getVCard(jid);
      saveVCard(jid, vcard);
    }
    notifyVCard(jid, vcard.getAvatarHash());
  }

  /**
   * Ignores a blank JID or a null card. Both branches write the XML file, store a map entry,
   * notify save listeners and reload the roster. The avatar branch also writes the image and
   * swallows any exception, leaving the map untouched if the write fails.
   */
  public final void saveVCard(String jid, VCard vcard) {
    if (jid != null && !jid.trim().isEmpty()) {
      if (vcard != null) {
        // Tab, newline and carriage return are stripped so the name part forms a single file name.
        String name = StringUtils2.parseName(jid);
        name = name.replaceAll("\t", "");
        name = name.replaceAll("\n", "");
        name = name.replaceAll("\r", "");
        byte[] avatar = vcard.getAvatar();
        if (avatar != null && avatar.length > 0) {
          vcard.setAvatar(avatar);
          try {
            String acatorHash = vcard.getAvatarHash();
            // Naming the image by its hash lets identical images share one file, which
            // onSaveAvatarFile does not overwrite.
            File avatarFile = new File(PATH_AVATAR, acatorHash);
            // avatar
            onSaveAvatarFile(vcard.getAvatar(), avatarFile);
            // vcard  xml
            File vcardFile = onSaveVCardLocalFile(vcard, name);
            AvatarItem _item = new AvatarItem();
            _item.setAvatorHash(acatorHash);
            _item.setAvatorFile(avatarFile.toString());
            _item.setNickName(vcard.getNickName());
            _item.setUser(name);
            _item.setEditVcardTime(vcard.getField("timestamp"));
            avatarMap.put(name, _item);
            // Listeners get the cleaned name part as the account and the original JID as the
            // jabber id.
            notifySaveAvator(name, jid, _item.getNickName(),
                    avatarFile.toString(), acatorHash, vcardFile.toString());
            mXClient.getRosterManager().load(isTourist);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          File vcardFile = onSaveVCardLocalFile(vcard, name);
          AvatarItem _item = new AvatarItem();
          _item.setAvatorHash("");
          _item.setAvatorFile("");
          _item.setNickName(vcard.getNickName());
          _item.setUser(name);
          _item.setEditVcardTime(vcard.getField("timestamp"));
          avatarMap.put(name, _item);
          notifySaveAvator(name, jid, _item.getNickName(),
                  "", "", vcardFile.toString());
          mXClient.getRosterManager().load(isTourist);
        }
      }
    }
  }

  /**
   * Writes the card's toString XML as UTF-8 over any existing file. Errors are only printed, and
   * the path is returned either way, so callers cannot tell that a write failed.
   */
  private File onSaveVCardLocalFile(VCard vcard, String name) {
    String _vcardValue = vcard.toString();
    File vcardFile = new File(PATH_VCARD, name);
    try {
      vcardFile.createNewFile();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(vcardFile), "UTF-8"));
      writer.write(_vcardValue);
      writer.close();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return vcardFile;
  }

  /**
   * Calls every manager the client has registered under onSaveAvatorListener.
   */
  private void notifySaveAvator(String _account, String _jabberId,
                                String _nickName, String _avatorFile, String _acatorHash, String _vcardFile) {
    Collection<onSaveAvatorListener> list = mXClient
            .getManagers(onSaveAvatorListener.class);
    for (onSaveAvatorListener _listener : list) {
      _listener.onSaveAvator(_account, _jabberId, _nickName, _avatorFile,
              _acatorHash, _vcardFile);
    }
  }

  /**
   * Synchronized on the manager and writes only when the file is absent, so an existing file for
   * the same hash is kept as is.
   */
  synchronized void onSaveAvatarFile(byte[] avatar, File avatarFile) throws IOException {
    if (!avatarFile.exists()) {
      avatarFile.createNewFile();
      FileOutputStream fos = new FileOutputStream(avatarFile);
      fos.write(avatar);
      Thread.yield();
      fos.flush();
      fos.close();
    }
  }

  /**
   * Parses a cached card like loadFromFileSystem but skips the staleness check. It returns null
   * for a blank JID, a missing file or a parse error.
   */
  public VCard loadFromFile(String jid) {
    if (jid != null && !jid.trim().isEmpty()) {
      String name = StringUtils2.parseName(jid);
      name = name.replaceAll("\t", "");
      name = name.replaceAll("\n", "");
      name = name.replaceAll("\r", "");
      File mFm = new File(PATH_VCARD, name);
      if (!mFm.exists()) {
        return null;
      }
      BufferedReader reader = null;
      try {
        reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(mFm), "UTF-8"));
        VCardProvider mXmlProvider = new VCardProvider();
        parser.setInput(reader);
        VCard value = (VCard) mXmlProvider.parseIQ(parser);
        return value;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        closeQuietly(reader);
      }
    }
    return null;
  }

  /**
   * Returns the cached card and, when its timestamp is older than three hours, also deletes the
   * file and queues the JID. The stale card is still returned for this call.
   */
  private VCard loadFromFileSystem(String jid) {
    if (jid != null && !jid.trim().isEmpty()) {
      String name = StringUtils2.parseName(jid);
      name = name.replaceAll("\t", "");
      name = name.replaceAll("\n", "");
      name = name.replaceAll("\r", "");
      File mFm = new File(PATH_VCARD, name);
      if (!mFm.exists()) {
        return null;
      }
      BufferedReader mReader = null;
      try {
        mReader = new BufferedReader(
                new InputStreamReader(new FileInputStream(mFm), "UTF-8"));
        VCardProvider mXmlProvider = new VCardProvider();
        parser.setInput(mReader);
        VCard mCard = (VCard) mXmlProvider.parseIQ(parser);
        String updatetime = mCard.getField("timestamp");
        if (updatetime != null) {
          // The timestamp is read as milliseconds; a non-numeric value throws here and the method
          // returns null.
          long time = Long.parseLong(updatetime);
          long currentTime = TimeManager.getInstance().getTime();
          // 3 hour
          long time3hour = 10800000;
          // Example: timestamp 0 and current time 10800001 give a difference above 10800000, so
          // the file is deleted. A card without a timestamp never expires.
          if (currentTime - time > time3hour) {
            mFm.delete();
            this.addToQueue(jid);
          }
        }
        return mCard;
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        closeQuietly(mReader);
      }
    }
    return null;
  }


  private static void closeQuietly(BufferedReader reader) {
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void shutdown() {

  }

  /**
   * Duplicates are only suppressed while the JID is still waiting; once taken it can be queued
   * again.
   */
  public void addToQueue(String jid) {
    if (!this.queue.contains(jid)) {
      this.queue.add(jid);
    }
  }

  /**
   * Goes straight to the core, with no cache lookup and no saving.
   */
  public VCard loadVCardRaw(final String jabberId) {
    VCardCore mCore = getVCardCore();
    return mCore.getVCard(jabberId);
  }

  /**
   * Runs on a background thread; the callback may be null and receives whatever the core returned.
   */
  public void loadOnlineVCardRawAsyn(final String jabberId,
                                     final VCardCallBack callback) {
    Runnable runnable = new Runnable() {
      public void run() {
        VCard _value = loadVCardRaw(jabberId);
        if (callback != null) {
          callback.onResultVCard(_value);
        }
      }
    };
    this.getXclient().runInBackground(runnable);
  }

  public void setVCardInfoAsyn(final String nickName, final String sign, final String updatetime,
                               final Map<String, String> extFields, final EditVCardCallBack callback) {
    Runnable runnable = new Runnable() {
      public void run() {
        setVCardInFo(nickName, sign, updatetime, extFields, callback);
      }
    };
    this.getXclient().runInBackground(runnable);
  }

  /**
   * Fetches the user's own card from the server, stamps it, saves it locally, sends the change
   * presence, reports success and then notifies listeners. If the connection is not authenticated,
   * neither callback method is called.
   */
  private void setVCardInFo(String nickName, String sign, String updatetime,
                            Map<String, String> extFields, EditVCardCallBack callback) {
    XMPPConnection mConn = this.getXMPPConnection();
    XClient mXclient = this.getXclient();
    VCardCore mCore = getVCardCore();
    if (isAuthenticated()) {
      VCard mVCard = mCore.getVCard(mXclient.getJID());
      try {
        mVCard.setField("timestamp", updatetime);
        this.saveVCard(mConn.getUser(), mVCard);
        mXclient.sendVCardChagePresence(updatetime);
        if (callback != null) {
          callback.onEditSucc();
        }
        this.notifyVCard(mConn.getUser(), mVCard.getAvatarHash());
      } catch (Exception ex) {
        ex.printStackTrace();
        if (callback != null) {
          callback.onEditFail();
        }
      }
    }
  }

  /**
   * A blank JID is ignored and a null hash becomes an empty string; listeners get only the name
   * part.
   */
  private void notifyVCard(String jid, String hash) {
    if (jid != null && !jid.trim().isEmpty()) {
      if (hash == null) {
        hash = "";
      }
      this.notifyVCardListeners(StringUtils2.parseName(jid), hash);
    }
  }

  /**
   * The callback may be null. Success means setAvatarBytes returned an avatar item.
   */
  public void setAvatarPng(final String updateicontime, final byte[] bytes,
                           final EditVCardCallBack callback) {
    Runnable run = new Runnable() {
      public void run() {
        boolean succ = false;
        try {
          byte[] buf = bytes;
          succ = setAvatarBytes(updateicontime, buf) != null;
        } catch (Exception ex) {
          ex.printStackTrace();
        }
        if (callback != null) {
          if (succ) {
            callback.onEditSucc();
          } else {
            callback.onEditFail();
          }
        }
      }
    };
    mXClient.runInBackground(run);
  }

  /**
   * Returns null for null or empty bytes or on any failure. Listeners get the card's JID
   * directly, then its name part via notifyVCard.
   */
  private AvatarItem setAvatarBytes(String updateicontime, byte[] bytes) {
    AvatarItem mAvatarItem = null;
    if (bytes != null && bytes.length > 0) {
      try {
        XClient mXclient = this.getXclient();
        String mAccount = mXclient.getAccount().getUsername();
        XMPPConnection mConn = this.getXMPPConnection();
        VCardCore mCore = getVCardCore();
        // The presence below is sent before the files are written, so a later failure still leaves
        // the presence sent.
        VCard mVCard = mCore.getVCard(mConn.getUser());
        mVCard.setAvatar(bytes);
        mVCard.setField("timestamp", updateicontime);
        mXclient.sendVCardChagePresence(updateicontime);
        String jabberId = mVCard.getJabberId();
        String acatorHash = mVCard.getAvatarHash();
        File avatarFile = new File(PATH_AVATAR, acatorHash);
        onSaveAvatarFile(bytes, avatarFile);
        File vcardFile = onSaveVCardLocalFile(mVCard, mAccount);
        mAvatarItem = new AvatarItem();
        mAvatarItem.setAvatorFile(avatarFile.toString());
        mAvatarItem.setAvatorHash(acatorHash);
        mAvatarItem.setNickName(mVCard.getNickName());
        mAvatarItem.setUser(jabberId);
        mAvatarItem.setEditVcardTime(updateicontime);
        // The map is keyed by the name part while the XML file is named by account username.
        avatarMap.put(StringUtils2.parseName(jabberId), mAvatarItem);

        mXClient.getRosterManager().load(isTourist);
        notifySaveAvator(mAccount, mXclient.getJID(), mAvatarItem.getNickName(), avatarFile.toString(),
                acatorHash, vcardFile.toString());
        //   notify vcard change
        notifyVCardListeners(jabberId, acatorHash);
        //  notify
        this.notifyVCard(jabberId, acatorHash);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    return mAvatarItem;
  }

  /**
   * Compares the suffix, dot included, without regard to case: ".PNG" passes but "png" does not; a
   * null suffix throws.
   */
  boolean isSupportedMine(String suffix) {
    return (suffix.toLowerCase().equals(".jpeg")
            || suffix.toLowerCase().equals(".gif")
            || suffix.toLowerCase().equals(".jpg") || suffix.toLowerCase()
            .equals(".png"));
  }

  /**
   * Looks up by the name part, so a full and a bare JID for the same user find the same entry.
   */
  public AvatarItem getAvatarItem(String jabberId) {
    String name = StringUtils2.parseName(jabberId);
    if (avatarMap.containsKey(name)) {
      return avatarMap.get(name);
    }
    return null;
  }

  /**
   * True only when the file path and the hash are both non-empty and the file exists.
   */
  public boolean hasAvatar(AvatarItem item) {
    if (item != null) {
      if (StringHelper.isText(item.getAvatorFile())
              && StringHelper.isText(item.getAvatorHash())) {
        File mFm = new File(item.getAvatorFile());
        return mFm.exists();
      }
    }
    return false;
  }

  public boolean hasAvatar(String acatorHash) {
    File mFm = new File(PATH_AVATAR, acatorHash);
    return mFm.exists();
  }

  /**
   * Read-only view of the live map, so later puts show through it.
   */
  public Map<String, AvatarItem> getAvators() {
    return Collections.unmodifiableMap(avatarMap);
  }

  boolean vcardLoaded;

  /**
   * Set by load and passed on to every roster reload.
   */
  boolean isTourist;

  private AvatarItem personalVCard;

  /**
   * With the file gone, the next reloadVCard for this JID fetches from the server.
   */
  public void deleteVCardCache(String jabberId) {
    new File(PATH_VCARD, StringUtils2.parseName(jabberId)).delete();
  }


  public void addVCardListener(VCardListener listener) {
    this.listeners.add(listener);
  }

  public void removeVCardListener(VCardListener listener) {
    this.listeners.remove(listener);
  }

  /**
   * Each listener gets the values as given: setAvatarBytes passes the full JID, while notifyVCard
   * passes only the name part.
   */
  protected void notifyVCardListeners(String jid, String hash) {
    Collection<VCardListener> copy = this.listeners;
    for (VCardListener item : copy) {
      item.onVCardChanged(jid, hash);
    }
  }

  public static VCardCore getVCardCore() {
    return mVCardCore;
  }

  public static void setVCardCore(VCardCore mVCardCore) {
    VCardHttpManager.mVCardCore = mVCardCore;
  }

}
