/*
 * Static helpers that check, write and delete files by bare name in the app's private files
 * directory. All of them resolve names through the given Context, so existFile, saveFile and
 * deleteFile agree on the location.
 */
package com.welvivan.module;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Files by plain name in the app's private files directory.
 */
public class FileManager {
	public static boolean existFile(Context context, String name) {
		return context.getFileStreamPath(name).exists();
	}

	/**
	 * Writes the rest of in to the file, replacing it. in is left open for the caller.
	 */
	public static void saveFile(Context context, String name, InputStream in) throws IOException {
		// MODE_PRIVATE replaces any existing content, so an exception part-way through leaves a
		// shortened file, not the old one.
		FileOutputStream output = context.openFileOutput(name, Context.MODE_PRIVATE);
		try {
			byte[] buffer = new byte[1024];
			int len;
			// Only len bytes are written because the last read may fill the buffer only partly.
			while ((len = in.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
		} finally {
			output.close();
		}
	}

	/**
	 * False when the file did not exist.
	 */
	public static boolean deleteFile(Context context, String name) {
		return context.deleteFile(name);
	}
}
