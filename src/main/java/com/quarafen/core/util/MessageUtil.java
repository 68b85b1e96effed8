/*
 * Helpers for chat message bodies and stanzas. A file message body is a URI: its scheme names the
 * media type, such as "image" or "mp3", its scheme-specific part is the file path, and its
 * fragment is a description. formToMediaInfo splits such a body into a MediaInfo, and the isAudio,
 * isImage and isVideo checks classify the scheme. Other methods write or read the delay timestamp
 * on a message, falling back to TimeManager's clock, and read the format value of the x element in
 * the message:type namespace.
 */
package com.quarafen.core.util;

import com.quarafen.core.smackext.MediaInfo;
import com.quarafen.core.time.TimeManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.delay.packet.DelayInformation;

/**
 * 关于消息
 *
 */
public class MessageUtil {

	/**
	 * Splits a body such as "image:/sdcard/a.jpg#desc" into the scheme "image", the path
	 * "/sdcard/a.jpg" and the description "desc"; the path is kept in its raw, still
	 * percent-encoded form.
	 */
	public static MediaInfo formToMediaInfo (String UriMessage){
		MediaInfo mMediaInfo =new MediaInfo();
		try{
			URI uri = new URI(UriMessage);
			String scheme = uri.getScheme();
			String fileName = uri.getRawSchemeSpecificPart();
			String desscript = uri.getFragment();
			mMediaInfo.scheme=scheme;
			mMediaInfo.mFilePath=fileName;
			mMediaInfo.mDescript=desscript;
		}catch(URISyntaxException e){
			e.printStackTrace();
			// If the body is not a valid URI, for example because it contains a space, it is cut
			// at the first ':' and the description stays null; a body without ':' gives an item
			// whose fields are all null.
			if (UriMessage.indexOf(":")>-1) {
				mMediaInfo.scheme=UriMessage.substring(0,UriMessage.indexOf(":"));
				mMediaInfo.mFilePath=UriMessage.substring(UriMessage.indexOf(":")+1);
			}
		}
		return mMediaInfo;
	}

	/**
	 * Same split for a URI that is already parsed, except that every "length:" text is removed
	 * from the fragment, so "#length:12" gives the description "12".
	 */
	public static MediaInfo formToMediaInfo (URI uri){
		MediaInfo mMediaInfo =new MediaInfo();
		String scheme = uri.getScheme();
		String fileName = uri.getRawSchemeSpecificPart();
		String desscript = uri.getFragment();
		mMediaInfo.scheme=scheme;
		mMediaInfo.mFilePath=fileName;
		mMediaInfo.mDescript=desscript.replaceAll("length:","");
		return mMediaInfo;
	}


	/**
	 * True only when the body parses as a URI whose scheme is one of the audio, image or video
	 * names; a body that does not parse gives false.
	 */
	public static boolean isFileMessage (String body) {
        boolean result = false;
        URI mURI;
        try{
            mURI = new URI(body);
        } catch(URISyntaxException e){
            System.gc();
            return result;
        }catch (Exception e) {
			System.gc();
			return result;
		}
        if(isAudio (mURI) || isImage (mURI) || isVideo (mURI)){
            result = true;
        }
        return result;
    }

	/**
	 * A case-sensitive prefix test on the raw body, unlike isVideo(String), which lowercases first
	 * and also accepts "mp4" and "3gp".
	 */
	public static boolean isFileVideo (String body) {
		boolean isVideo = false;
		StringHelper.isText(body);
		if (body.startsWith("video")) {
			isVideo = true;
		}
		return isVideo;
	}

	public static boolean isFileImage (String body) {
		boolean isImage = false;
		StringHelper.isText(body);
		if (body.startsWith("image")) {
			isImage = true;
		}
		return isImage;
	}

	public static boolean isFileAudio (String body) {
		boolean isAudio = false;
		StringHelper.isText(body);
		// Accepts only the "audio" and "mp3" prefixes, so bodies starting with "aac" or "amr",
		// which isAudio accepts, give false here.
		if (body.startsWith("audio")||body.startsWith("mp3")) {
			isAudio = true;
		}
		return isAudio;
	}


