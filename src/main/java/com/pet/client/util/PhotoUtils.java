package com.pet.client.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class PhotoUtils {

	private PhotoUtils() {
	}

	/**
	 * Decodes the picture at 1/sample of its size.
	 */
	public static Bitmap createBitmap(String path, int sample) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Saves the picture as a JPEG in the app's photo folder and returns its path, or null when it
	 * can't be written.
	 */
	public static String savePhotoToSDCard(Bitmap bitmap) {
		File dir = new File(Environment.getExternalStorageDirectory(), "pet" + File.separator + "photo");
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
			out.close();
			return file.getPath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Deletes the pictures saved in the app's photo folder.
	 */
	public static void deleteImageFile() {
		DeleteFile(new File(Environment.getExternalStorageDirectory(), "pet" + File.separator + "photo"));
	}

	/**
	 * Deletes the pictures taken to be sent.
	 */
	public static void deleteSendImage() {
		DeleteFile(new File(Environment.getExternalStorageDirectory(), "pet" + File.separator + "send"));
	}

	/**
	 * Deletes the file, or the folder with all it holds.
	 */
	public static void DeleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				DeleteFile(child);
			}
		}
		file.delete();
	}
}
