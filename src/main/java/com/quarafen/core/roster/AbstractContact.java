/*
 * Holds one contact's id, parsed name, nickname, avatar path, presence and unread count, and
 * derives a one-character index header from the nickname. Each setNickName call recomputes the
 * header from the parsed nickname, so the header always follows the latest nickname. A contact
 * built from a RosterEntry has no nickname or header until setNickName is called.
 */
package com.quarafen.core.roster;

import com.quarafen.core.util.HanziToPinyin;
import com.quarafen.core.util.StringHelper;
import com.quarafen.core.util.StringUtils2;

import java.io.File;
import org.jivesoftware.smack.RosterGroup;
import java.util.Collection;
import java.util.Collections;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;

public class AbstractContact {
	private String user;
	private String nickName;
	private String header;
	private String name;
	private String avatorFile;
	private int unreadMsgCount;
	private RosterEntry mRosterEntry;
	private Presence mPresence;
	
	public AbstractContact(RosterEntry _entry) {
		// Keeps the entry for its user id; presence, avatar and unread count start unset.
		this.mRosterEntry = _entry;
		this.user = mRosterEntry.getUser();
		setName(StringUtils2.parseName(mRosterEntry.getUser()));
	}
	
	public AbstractContact(String _jabberId, String nickName) {
		this.user = _jabberId;
		setName(StringUtils2.parseName(_jabberId));
		// Both id and nickname go through parseName, and setNickName then derives the header.
		setNickName(StringUtils2.parseName(nickName));
	}
	
	/**
	 * Sets the index header from the first pinyin letter of the name,
	 * "#" for digits, non-letters or empty names.
	 */
	private void setUpHeader(String name){
        if(StringHelper.isText(name)){
            // These two special names get an empty header rather than a letter or "#".
            if(name.equals("item_groups") || name.equals("item_new_friends")){
                setHeader("");
            }else{
                // A leading digit gives "#" without a pinyin lookup, e.g. "9lives" -> "#".
                if(Character.isDigit(name.charAt(0))){
                    setHeader("#");
                }else{
                    String pinyin = HanziToPinyin.getInstance().getNameFristPinYin(name,false);
                    setHeader(pinyin);
                    // Only the lowercased first pinyin character is checked, so "Z" and "z" both
                    // pass, while anything outside a–z replaces the header just set with "#".
                    char _c = pinyin.toLowerCase().charAt(0);
                    if(_c < 'a' || _c > 'z'){
                        setHeader("#");
                    }
                }
            }
        }else{
            setHeader("#");
        }
	}
	
	public int getUnreadMsgCount() {
		return unreadMsgCount;
	}

	public void setUnreadMsgCount(int unreadMsgCount) {
		this.unreadMsgCount = unreadMsgCount;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public Presence getStatusMode() {
		return this.mPresence;
	}
	
	public String getStatusText() {
		// Always empty; status is not derived from the presence.
		return "";
	}

	public Collection<? extends RosterGroup> getGroups() {
		return Collections.emptyList();
	}
	
	public boolean isConnected(){
		// Always true, whatever the stored presence says.
		return true;
	}
	
	public String getAvatorFile(){
		return avatorFile;
	}
	
	public void setAvatorFile(String avatorFile){
		this.avatorFile=avatorFile;
	}
	
	public boolean hasAvator(){
		// True only when a path is set and a file exists there at the moment of the call.
		if(!StringHelper.isText(avatorFile))
			return false;
		File file = new File(avatorFile);
		return file.exists();
	}
	
	public String getName() {
		return name;
	}

	protected void setName(String name) {
		this.name = name;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Presence getPresence() {
		return mPresence;
	}

	public void setPresence(Presence mPresence) {
		this.mPresence = mPresence;
	}

	public String getNickName() {
		return nickName;
	}

	protected void setNickName(String nickName) {
		// The nickname is stored as given, but the header comes from its parsed form.
		this.nickName = nickName;
        setUpHeader(StringUtils2.parseName(nickName));
	}
}
