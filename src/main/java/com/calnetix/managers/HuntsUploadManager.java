/*
 * Keeps treasure hunts that could not be saved in two places at once: SessionDataStoreManager's
 * in-memory list, and one JSON file per hunt id under a hunts/uploads folder. It uploads them one
 * at a time. uploadNotSavedHunts starts a run, uploadOneHunt hands the hunt at currentPosition to
 * CreateHuntManager, and UpdateReceiver hears the resulting create-hunt broadcast, steps
 * currentPosition down and calls uploadOneHunt again. When the positions run out, the receiver is
 * unregistered, the hunt list is refreshed and each registered callback gets onSuccess through the
 * handler. The singleton's constructor reloads the cached files, so pending hunts outlive a
 * restart.
 */
package com.calnetix.managers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.melletix.entities.TreasureHunt;
import com.melletix.interfaces.IDownloadCallback;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.main.MainApplicationClass;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for uploading hunts that have not been saved yet.
 * 
 */
public class HuntsUploadManager {

	private static final String TAG = "HuntsUploadManager";
	
	/**
	 * Created on the first getInstance call; the constructor reads the cache folder, so that first
	 * call does file I/O.
	 */
	private static HuntsUploadManager instance = null;

	/**
	 * Set while a run is under way, so a second uploadNotSavedHunts call neither restarts the walk
	 * nor registers the receiver twice.
	 */
	private boolean isUpdateInProcess = false; // Upload hunt in process

	/**
	 * Counts hunts removed after a CREATE_HUNT_SUCCEED broadcast during the current run; it is
	 * only logged at the end.
	 */
	private int uploadCount;
	/**
	 * Index into SessionDataStoreManager's not-saved list of the hunt being uploaded; it counts
	 * down from the last index to -1, which ends the run.
	 */
	private int currentPosition;

	private UpdateReceiver updateReceiver = null;

	/**
	 * Relative folder name passed to getDir; each cached hunt is a file here named by its hunt id.
	 */
	private static final String HUNTS_DIRECTORY = "hunts/uploads";
	private static final int REPORT_SUCCESS = 0;
    private static final int REPORT_ERROR = 1;
    private static final int REPORT_CANCEL = 2;
	private static final String MEDIA_STORAGE_DATA_PATH = "Android/data/%s/files";
	private static final String MEDIA_INTERNAL_STORAGE_DATA_PATH = "Android/data/%s/files";

