package com.calnetix.managers;

import android.content.Context;
import android.util.Log;

import com.calnetix.utility.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps JSON answers of the web service as text files, so lists and themes are at hand without a
 * network. Files live in sub-folders of the app's data folder (see FileDownloader.getDir), for
 * example "themes/themes_cache", "themes/theme_cache_<id>_<version>", "hunts/public" and
 * "hunts/user". Versioned files are named "<name>_<id>_<version>".
 */
public class FileBackupManager {

	private static final String TAG = "FileBackupManager";

	private static final String THEMES_DIRECTORY = "themes";

	private Context context;

	public FileBackupManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns the file's text, or null when it does not exist or cannot be read.
	 */
	public String loadFile(String directoryName, String fileName) {
		File file = new File(FileDownloader.getDir(context, directoryName), fileName);
		if (!file.exists() || !file.isFile()) {
			return null;
		}
		return readFile(file);
	}

	/**
	 * Writes the text into the file, creating the folder when needed. Returns false when writing
	 * fails.
	 */
	public boolean cacheFile(String directoryName, String fileName, String content) {
		boolean isSuccess = true;
		File directory = FileDownloader.getDir(context, directoryName);
		if (!directory.exists())
			directory.mkdirs();
		// An existing file of this name is overwritten, because FileOutputStream truncates it.
		File outFile = new File(directory, fileName);
		try {
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(outFile), "UTF-8");
			writer.write(content);
			writer.flush();
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "Error writing " + outFile.getPath() + ": " + e.getMessage());
			isSuccess = false;
		}
		return isSuccess;
	}

	public void deleteFile(String directoryName, String fileName) {
		File file = new File(FileDownloader.getDir(context, directoryName), fileName);
		if (file.exists())
			file.delete();
	}

	/**
	 * Deletes the files of this id whose version is lower than the given one.
	 */
	public void deletePreviousVersionsOfFile(String directoryName, int id, int version) {
		File[] files = FileDownloader.getDir(context, directoryName).listFiles();
		if (files != null) {
			for (File file : files) {
				// Files of other ids, and names without an id and version, give -1 and are kept.
				int fileVersion = getVersionOfFile(file, id);
				if (fileVersion != -1 && fileVersion < version) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Returns the first file found for this id, whatever its version, or null.
	 */
	public File getFileById(String directoryName, int id) {
		File[] files = FileDownloader.getDir(context, directoryName).listFiles();
		if (files != null) {
			for (File file : files) {
				// The order of listFiles is not defined, so with several versions cached, any one
				// of them may be returned.
				if (getVersionOfFile(file, id) != -1) {
					return file;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the highest version lower than the given one that has a file for this id, or -1.
	 */
	public int getPreviousVersion(String directoryName, int id, int version) {
		int previousVersion = -1;
		File[] files = FileDownloader.getDir(context, directoryName).listFiles();
		if (files != null) {
			for (File file : files) {
				// A -1 never beats the starting -1. Example: versions 2, 5 and 7 cached, asked for
				// 6, gives 5.
				int fileVersion = getVersionOfFile(file, id);
				if (fileVersion < version && fileVersion > previousVersion) {
					previousVersion = fileVersion;
				}
			}
		}
		return previousVersion;
	}

	/**
	 * True when there is no file of this id in exactly this version, either because nothing is
	 * cached for the id or because only another version is.
	 */
	public boolean isFileNotValid(String directoryName, int id, int version) {
		File[] files = FileDownloader.getDir(context, directoryName).listFiles();
		if (files != null) {
			for (File file : files) {
				// A cached version higher than the one asked for also counts as not valid.
				if (getVersionOfFile(file, id) == version) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Keeps a theme's full JSON as "theme_cache_<id>_<version>", the only cached version of it.
	 */
	public void cacheThemeJSON(int themeId, int version, String json) {
		// E.g. theme 12, version 3 gives "theme_cache_12_3".
		String fileName = String.format("theme_cache_%d_%d", themeId, version);
		deleteFile(THEMES_DIRECTORY, fileName);
		// Older versions are removed and newer ones are kept.
		deletePreviousVersionsOfFile(THEMES_DIRECTORY, themeId, version);
		cacheFile(THEMES_DIRECTORY, fileName, json);
	}

	/**
	 * Returns the cached full JSON of a theme, whichever version is cached, or null.
	 */
	public String loadThemeJSONFromCache(int themeId) {
		File file = getFileById(THEMES_DIRECTORY, themeId);
		if (file == null) {
			return null;
		}
		return readFile(file);
	}

	/**
	 * For a file named "<name>_<id>_<version>" returns the version, otherwise -1.
	 */
	private int getVersionOfFile(File file, int id) {
		if (file.isFile()) {
			// The id must sit between underscores just before the version at the end. For id 12,
			// "theme_cache_12_3" gives 3, but "theme_cache_112_3" gives -1.
			Matcher m = Pattern.compile("_" + id + "_(\\d+)$").matcher(file.getName());
			if (m.find()) {
				// Digits too long for an int give -1 instead of throwing.
				try {
					return Integer.parseInt(m.group(1));
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	private String readFile(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			// Sized from the file length. The loop fills it, because one read may return fewer
			// bytes.
			byte[] buffer = new byte[(int) file.length()];
			int offset = 0;
			int read;
			while (offset < buffer.length && (read = fis.read(buffer, offset, buffer.length - offset)) != -1) {
				offset += read;
			}
			fis.close();
			// Only the bytes actually read are decoded.
			return new String(buffer, 0, offset, "UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "Error reading " + file.getPath() + ": " + e.getMessage());
			return null;
		}
	}
}
