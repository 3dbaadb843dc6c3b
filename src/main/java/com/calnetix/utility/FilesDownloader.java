package com.calnetix.utility;

import android.os.AsyncTask;
import android.util.Log;

import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.ThemeManager;
import com.melletix.interfaces.IFileDownloaderListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Downloads files into one folder of the app's data folder (the folder FileDownloader uses):
 * a theme's resources go to "<themeId>_<version>", other files to a named sub-folder such as
 * "overlays". Each file is fetched on a background thread and reported to the listener on the
 * main thread, by file name.
 */
public class FilesDownloader {

	private static final String TAG = "FilesDownloader";

	private File destinationDir;
	/**
	 * -1 marks the subfolder constructor. Then no missing-resources bookkeeping is done on
	 * success.
	 */
	private int themeId = -1;
	private IFileDownloaderListener listener;

	/**
	 * Downloads still running; onStart is sent when the first begins and onFinish when the last
	 * ends.
	 */
	private int runningDownloads = 0;

	public FilesDownloader(int themeId, int version, IFileDownloaderListener listener) {
		this.destinationDir = getDir(themeId, version);
		this.themeId = themeId;
		this.listener = listener;
	}

	public FilesDownloader(String subfolder, IFileDownloaderListener listener) {
		this.destinationDir = getDirForSubfolder(subfolder);
		this.listener = listener;
	}

	/**
	 * The app's data folder, holding the theme folders "<id>_<version>" and the named
	 * sub-folders.
	 */
	public static File getFilesDir() {
		// The empty name makes this FileDownloader's folder itself, not a sub-folder of it.
		return FileDownloader.getDir(MainApplicationClass.getAppContext(), "");
	}

	/**
	 * The folder of a theme's resources; it is not created here, so exists() tells whether that
	 * version was downloaded.
	 */
	public static File getDir(int themeId, int version) {
		// Theme 3, version 7 gives the folder "3_7".
		return new File(getFilesDir(), themeId + "_" + version);
	}

	public static File getDirForSubfolder(String subfolder) {
		return new File(getFilesDir(), subfolder);
	}

	public static File getFilesDirectory(int themeId, int version) {
		return getDir(themeId, version);
	}

	public static String getResourcesLocalDir(int themeId, int version) {
		return getDir(themeId, version).getPath();
	}

	/**
	 * Returns the file's text, or null when it cannot be read.
	 */
	public static String readFromFile(File file) {
		StringBuilder text = new StringBuilder();
		try {
			// Line breaks of any kind become '\n' and a trailing one is dropped. "a\r\nb\n" gives
			// "a\nb".
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			boolean first = true;
			while ((line = br.readLine()) != null) {
				if (!first)
					text.append('\n');
				text.append(line);
				first = false;
			}
			br.close();
		} catch (IOException e) {
			Log.e(TAG, "Error reading " + file.getPath() + ": " + e.getMessage());
			return null;
		}
		return text.toString();
	}

	/**
	 * Deletes the folder with everything in it.
	 */
	public static boolean deleteDirectory(File directory) {
		// listFiles gives null when the path is not a readable folder. Then only the path itself
		// is deleted. The result tells only whether the top folder went.
		File[] files = directory.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory())
					deleteDirectory(file);
				else
					file.delete();
			}
		}
		return directory.delete();
	}

	/**
	 * Downloads one file on AsyncTask's default executor.
	 */
	public void download(String url, String fileName) {
		// On the default executor these tasks run one after another, not at the same time.
		new DownloadFileTask(url, fileName).execute();
	}

	/**
	 * Downloads one file on the given pool, so many files run at once; shutting the pool down
	 * stops the files still waiting in it.
	 */
	public void downloadInParallel(String url, String fileName, ThreadPoolExecutor poolExecutor) {
		new DownloadFileTask(url, fileName).executeOnExecutor(poolExecutor);
	}

	private class DownloadFileTask extends AsyncTask<Void, Void, Boolean> {

		private String url;
		private String fileName;

		DownloadFileTask(String url, String fileName) {
			this.url = url;
			this.fileName = fileName;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute and onPostExecute both run on the main thread, so this counter needs no
			// lock.
			runningDownloads++;
			if (runningDownloads == 1 && listener != null)
				listener.onStart();
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			return downloadFile(url, fileName);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				// The file is on disk now, so a resumed theme download need not fetch it again.
				if (themeId != -1)
					ThemeManager.getInstance().removeFileFromMissingResources(themeId, fileName);
				if (listener != null)
					listener.onFileProcessed(fileName);
			} else {
				if (listener != null)
					listener.onFileDownloadError(fileName);
			}
			// The count is lowered only after the file's own callback, so onFinish always follows
			// the last onFileProcessed or onFileDownloadError.
			runningDownloads--;
			if (runningDownloads == 0 && listener != null)
				listener.onFinish();
		}
	}

	/**
	 * Runs on a background thread. A file that fails half-way is deleted, so a theme folder only
	 * counts complete files.
	 */
	private boolean downloadFile(String fileUrl, String fileName) {
		// Several pool threads may get here at once. If another one made the folder first, mkdirs
		// fails but the folder is there.
		if (!destinationDir.exists())
			destinationDir.mkdirs();
		File file = new File(destinationDir, fileName);

		Log.v(TAG, String.format("Downloading file from URL: %s", fileUrl));
		boolean success = false;
		InputStream input = null;
		OutputStream output = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(fileUrl).openConnection();
			connection.connect();
			// Only 200 counts. On any other code no output file is opened, so an older copy with
			// this name stays untouched.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, String.format("Server returned HTTP %s for url: %s", connection.getResponseCode(), fileUrl));
			} else {
				input = connection.getInputStream();
				output = new FileOutputStream(file);
				// Copies in 4 KB chunks.
				byte data[] = new byte[4096];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				// Set only after the whole body has been copied. Errors while closing afterwards
				// are ignored.
				success = true;
			}
		} catch (Exception e) {
			Log.e(TAG, String.format("Error while downloading file from URL: %s (%s)", fileUrl, e.toString()));
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (IOException ignored) {
			}
			if (connection != null)
				connection.disconnect();
		}

		// output is non-null only when the file was opened here, so a partial file is removed but
		// an existing file is left alone when the connection failed first.
		if (!success && output != null)
			file.delete();
		return success;
	}
}
