package com.quarafen.core.util;

import java.io.File;

public final class FileHelper {

	private FileHelper() {
	}

	public static String getSuffix(File file) {
		return getSuffix(file.getName());
	}

	/**
	 * The extension after the last dot, without the dot; "" when there is none.
	 */
	public static String getSuffix(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot + 1);
	}
}
