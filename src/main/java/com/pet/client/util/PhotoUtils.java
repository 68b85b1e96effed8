package com.pet.client.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.pet.client.ui.CropImageActivity;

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
	 * Decodes the picture scaled down to fit width by height.
	 */
	public static Bitmap createBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		return createBitmap(path, sample);
	}

	/**
	 * True when the picture is bigger than an avatar or pet photo needs, so it is cropped first.
	 */
	public static boolean bitmapIsLarge(Bitmap bitmap) {
		return bitmap != null && (bitmap.getWidth() > 400 || bitmap.getHeight() > 400);
	}

	/**
	 * Opens the camera to take a picture into the app's folder for pictures to send (request
	 * code 1) and returns the picture's path.
	 */
	public static String takePicture(Activity activity) {
		File dir = new File(Environment.getExternalStorageDirectory(), "pet" + File.separator + "send");
		dir.mkdirs();
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, 1);
		return file.getPath();
	}

	/**
	 * Lets the user pick a picture file, a GIF among others (request code 4).
	 */
	public static void showFileChooser(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		activity.startActivityForResult(intent, 4);
	}

	/**
	 * Opens the crop screen on the picture (request code 2); it answers with the cropped
	 * picture's path in the extra "path".
	 */
	public static void cropImage(Activity activity, Context context, String path) {
		activity.startActivityForResult(new Intent(context, CropImageActivity.class).putExtra("path", path), 2);
	}

	/**
	 * Saves the picture as a JPEG in the app's photo folder and returns its path, or null when it
	 * can't be written.
	 */
	public static String savePhotoToSDCard(Bitmap bitmap) {
		return savePhotoToSDCard(bitmap, new File(Environment.getExternalStorageDirectory(), "pet" + File.separator + "photo").getPath());
	}

	/**
	 * The same, into the given folder.
	 */
	public static String savePhotoToSDCard(Bitmap bitmap, String dirPath) {
		File dir = new File(dirPath);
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
