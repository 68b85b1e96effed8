/*
 * Plain holder for the scheme, file path and description that MessageUtil parses from a media
 * message body.
 */
package com.quarafen.core.smackext;

public class MediaInfo {

	public String scheme;
	public String mFilePath;
	public String mDescript;
}