	public static boolean isAudio (URI uri) {
		String scheme = uri.getScheme();
		return isAudio (scheme);
	}

	/**
	 * An exact, case-sensitive match, unlike isImage and isVideo, which lowercase the type first,
	 * so "MP3" gives false here.
	 */
	public static boolean isAudio (String type) {
		return type != null
				&& (type.equals ("aac") || type.equals ("amr") || type.equals ("audio") || type.equals ("mp3"));
	}

	public static boolean isImage (URI uri) {
		String scheme = uri.getScheme ();
		return isImage (scheme);
	}

	public static boolean isImage (String type) {
		boolean result = false;

		if (type != null) {
			type = type.toLowerCase ();
			if (type.equals ("image") || type.equals ("jpg") || type.equals ("jpeg") || type.equals ("png")
					|| type.equals ("gif")) {
				result = true;
			}
		}

		return result;
	}

	public static boolean isVideo (URI uri) {
		String scheme = uri.getScheme ();
		return isVideo (scheme);
	}

	public static boolean isVideo (String type) {
		boolean result = false;

		if (type != null) {
			type = type.toLowerCase ();
			if (type.equals ("3gp") || type.equals ("mp4") || type.equals ("video")) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Maps a file extension to its media group, for example "JPG" to "image" and "amr" to "audio";
	 * any other value comes back lowercased, so "PDF" gives "pdf".
	 */
	public static String mimeName (String file) {
		file = file.toLowerCase ();
		if (file.equals ("amr") || file.equals ("aac") || file.equals ("mp3")) {
			file = "audio";
		} else if (file.equals ("mp4") || file.equals ("3gp")) {
			file = "video";
		} else if (file.equals ("jpeg") || file.equals ("jpg") || file.equals ("png") || file.equals ("gif")) {
			file = "image";
		}

		return file;
	}


	public static void writeTime (Message msg, long time) {
		DelayInformation delay = new DelayInformation (new Date (time));
		msg.addExtension (delay);
	}
	
	public static void writeTime (Message msg, Date time) {
		DelayInformation delay = new DelayInformation (time);
		msg.addExtension (delay);
	}

	/**
	 * 获取消息时间
	 *
	 * @param msg
	 * @return
	 */
	public static Date messageTime (Message msg, Date defaultDate) {
		Date mTimestamp;
		// Only an x extension in the jabber:x:delay namespace that was parsed as DelayInformation
		// is used. Otherwise defaultDate is returned, and when that is null the TimeManager clock
		// supplies the time.
		PacketExtension pTime = msg.getExtension ("x", "jabber:x:delay");
		if (pTime instanceof DelayInformation) {
			mTimestamp = ((DelayInformation) pTime).getStamp ();
		} else {
			mTimestamp = defaultDate != null ? defaultDate : new Date (TimeManager.getInstance ().getTime ());
		}
		return mTimestamp;
	}
	
	/**
	 * 消息为xhtml格
	 *
	 * @param msg
	 * @return
	 */
	public static boolean isXHTMLMessage(Message msg) {
		// The three format checks read the same x element and differ only in the format value they
		// expect; a message without that element gives false.
		DefaultPacketExtension ext = (DefaultPacketExtension) msg.getExtension("x", "message:type");
		boolean isxhtml = ext != null && ext.getValue("format").equals("html");
		return isxhtml;
	}

	/**
	 * 消息为url格式
	 *
	 * @param msg
	 * @return
	 */
	public static boolean isURLMessage(Message msg) {
		DefaultPacketExtension ext = (DefaultPacketExtension) msg.getExtension("x", "message:type");
		boolean isurl = ext != null && ext.getValue("format").equals("url");
		return isurl;
	}

	/**
	 * 消息为text格式
	 *
	 * @param msg
	 * @return
	 */
	public static boolean isTextMessage(Message msg) {
		DefaultPacketExtension ext = (DefaultPacketExtension) msg.getExtension("x", "message:type");
		boolean istext = ext != null && ext.getValue("format").equals("text");
		return istext;
	}




}
