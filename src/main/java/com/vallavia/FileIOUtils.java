/*
 * Reads and writes small UTF-8 text files kept in one fixed folder on external storage. Both
 * methods resolve the name through settingFile, so a value written under a name is read back under
 * the same name. Failures never reach the caller as exceptions.
 */
package com.vallavia;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Small text settings kept as files under <sd>/trafficeye_ol/data/user/, e.g. "setting" holds the
 * start-page number.
 */
public class FileIOUtils {

	private static File settingFile(String name) {
		return new File(Environment.getExternalStorageDirectory()
				+ "/trafficeye_ol/data/user/" + name);
	}

	/**
	 * Returns the file's text, or null when it is missing or cannot be read.
	 */
	public static String readFromSDSetting(String name) {
		File f = settingFile(name);
		if (!f.exists())
			return null;
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				// The buffer is sized from the file length at this moment. The loop keeps reading
				// because one read may return fewer bytes than asked.
				byte[] buf = new byte[(int) f.length()];
				int n = 0;
				while (n < buf.length) {
					int r = in.read(buf, n, buf.length - n);
					if (r < 0)
						break;
					n += r;
				}
				// Only the n bytes actually read are decoded, so a file that shrank while open
				// gives its shorter text.
				return new String(buf, 0, n, "UTF-8");
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.v("FileIOUtils", "read " + name + " failed: " + e);
			return null;
		}
	}

	/**
	 * Replaces the file's text with content. A failure is only logged.
	 */
	public static void writeFileToSDSetting(String content, String name) {
		File f = settingFile(name);
		// Creates the whole folder chain first, because the stream cannot be opened when the
		// folder does not exist.
		f.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(content.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.v("FileIOUtils", "write " + name + " failed: " + e);
		}
	}
}
