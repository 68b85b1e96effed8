/*
 * Builds and hands out the per-account folder tree under a base directory. initAppFile sets the
 * base, then loadmakeFiles moves the base to external storage when it is present, appends the
 * account, and creates the avator, card, chat, tmp and photos subfolders. Each getter derives its
 * path from the current appFile, so results differ before and after that call.
 */
package com.pet.client;

import com.pet.client.util.FileUtils;
import com.quarafen.core.cache.Cache;

import java.io.File;

public final class ClientCache extends Cache {

	File appFile;

	public void initAppFile(File _appFile) {
		
		appFile = _appFile;
	}

	@Override
	public File getAppFile() {
		return appFile;
	}

	@Override
	public File getAvatorFile() {
		return new File(getAppFile() + File.separator + "avator");
	}

	@Override
	public File getCardFile() {
		return new File(getAppFile() + File.separator + "card");
	}

	@Override
	public File getChatFile() {
		return new File(getAppFile() + File.separator + "chat");
	}

	@Override
	public File getUserTmp() {
		return new File(getAppFile() + File.separator + "tmp");
	}

	@Override
	public File getPhotos() {

		return new File(getAppFile() + File.separator + "photos");
	}

	@Override
	public void loadmakeFiles() {
		// initAppFile must have run first, because a null appFile throws NullPointerException
		// here.
		File dataDir = new File(appFile.toString());

		if (FileUtils.isExitsSdcard()) {
			dataDir = new File(FileUtils.getExitsSdcard() + File.separator
					+ "pet" + File.separator + "data" + File.separator + PetApplication.getInstance().getPackageName());
		}
		if (!dataDir.exists()) {
			dataDir.mkdir();
		}
		// Reassigning appFile is what makes the getters below resolve inside the account folder.
		appFile = new File(dataDir + File.separator + getAccount());
		if(!appFile.exists()){
			appFile.mkdirs();
		}
		File tmp_avator = getAvatorFile();
		if (!tmp_avator.exists()) {
			tmp_avator.mkdir();
		}
		File tmp_card = getCardFile();
		if (!tmp_card.exists()) {
			tmp_card.mkdir();
		}
		File tmp_chat = getChatFile();
		if (!tmp_chat.exists()) {
			tmp_chat.mkdir();
		}
		File tmp_tmp = getUserTmp();
		if (!tmp_tmp.exists()) {
			tmp_tmp.mkdir();
		}
		File tmp_photos = getPhotos();
		if (!tmp_photos.exists()) {
			tmp_photos.mkdir();
		}
	}
}
