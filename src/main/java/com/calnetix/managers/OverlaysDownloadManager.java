/*
 * Downloads overlay images for the assignments held by StockAssignmentsDownloadManager into the
 * "overlays" subfolder. downloadOverlays collects the overlay names not yet on disk and starts one
 * FilesDownloader per name, all sharing downloadListener. That listener counts processed files
 * against filesToDownload and reports success through the registered IDownloadCallback. The link
 * set and counters are reset on each downloadOverlays call, so registerCallback should come first.
 * When nothing is missing, onSuccess is called directly.
 */
package com.calnetix.managers;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.melletix.entities.TreasureAssignment;
import com.melletix.interfaces.IDownloadCallback;
import com.melletix.interfaces.IFileDownloaderListener;
import com.melletix.utility.Constants;
import com.melletix.utility.Logger;
import com.melletix.webservice.servicecalls.GetAllStockAssignmentsServiceCall;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 
 * This manager is used for downloading assignment Overlays.
 *
 */
public class OverlaysDownloadManager {

	private static String TAG = "OverlaysDownloadManager";

	private Set<String> links;
	private static final int REPORT_SUCCESS = 0;
	private static final int REPORT_ERROR = 1;
	private static final int REPORT_CANCEL = 2;
	private IDownloadCallback callback;

	/**
	 * filesToDownload is fixed when downloads start, and filesDownloaded rises once per processed
	 * file. Success is reported only when the two become equal.
	 */
	private int filesDownloaded, filesToDownload;

	private static OverlaysDownloadManager instance = null;
	private GetAllStockAssignmentsServiceCall serviceCall = null;

	/**
	 * singleton method
	 * 
	 * @return instance
	 */
	public static OverlaysDownloadManager getInstance() {
		Utils.checkIfSingletonsAlive();

		if (instance == null) {
			instance = new OverlaysDownloadManager();
		}

		return instance;
	}

	/**
	 * private constructor
	 */
	private OverlaysDownloadManager() {
	}

	/*
	 * destroy manager
	 */
	public void onDestroy() {
		// Drops any queued report messages so that none reach the handler after the manager is
		// torn down.
		handler.removeMessages(REPORT_SUCCESS);
		handler.removeMessages(REPORT_ERROR);
		handler.removeMessages(REPORT_CANCEL);
	}

	/**
	 * handler for report messages; report messages are ignored
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REPORT_SUCCESS:
					break;
				case REPORT_ERROR:
					break;
				case REPORT_CANCEL:
					break;
				default:
					super.handleMessage(msg);
			}
		}
	};

	/**
	 * Register callback from activity
	 * 
	 * @param cb callback set by activity
	 */
	public synchronized void registerCallback(IDownloadCallback cb) {
		// A null argument leaves the existing callback in place rather than clearing it.
		if (cb != null) callback = cb;
	}

	/**
	 * Download Assignments Overlays. 
	 * Overlays that already exist in the overlays folder are skipped.
	 */
	public void downloadOverlays() {
		cancelServiceCall();	

		// A set, so assignments sharing one overlay name queue it only once: two assignments
		// pointing at "a.png" produce a single download.
		links = new HashSet<String>();

		ArrayList<TreasureAssignment> assignments = StockAssignmentsDownloadManager.getInstance().getAryAssignments();
		for(TreasureAssignment ta : assignments) {
			if(ta.getOverlayImage() != null) {
				// Backslashes are stripped from the stored name. The literal text "null" and the
				// empty string are then skipped as meaning no overlay.
				String link = ta.getOverlayImage().replace("\\", "");
				if(link != null && !"null".equals(link) && !"".equals(link)) {
					File overlaysDir = FilesDownloader.getDirForSubfolder("overlays");
					// When the overlays folder is unavailable or absent, every named overlay is
					// queued, since none can be on disk yet.
					if(overlaysDir == null || !overlaysDir.exists()) {
						links.add(link);
					}
					else {
						String imgPath = overlaysDir.getPath() + "/" + link;
						File file = new File(imgPath);
						// A directory at the target path counts as missing, so the name is
						// downloaded again.
						if(!file.exists() || file.isDirectory())
							links.add(link);
					}
				}
			}
		}

		filesToDownload = links.size();
		filesDownloaded = 0;
		if(filesToDownload > 0) {
			for(String s : links) {
				Log.d(TAG, "Link: " + s);
				FilesDownloader downloader = new FilesDownloader("overlays", downloadListener);
				// The remote path puts the screen density bucket after "overlays/nl/", and the
				// file is saved under the same name s.
				downloader.download(Constants.BlobRootUrl + "overlays/nl/" + Constants.displayDencitySize + "/" + s, s);
			}
		}
		else {
			// With nothing to fetch, success is reported at once, because no listener event would
			// ever advance the counter.
			try {
				callback.onSuccess();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * listener that listens FilesDownloader messages
	 */
	private IFileDownloaderListener downloadListener = new IFileDownloaderListener() {
		
		@Override
		public void onStart() {
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onFileDownloadError(String errorMessage) {
			Log.e(TAG, String.format("onFileDownloadError: %s", errorMessage));

			if (callback != null) {
				try {
					// An error leaves filesDownloaded unchanged and is only forwarded to the
					// callback.
					callback.onError(errorMessage);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFileProcessed(String fileName) {
			Log.v(TAG, String.format("onFileProcessed (%d/%d): %s", (filesDownloaded + 1), filesToDownload, fileName));
			filesDownloaded++;
			// Example: with three links, the third processed file makes 3 == 3 and triggers
			// onSuccess. A RemoteException from that call is swallowed.
			if(filesToDownload == filesDownloaded) {
				if (callback != null) {
					try {
						callback.onSuccess();
					} catch (RemoteException e) {
					}
				}
			}
			Log.d(TAG, "OVERLAYS: File downloaded! " + filesDownloaded + "/" + filesToDownload);
		}
	};

	/**
	 * Cancel the running service call
	 */
	private void cancelServiceCall() {
		try {
			if (serviceCall != null) {
				serviceCall.cancel(true);
				serviceCall = null;
			}
		} catch (Exception ex) {
			Logger.log("StockAssignmentsDownloadManager.cancelServiceCall() error: " + ex.getMessage(), 10);
		}
	}
}
