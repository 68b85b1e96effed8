/*
 * Marks a presence as announcing that an offline file was deleted. The sender puts the file name
 * under the filename key of an x element in the offlinefile:x:del namespace, and a receiver tests
 * the presence with isOnOfflineFileDelete.
 */
package com.quarafen.core.smackext;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;

public class OfflineFileExtension extends DefaultPacketExtension {

	
	public static  final String KEY_FILE_NAME="filename";

	 public static final String ELEMENT_NAME="x";
	 public static final String NAME_SPACE="offlinefile:x:del";

	 public OfflineFileExtension(){
    	super(ELEMENT_NAME,NAME_SPACE);
	 }
	 
	public void  setFileName(String  filename)
	{
		this.setValue(KEY_FILE_NAME, filename);
	}
	
	/**
	 * True only when the presence carries this extension as a DefaultPacketExtension with a
	 * non-empty filename value; a missing extension or an empty name gives false.
	 */
	public static  boolean isOnOfflineFileDelete(Presence p)
	{    
		PacketExtension extension = p.getExtension(ELEMENT_NAME, NAME_SPACE);
		if (extension != null && extension instanceof DefaultPacketExtension )
		{
			String filename = ((DefaultPacketExtension) extension).getValue(KEY_FILE_NAME); 
			if(filename!=null&&filename.length()>0)
				return  true;
		}
		return  false;
	}
}
