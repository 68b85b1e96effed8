package com.pet.client.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * True when the external storage is mounted.
	 */
	public static boolean isExitsSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isSdcardExist() {
		return isExitsSdcard();
	}

	/**
	 * The external storage's root path.
	 */
	public static String getExitsSdcard() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Empties the app's internal cache folder.
	 */
	public static void cleanInternalCache(Context context) {
		File[] files = context.getCacheDir().listFiles();
		if (files != null) {
			for (File f : files) {
				PhotoUtils.DeleteFile(f);
			}
		}
	}

	/**
	 * Writes the bytes to the file, making its folder first.
	 */
	public static void saveFile(byte[] data, File file) throws IOException {
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	/**
	 * Deletes the folder with all it holds.
	 */
	public static void deleteDir(String path) {
		PhotoUtils.DeleteFile(new File(path));
	}

	/**
	 * True for a ".gif" address or path.
	 */
	public static boolean isGif(String url) {
		return url != null && url.toLowerCase().endsWith(".gif");
	}

	/**
	 * The file's size in bytes.
	 */
	public static long getFileSize(File file) {
		return file.length();
	}
}