	// After the upload finishes, HuntsUploadManager reports to whoever
	// registered this callback.
	private final RemoteCallbackList<IDownloadCallback> callbacks = new RemoteCallbackList<IDownloadCallback>(); 
	/**
	 * Turns REPORT_* messages into calls on each registered callback; other message codes fall
	 * through to the default Handler behaviour.
	 */
	private final Handler handler = new Handler( ) 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			if (msg.what == REPORT_SUCCESS || msg.what == REPORT_ERROR || msg.what == REPORT_CANCEL)
			{
				// beginBroadcast and finishBroadcast must pair up, so finishBroadcast sits after
				// the loop whatever the callbacks do.
				int n = callbacks.beginBroadcast( );
				for (int i = 0; i < n; i++) {
					// A RemoteException from one callback is swallowed, so the remaining callbacks
					// are still notified.
					try {
						switch (msg.what) {
						case REPORT_SUCCESS: {
							callbacks.getBroadcastItem( i ).onSuccess( );
							break;
						}
						case REPORT_ERROR: {
							callbacks.getBroadcastItem( i ).onError("");
							break;
						}
						case REPORT_CANCEL: {
							callbacks.getBroadcastItem( i ).onCancel( );
							break;
						}
						}
					} 
					catch (RemoteException e) 	{
					}
				}

				callbacks.finishBroadcast( );
			}
			else
				super.handleMessage( msg );
		}
	};

	private Context context;
	
	// A private Constructor prevents any other class from instantiating.
	private HuntsUploadManager() {
		// Cached hunts are appended to SessionDataStoreManager here, once, when the singleton is
		// first built.
		this.context = MainApplicationClass.getAppContext();
		loadAllCachedHunts(context);
	}
	
	public static HuntsUploadManager getInstance() {
		if (instance == null)
			instance = new HuntsUploadManager();
		return instance;
	}
	
	/**
	 * Kills the callback list so no further broadcasts reach it, and drops report messages still
	 * queued.
	 */
	public void onDestroy()	{
		callbacks.kill( );
		handler.removeMessages( REPORT_SUCCESS );
		handler.removeMessages( REPORT_ERROR );
		handler.removeMessages( REPORT_CANCEL );
	}
	
	/**
	 * Null callbacks are ignored; registration is synchronized with unregisterCallback.
	 */
	public synchronized void registerCallback( IDownloadCallback cb ) {
		if( cb != null ) callbacks.register( cb );
	}

	public synchronized void unregisterCallback( IDownloadCallback cb ) {
		if( cb != null ) callbacks.unregister( cb );
	}
	
	
	/**
	 * Adds the hunt to the in-memory list and writes its JSON to a file named by its hunt id, so
	 * it is reloaded after a restart; null is ignored.
	 */
	public void addNotSavedHunt(TreasureHunt hunt) {
		if (hunt != null) {
			SessionDataStoreManager.addNotSavedHunt(hunt);
			cacheHunt(MainApplicationClass.getAppContext(), hunt.getHuntId(), hunt.toJSONObject().toString());
		}
	}
	
	public void uploadNotSavedHunts() {
		// With nothing pending, callbacks still get onSuccess right away, after the hunt list
		// refresh is requested.
		if (SessionDataStoreManager.getNotSavedHuntCount() == 0) {
			HuntsDownloadManager.getInstance().refreshHuntList();
			handler.sendEmptyMessage( REPORT_SUCCESS );
			Log.i(TAG, "0 hunts for upload, skipping...");
		} else if (!isUpdateInProcess) {
			// The receiver goes up before the first hunt is sent, so the first create-hunt
			// broadcast is not missed.
			registerReceiver();
			isUpdateInProcess = true;
			uploadCount = 0;
			// Walking from the last index down means removing the hunt at currentPosition never
			// shifts the indices still to visit; with three hunts the run visits 2, 1, 0 and stops
			// at -1.
			currentPosition = SessionDataStoreManager.getNotSavedHuntCount() - 1;
			uploadOneHunt();
		}
	}
	
	/**
	 * Sends at most one hunt and returns; the next step comes from UpdateReceiver, except that a
	 * null entry is skipped by recursing at once.
	 */
	private void uploadOneHunt() {
		Log.d(TAG, String.format("Upload one hunt .."));
		if (currentPosition >= 0) {
			TreasureHunt huntToUpload = SessionDataStoreManager.getNotSavedHunt(currentPosition);
			if (huntToUpload != null) {
				try {
					String huntString = huntToUpload.toJSONObject().toString();
					Log.d(TAG, huntString);
					JSONObject jsonObj = new JSONObject(huntString);
					CreateHuntManager.getInstance().createHunt(jsonObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				currentPosition--;
				uploadOneHunt();
			}
		} else {
			// End of the run: the walk has passed index 0, so the flag clears and the receiver
			// registered at the start is removed.
			isUpdateInProcess = false;
			MainApplicationClass.getAppContext().unregisterReceiver(updateReceiver);
			HuntsDownloadManager.getInstance().refreshHuntList();
			handler.sendEmptyMessage( REPORT_SUCCESS );
			Log.d(TAG, String.format("Uploaded %d hunts", uploadCount));
		}
	}
	
	/**
	 * Looks the hunt up by id; a position of -1 means it is not pending, and false is returned
	 * with nothing deleted; otherwise both the list entry and its cache file are removed.
	 */
	public boolean deleteNotSavedHunt(String huntId) {
		boolean result = false;
		int position = SessionDataStoreManager.getNotSavedHuntPosition(huntId);
		if (position > -1) {
			SessionDataStoreManager.removeNotSavedHunt(position);
			deleteHunt(context, huntId);
			result = true;
		}
		return result;
	}
	
	private void registerReceiver( ) {
		if (updateReceiver == null) {
			updateReceiver = new UpdateReceiver( );
		}
		
		IntentFilter filter = new IntentFilter( );
		filter.addAction( "CREATE_HUNT_SUCCEED" );
		filter.addAction( "CREATE_HUNT_CANCEL" );
		filter.addAction( "CREATE_HUNT_ERROR" );
		// Only broadcasts from senders holding CalnetixConstants.APP_BROADCAST_PERMISSION are
		// delivered; the same receiver object is reused across runs.
		MainApplicationClass.getAppContext().registerReceiver( updateReceiver, filter, CalnetixConstants.APP_BROADCAST_PERMISSION, null );
	}
	
	/**
	 * Advances the upload walk on each create-hunt outcome broadcast.
	 */
	private class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only success removes the hunt from the list and deletes its cache file; after cancel
			// or error the hunt stays pending for a later run, while the walk still moves on.
			if (intent.getAction( ).equals( "CREATE_HUNT_SUCCEED" )) {
				// Remove from SessionDataStore list and cache file 
				String huntId = SessionDataStoreManager.getNotSavedHunt(currentPosition).getHuntId();
				// The id is read on the line above first, since after this removal the entry at
				// currentPosition is gone.
				SessionDataStoreManager.removeNotSavedHunt(currentPosition);
				deleteHunt(context, huntId);
				uploadCount++;
			} else if (intent.getAction( ).equals( "CREATE_HUNT_CANCEL" )) {
				
			} else if (intent.getAction( ).equals( "CREATE_HUNT_ERROR" )){
				
			}
			// Upload next hunt
			currentPosition--;
			uploadOneHunt();
		}
	}
	
	
	
	/**
	 * Joins the resolved folder path and file name, adding a slash only when the path does not
	 * already end in one.
	 */
	private String filePath(Context context, String directoryName, String fileName) {
		String directoryPath = getDirPath(context, directoryName);
		if (!directoryPath.endsWith("/")) {
			directoryPath += "/";
		}
		return directoryPath + fileName;
	}

	/**
	 * Resolves dirName under Android/data/<package>/files on external storage when it is mounted,
	 * otherwise under the app's cache dir; the folder is not created here.
	 */
	private File getDir(Context context, String dirName)
	{
		File cacheDir;
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			String mediaStorageDataPath = String.format(MEDIA_STORAGE_DATA_PATH, context.getPackageName());
			// An external_sd folder at the storage root selects MEDIA_INTERNAL_STORAGE_DATA_PATH
			// instead of MEDIA_STORAGE_DATA_PATH as the format.
			File isInternalStorage = new File (sdDir.getPath() + "/external_sd");
			
			if (isInternalStorage.exists()) {
				String InternalmediaStorageDataPath = String.format(MEDIA_INTERNAL_STORAGE_DATA_PATH, context.getPackageName());
				cacheDir = new File(sdDir, InternalmediaStorageDataPath + "/" + dirName);
			} else {
				cacheDir = new File(sdDir, mediaStorageDataPath + "/" + dirName);				
			}
        }
		else
			cacheDir = new File(context.getCacheDir().getPath() + "/" + dirName);
		return cacheDir;
	}

	private String getDirPath(Context context, String dirName)
	{
		return getDir(context, dirName).getPath();
	}


	/**
	 * Writes huntContent to a file named fileName in the hunts folder, creating the folder first
	 * and replacing any old file; returns false when writing throws IOException.
	 */
	private boolean cacheHunt(Context context, String fileName, String huntContent)
	{
		boolean isSuccess = true;
		String directoryName = HUNTS_DIRECTORY;
		File directory = getDir(context, directoryName);
		if (!directory.exists())
			directory.mkdirs();
		File outFile = new File(filePath(context, directoryName, fileName));
		if (outFile.exists())
			outFile.delete();
		try
		{
			FileWriter fout = new FileWriter(outFile);
			fout.append(huntContent);
			fout.flush();
			fout.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * Removes a hunt's cache file if present; a missing file is not an error.
	 */
	private void deleteHunt(Context context, String fileName) {
		String directoryName = HUNTS_DIRECTORY;
		File directory = getDir(context, directoryName);
		if (!directory.exists())
			directory.mkdirs();
		File outFile = new File(filePath(context, directoryName, fileName));
		if (outFile.exists())
			outFile.delete();
	}
	
	/**
	 * Parses each regular file in the hunts folder as a TreasureHunt and appends it to
	 * SessionDataStoreManager; listFiles gives null when the folder is missing, and then nothing
	 * is loaded.
	 */
	private void loadAllCachedHunts(Context context) {
		File directory = getDir(context, HUNTS_DIRECTORY);
		File[] file = directory.listFiles();
		if (file != null) {
			for (int i = 0; i < file.length; i++) {
				if (file[i].isFile()) {
					try {
						FileInputStream fis = new FileInputStream(file[i]);
						byte[] buffer = new byte[1024];
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						int read;
						while ((read = fis.read(buffer)) != -1) {
							// Chunks are collected as bytes and decoded once, so a multi-byte
							// character split across a chunk boundary stays whole.
							bytes.write(buffer, 0, read);
						}
						fis.close();
						// A file that cannot be read or parsed is skipped, and the remaining files
						// still load.
						JSONObject jsonObj = new JSONObject(new String(bytes.toByteArray()));
						TreasureHunt hunt = new TreasureHunt(jsonObj);
						SessionDataStoreManager.addNotSavedHunt(hunt);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		Log.d(TAG, String.format("Loaded %d hunts for saving", SessionDataStoreManager.getNotSavedHuntCount()));
	}
}
