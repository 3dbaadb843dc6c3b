/*
 * Fetches localized images through LoadImageTask: each theme's image into a "<id>_<version>_misc"
 * subfolder, and each distinct purchase doodle into a shared "doodles" subfolder.
 * downloadEverything picks the mode from PreferencesManager's images version. At 0 only files
 * missing on disk are fetched. Any other value re-fetches everything and then resets the version
 * to 0. Every started task is kept in a list so cleanup can cancel them. The class acts as the
 * ILoadsImage host, supplying its context and ignoring loaded images.
 */
package com.calnetix.managers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.melletix.entities.Theme;
import com.melletix.utility.Constants;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.LoadImageTask;
import com.calnetix.utility.Utils;

import java.io.File;
import java.util.ArrayList;

public class LocalizedImagesDownloadManager implements LoadImageTask.ILoadsImage {

	private Context context;
	/**
	 * Holds every task started by this instance so cleanup can cancel them; it is never cleared
	 * here.
	 */
	private ArrayList<LoadImageTask> loadImageTasks = new ArrayList<LoadImageTask>();
	
	
	public LocalizedImagesDownloadManager(Context context) {
		this.context = context;
	}
	
	/**
	 * Cancels every task started so far with interruption allowed.
	 */
	public void cleanup() {
		// Stop all the image loading tasks that have started up.
        if (loadImageTasks != null) {
            for (LoadImageTask loadImageTask : loadImageTasks) {
                if (loadImageTask != null)
                    loadImageTask.cancel(true);
            }
        }
	}
	
	public void downloadEverything() {
		// A non-zero images version forces a full re-download, after which the version goes back
		// to 0, so later calls fetch only missing files.
		if (PreferencesManager.getInstance().getImagesVersion() == 0)
			downloadMissingFiles();
		else {
			forceDownloadEverything();
			PreferencesManager.getInstance().setImagesVersion(0);
		}
	}
	
	/**
	 * Queues a download only for images whose file is absent; when the theme or doodles folder
	 * does not exist, every image for it is queued without further checks.
	 */
	private void downloadMissingFiles()
	{
		String language = Utils.getInternationalLocale();
		ArrayList<String> lstDoodles = new ArrayList<String>();

		int numberOfThemes = ThemesDownloadManager.getInstance().getNumberOfThemes();
		for (int i = 0; i < numberOfThemes; i++) {
			Theme currentTheme = ThemesDownloadManager.getInstance().getThemeAtPosition(i);
			if (currentTheme != null) {
				String themeImage = currentTheme.getThemeImage();
	        	
	        	// The subfolder name comes from theme id and version, so theme 7 at version 3 uses
	        	// "7_3_misc" and a new theme version gets a fresh folder.
	        	File dir = FilesDownloader.getDirForSubfolder(String.format("%d_%d_misc", currentTheme.getId(), currentTheme.getVersion()));
	        	if (dir.exists() && dir.isDirectory()) {
	        		File file = new File(dir, themeImage);
	        		if (!file.exists() || !file.isFile()) {
	        			// Images come from Constants.BlobRootUrl +
	        			// "generic/<language>/<density>/", with the file name themeImage.
	        			LoadImageTask loadImageTask = new LoadImageTask(this, String.format("%d_%d_misc", currentTheme.getId(), currentTheme.getVersion()), Constants.BlobRootUrl + "generic/" + language + "/" + Constants.displayDencitySize + "/", themeImage, null, true);
	    				loadImageTask.execute();		    				
	    				loadImageTasks.add(loadImageTask);
	        		}
	        	} else {
					LoadImageTask loadImageTask = new LoadImageTask(this, String.format("%d_%d_misc", currentTheme.getId(), currentTheme.getVersion()), Constants.BlobRootUrl + "generic/" + language + "/" + Constants.displayDencitySize + "/", themeImage, null, true);
    				loadImageTask.execute();		    				
    				loadImageTasks.add(loadImageTask);
	        	}
					        	
				// Doodles are gathered across themes first, so a doodle shared by several themes
				// is fetched once; null or blank names are skipped.
				String currentDoodle = currentTheme.getPurchaseDoodle();
				if (currentDoodle != null && currentDoodle.trim().length() > 0 && !lstDoodles.contains(currentDoodle)) {					
					lstDoodles.add(currentDoodle);
				}
			}
		}
				
		// Second pass: one check and at most one download per distinct doodle in the doodles
		// folder.
		for (String oneDoodle : lstDoodles) {									
			File dir = FilesDownloader.getDirForSubfolder("doodles");
        	if (dir.exists() && dir.isDirectory()) {
        		File file = new File(dir, oneDoodle);
        		if (!file.exists() || !file.isFile()) {
        			LoadImageTask loadImageTask = new LoadImageTask(this,"doodles" , Constants.BlobRootUrl + "generic/" + language + "/" + Constants.displayDencitySize + "/", oneDoodle, null, true);
    				loadImageTask.execute();		    				
    				loadImageTasks.add(loadImageTask);
        		}
        	} else {
        		LoadImageTask loadImageTask = new LoadImageTask(this, "doodles", Constants.BlobRootUrl + "generic/" + language + "/" + Constants.displayDencitySize + "/", oneDoodle, null, true);
				loadImageTask.execute();		    				
				loadImageTasks.add(loadImageTask);
        	}	        	
		}
	}
	
	/**
	 * Same walk as downloadMissingFiles, but every theme image and distinct doodle is queued
	 * whether or not its file already exists.
	 */
	private void forceDownloadEverything() {
		String language = Utils.getInternationalLocale();
		ArrayList<String> lstDoodles = new ArrayList<String>();

		int numberOfThemes = ThemesDownloadManager.getInstance().getNumberOfThemes();
		for (int i = 0; i < numberOfThemes; i++) {
			Theme currentTheme = ThemesDownloadManager.getInstance().getThemeAtPosition(i);
			if (currentTheme != null) {
				String themeImage = currentTheme.getThemeImage();
	        	
	        	LoadImageTask loadImageTask = new LoadImageTask(this, String.format("%d_%d_misc", currentTheme.getId(), currentTheme.getVersion()), Constants.BlobRootUrl + "generic/" + language + "/" + Constants.displayDencitySize + "/", themeImage, null, true);
				loadImageTask.execute();		    				
				loadImageTasks.add(loadImageTask);
					        	
				String currentDoodle = currentTheme.getPurchaseDoodle();
				if (currentDoodle != null && currentDoodle.trim().length() > 0 && !lstDoodles.contains(currentDoodle)) {										
					lstDoodles.add(currentDoodle);
				}
			}
		}
				
		for (String oneDoodle : lstDoodles) {									
			LoadImageTask loadImageTask = new LoadImageTask(this, "doodles", Constants.BlobRootUrl + "generic/" + language + "/" + Constants.displayDencitySize + "/", oneDoodle, null, true);
			loadImageTask.execute();		    				
			loadImageTasks.add(loadImageTask);
		}
	}
	
	/**
	 * Nothing is done once an image has loaded.
	 */
	@Override
	public void onImageLoaded(Drawable image, Object tag) {
		
	}

	@Override
	public Context getContext() {
		return context;
	}


}
