/*
 * Downloads the pin icon images that the loaded hunts and themes need into a local pin_icons
 * directory and registers each one as a Bitmap in SessionDataStoreManager. The constructor gathers
 * the file names and creates the directory on the calling thread; doInBackground fetches the files
 * one by one, and onPostExecute tells the HuntsDownloadManager that the batch is done. A cached
 * file is reused unless overwriteEverything is set, in which case it is fetched again. A failure
 * for one icon comes back as a string and does not stop the others.
 */
package com.calnetix.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.melletix.entities.PinIcon;
import com.melletix.entities.Theme;
import com.melletix.entities.TreasureHunt;
import com.melletix.utility.Constants;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.ThemesDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

public class DownloadPinIconsAsyncTask extends AsyncTask {

	private static final String TAG = "DownloadPinIconsAsyncTask";
	HuntsDownloadManager manager;
	HashSet<String> iconNames;
	String dirPath;
	
	/**
	 * When true, existing files are deleted and fetched again instead of decoded from disk.
	 */
	boolean overwriteEverything = false;
	
	public DownloadPinIconsAsyncTask(HuntsDownloadManager manager, boolean overwriteEverything) {
		this.manager = manager;
		this.overwriteEverything = overwriteEverything;
		
		iconNames = new HashSet<String>();
		// The folder sits next to the one FilesDownloader returns for (1, 1) and is named
		// pin_icons.
		dirPath = FilesDownloader.getDir(1, 1).getParent() + "/pin_icons";
		
		File dir = new File(dirPath);
		
		if (!dir.exists() || !dir.isDirectory()) {
			dir.mkdirs();
		}
		
		// The set merges icons shared by several hunts, so each file is fetched once.
		for (TreasureHunt th : SessionDataStoreManager.getTreasureHuntList()) {
			for (PinIcon pi : th.getPinIcons()) {
				if (!iconNames.contains(pi.getName())) {
					iconNames.add(pi.getName());
				}
			}
		}
        
		int numberOfThemes = ThemesDownloadManager.getInstance().getNumberOfThemes();
		
		for (int i = 0; i < numberOfThemes; i++) {
		    Theme currentTheme = ThemesDownloadManager.getInstance().getThemeAtPosition(i);
		    
		    // Only themes with both related play theme ids at zero get the two generated names;
		    // for example, id 42 yields 42_pin_default.png and 42_pin_selected.png.
		    if (currentTheme != null && currentTheme.getRelatedPlayThemeID() == 0 && currentTheme.getRelatedPlayThemeIDPartner() == 0) {
		        String defaultPin = String.format("%d_pin_default.png", currentTheme.getId());
	            
		        if (!iconNames.contains(defaultPin)) {
		            iconNames.add(defaultPin);
		        }
		        
		        String selectedPin = String.format("%d_pin_selected.png", currentTheme.getId());
	            
                if (!iconNames.contains(selectedPin)) {
                    iconNames.add(selectedPin);
                }
		    }
		}
	}

	@Override
	protected Object doInBackground(Object... nothing) {
		// Each result string is ignored; the icons are fetched one after another on the task's
		// worker thread.
		for (String iconName : iconNames) {
			downloadPinIconBitmap(iconName);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// Runs on the UI thread after every icon has been tried, whether or not each one
		// succeeded.
		manager.downloadedPinIcons();
		super.onPostExecute(result);
	}
	
	private String downloadPinIconBitmap(String fileName) {
		
		File file = new File(dirPath, fileName);
		
		// Names whose canonical path leaves the directory, such as ../x.png, are refused before
		// any file access or request.
		if (!isWithinPinIconsDir(file)) {
			String errorText = String.format("Invalid pin icon name: %s", fileName);
			Log.e(TAG, errorText);
			return errorText;
		}
		
		if (file.exists()) {
			if (!overwriteEverything) {
				Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
				SessionDataStoreManager.addPinIcon(fileName, bmp);
				return "SUCCESS";
			} else {
				// the existing file is deleted when everything has to be overwritten
				file.delete();
			}
		}

	    InputStream input = null;
	    OutputStream output = null;
	    HttpURLConnection connection = null;
	    try {
	        // an empty name fails here and is reported as an error
	        fileName.charAt(0);
	        
	        // The URL path includes Constants.displayDencitySize, so the variant fetched depends
	        // on that value.
	        String fileUrl =  Constants.BlobRootUrl 
	        		+ "pins/android_pin_icons/"
	        		+ Constants.displayDencitySize
                    + "/" + fileName;
	        URL url = new URL(fileUrl);
	        connection = (HttpURLConnection) url.openConnection();
	        connection.connect();
	        // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
	        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
	            String errorText = String.format("Server returned HTTP %s %s for url: %s", connection.getResponseCode(), connection.getResponseMessage(), fileUrl);
	            Log.e(TAG, errorText);
	            return errorText;
	        }

	        Log.v(TAG, String.format("downloadFile pre write for file %s", fileName));
	        
	        input = connection.getInputStream();
	        output = new FileOutputStream(file);

	        Log.v(TAG, String.format("downloadFile post write for file %s", fileName));
	        
	        // Copies in 4 KB chunks until read returns -1 at the end of the stream.
	        byte data[] = new byte[4096];
	        int count;
	        while ((count = input.read(data)) != -1) {
	            output.write(data, 0, count);
	        }
	        
	    } catch (Exception e) {
	        // a partial file must not be taken for a cached icon on a later run
	        file.delete();
	        return e.toString();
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
	    
		// The file is decoded only after the finally block has closed the output stream, so all
		// written bytes are on disk.
		if (file != null) {
			Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
			SessionDataStoreManager.addPinIcon(fileName, bmp);
		}
		
		return "SUCCESS";
	}
	
	private boolean isWithinPinIconsDir(File file) {
		try {
			String basePath = new File(dirPath).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator stops a sibling such as pin_icons_old from passing the
			// prefix test.
			return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
