package com.calnetix.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

/**
 * Loads one image from a folder of the app's data folder, downloading it first from urlBase when
 * it is not there (or always, when forced), and hands it to the owner on the main thread together
 * with the tag given here (for example the ImageView to fill).
 */
public class LoadImageTask extends AsyncTask<Void, Void, Drawable> {

	/**
	 * The owner of a LoadImageTask: gives the Context to load with and receives the image, which
	 * is null when it could be neither found nor downloaded.
	 */
	public interface ILoadsImage {
		Context getContext();

		void onImageLoaded(Drawable image, Object tag);
	}

	private ILoadsImage owner;
	private String localDir;
	private String urlBase;
	private String fileName;
	private Object tag;
	private boolean forceDownload;

	/**
	 * Uses a copy already in the folder when there is one.
	 */
	public LoadImageTask(ILoadsImage owner, String localDir, String urlBase, String fileName, Object tag) {
		this(owner, localDir, urlBase, fileName, tag, false);
	}

	/**
	 * @param forceDownload
	 *            true to download the file even when a copy is already in the folder
	 */
	public LoadImageTask(ILoadsImage owner, String localDir, String urlBase, String fileName, Object tag, boolean forceDownload) {
		this.owner = owner;
		this.localDir = localDir;
		this.urlBase = urlBase;
		this.fileName = fileName;
		this.tag = tag;
		this.forceDownload = forceDownload;
	}

	@Override
	protected Drawable doInBackground(Void... nothing) {
		if (forceDownload) {
			// Runs on the background thread and may go to the network. The task holds the owner
			// until onPostExecute.
			return FileDownloader.getImageAfterDownload(owner.getContext(), localDir, urlBase, fileName);
		}
		return FileDownloader.getImage(owner.getContext(), localDir, urlBase, fileName);
	}

	@Override
	protected void onPostExecute(Drawable image) {
		// Main thread. The tag comes back unchanged, so an owner running several tasks can tell
		// which result belongs where.
		owner.onImageLoaded(image, tag);
	}
}
