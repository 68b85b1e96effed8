/*
 * Places each account's cache in a folder named after the account, next to wherever this class was
 * loaded from, and builds fixed subfolders under it. The constructor creates the account folder;
 * loadmakeFiles creates four of the five subfolders (not photos); every getter returns a new File
 * built from rootFile.
 */
package com.quarafen.core.cache;

import com.quarafen.core.util.StringUtils2;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public final class SysCache extends Cache {

	File rootFile;

	public SysCache(String account) {
		super(account);
		// The code source is the jar file or classes directory, so its parent is the folder
		// holding it; for a jar at /app/lib/x.jar the account folder is created in /app/lib.
		File parent = classpathRoot().getParentFile();// 上级目录
		File userFile = new File(parent + File.separator
				+ StringUtils2.parseName(account));

		if (!userFile.exists()) {
			userFile.mkdir();
		}
		rootFile = userFile;
	}

	private static File classpathRoot() {
		URL location = SysCache.class.getProtectionDomain().getCodeSource().getLocation();
		try {
			// toURI decodes escapes such as %20 that getPath would keep, so getPath is used only
			// if the URL is not a valid URI.
			return new File(location.toURI());
		} catch (URISyntaxException e) {
			return new File(location.getPath());
		}
	}

	public void loadmakeFiles() {
		File mFile = getCardFile();
		if (!mFile.exists()) {
			// 不存在则创建
			mFile.mkdir();
		}

		mFile = getAvatorFile();
		if (!mFile.exists()) {
			// 不存在则创建
			mFile.mkdir();
		}

		mFile = getChatFile();
		if (!mFile.exists()) {
			// 不存在则创建
			mFile.mkdir();
		}
		
		mFile = getUserTmp();
		if (!mFile.exists()) {
			// 不存在则创建
			mFile.mkdir();
		}
	}

	public File getUserTmp(){
		return new File(getAppFile() + File.separator + "tmp");
	}

	public File getAppFile() {
		return rootFile;
	}

	public File getCardFile() {
		return new File(getAppFile() + File.separator + "vcard");
	}

	public File getAvatorFile() {
		return new File(getAppFile() + File.separator + "avator");
	}

	public File getChatFile() {
		return new File(getAppFile() + File.separator + "chat");
	}
	
	public File getPhotos() {
		return new File(getAppFile() + File.separator + "photos");
	}
}
