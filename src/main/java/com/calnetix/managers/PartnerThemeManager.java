/*
 * Fetches partner themes from the web service, keeps each theme's resource files on the device,
 * and serves those files as drawables. The theme 2 listener stores calnetixTheme and the theme 4
 * resources listener stores theme; both then call downloadThemeResources, while the plain theme 4
 * listener only stores the result. downloadThemeResources skips the work when the theme folder
 * already holds enough files. Otherwise it queues downloads on a fresh thread pool, and
 * fileDownloaderListener counts completions against resTotalCount to notify the IThemeManager
 * listener and the progress listener. missingResources remembers each theme's last queued batch so
 * a later call can reuse it, and the image methods decode files from the same per-theme,
 * per-version folder.
 */
package com.calnetix.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.Toast;

import com.melletix.entities.Theme;
import com.melletix.entities.ThemeItem;
import com.melletix.entities.ThemeRegion;
import com.melletix.entities.ThemeResource;
import com.melletix.interfaces.DownloadProgressListener;
import com.melletix.interfaces.IFileDownloaderListener;
import com.melletix.interfaces.IThemeManager;
import com.melletix.utility.Constants;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetThemeRequest;
import com.melletix.webservice.servicecalls.GetPartnerThemeServiceCall;
import com.calnetix.entities.ResourceInfo;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Handles downloading partner Themes
 * 
 *
 */
public class PartnerThemeManager {
	
	public static final String TAG = "PartnerThemeManager";
	
	private static PartnerThemeManager instance;
		
	private Theme calnetixTheme = null, theme = null;	
	
	private HashSet<ResourceInfo> resInfos = null;
	/**
	 * resTotalCount and resProcessedCount are shared with fileDownloaderListener, which fires
	 * onSucceed when they become equal. Both are reset whenever downloadThemeResources queues a
	 * batch.
	 */
	private int resTotalCount = 0, resProcessedCount = 0, lastPercent = -1;
	
	private IThemeManager listener;
	/**
	 * Receives per-file progress and failures. It is optional, since every use is null-checked.
	 */
	public DownloadProgressListener progressListener = null;
	private FilesDownloader fileDownloader;
	/**
	 * Replaced on every batch, after the previous pool is shut down with shutdownNow.
	 */
	public ThreadPoolExecutor poolExecutor;

	/**
	 * Keyed by theme id, then by resource name. Each value holds the resources last queued for
	 * that theme, and its presence sends the next downloadThemeResources call for that theme down
	 * the cache branch.
	 */
	public HashMap<Integer, HashMap<String, ResourceInfo>> missingResources = null;

	public boolean insideGeoGrid = false;

	public boolean shouldShowPopup = true;
	
	/**
	 * private constructor
	 */
	private PartnerThemeManager() {
		
	}
	
	/**
	 * Singleton
	 * 
	 * @return instance
	 */
	public static PartnerThemeManager getInstance() {
		Utils.checkIfSingletonsAlive();
		
		if (instance == null) 
			instance = new PartnerThemeManager();
		
		return instance;
	}
	
	/**
	 * Set listener
	 * 
	 * @param listener
	 */
	public void setListener(IThemeManager listener) {		
		this.listener = listener;
	}
	
	/**
	 * Remove listener
	 */
	public void removeListener() {
		this.listener = null;
	}

	/**
	 * Remove progress listener
	 */
	public void removeProgressListener() {
		this.progressListener = null;
	}

	/**
	 * Set progress listener
	 *
	 * @param progressListener
	 */
	public void setProgressListener(DownloadProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Get Partner Calnetix Theme -> Theme 2
	 */
	private static int PARTNER_THEME_ID = 2;
	private GetPartnerThemeServiceCall getThemeServiceCall;
	public void downloadPartnerCalnetixTheme() {
		// The result arrives in partnerCalnetixThemeListener, which stores the theme and starts
		// its resource download. getThemeServiceCall is overwritten by each of the three download
		// methods, so it refers only to the latest call.
		getThemeServiceCall = new GetPartnerThemeServiceCall(MainApplicationClass.getAppContext(), partnerCalnetixThemeListener);
		getThemeServiceCall.execute(new GetThemeRequest(PARTNER_THEME_ID));
	}
	
	/**
	 * Get User's Active Partner Theme -> Theme 4
	 */
	public static int PARTNER_THEME_RESOURCES_ID = 4; 
	public void downloadPartnerThemeWithoutResources() {
		// Only fetches and stores theme 4; no resource files are downloaded on this path.
		getThemeServiceCall = new GetPartnerThemeServiceCall(MainApplicationClass.getAppContext(), partnerThemeListener);
		getThemeServiceCall.execute(new GetThemeRequest(PARTNER_THEME_RESOURCES_ID));
	}
	
	/**
	 * Get User's Active Partner Theme -> Theme 4 With Resources
	 */
	public void downloadPartnerThemeResources() { 
		getThemeServiceCall = new GetPartnerThemeServiceCall(MainApplicationClass.getAppContext(), partnerThemeResourcesListener);
		getThemeServiceCall.execute(new GetThemeRequest(PARTNER_THEME_RESOURCES_ID));
	}
	
	/**
	 * 
	 * @return Calnetix Theme
	 */
	public Theme getCalnetixTheme() {
		return calnetixTheme;
	}

	/**
	 * Set Calnetix Theme
	 * 
	 * @param calnetixTheme
	 */
	public void setCalnetixTheme(Theme calnetixTheme) {
		this.calnetixTheme = calnetixTheme;
	}

	/**
	 * 
	 * @return partner Theme
	 */
	public Theme getTheme() {
		return theme;
	}

	/**
	 * Set Theme
	 * 
	 * @param theme
	 */
	public void setTheme(Theme theme) {
		this.theme = theme;
	}

	/**
	 * Listener for Calnetix Theme
	 */
	private IServiceInvokeListener partnerCalnetixThemeListener = new IServiceInvokeListener() {
		
		@Override
		public void onCallSuccess(Object value) {
			Log.i(TAG, "partnerThemeListener.onCallSuccess()");
			
			// The cast expects the service call to deliver a Theme. A null result leaves
			// calnetixTheme null, downloads nothing and calls no listener.
			calnetixTheme = (Theme) value;
			if(calnetixTheme != null)
				downloadThemeResources(calnetixTheme);
		}
		
		@Override
		public void onCallStart() {
			Log.i(TAG, "partnerThemeListener.onCallStart()");
			
			if(listener != null)
				listener.onStart();
		}
		
		@Override
		public void onCallNotSuccess(long errorID, String errorMessage) {
			Log.e(TAG, String.format("partnerThemeListener.onCallNotSuccess(%d, %s)", errorID, errorMessage));
			
			if(listener != null)
				listener.onFailed(errorMessage);
		}
		
		@Override
		public void onCallCancel() {
			Log.e(TAG, "partnerThemeListener.onCallCancel()");
			
			if(listener != null)
				listener.onCancel();			
		}
	};
	
	/**
	 * Listener for th. resources
	 */
	private IServiceInvokeListener partnerThemeResourcesListener = new IServiceInvokeListener() {
		
		@Override
		public void onCallSuccess(Object value) {
			Log.i(TAG, "partnerThemeResourcesListener.onCallSuccess()");
			
			// Writes the same theme field as the plain theme 4 listener, so whichever call returns
			// last wins.
			theme = (Theme) value;		
			if(theme != null) 
				downloadThemeResources(theme);			
		}
		
		@Override
		public void onCallStart() {
			Log.i(TAG, "partnerThemeListener.onCallStart()");
			
			if(listener != null)
				listener.onStart();
		}
		
		@Override
		public void onCallNotSuccess(long errorID, String errorMessage) {
			Log.e(TAG, String.format("partnerThemeListener.onCallNotSuccess(%d, %s)", errorID, errorMessage));
			
			if(listener != null)
				listener.onFailed(errorMessage);
		}
		
		@Override
		public void onCallCancel() {
			Log.e(TAG, "partnerThemeListener.onCallCancel()");
			
			if(listener != null)
				listener.onCancel();			
		}
	};
	
	/**
	 * General listener
	 */
	private IServiceInvokeListener partnerThemeListener = new IServiceInvokeListener() {
		
		@Override
		public void onCallSuccess(Object value) {
			Log.i(TAG, "partnerThemeResourcesListener.onCallSuccess()");
			
			// Failures and cancels still reach listener, but success notifies nobody; callers read
			// the result through getTheme.
			theme = (Theme) value;			
		}
		
		@Override
		public void onCallStart() {
			Log.i(TAG, "partnerThemeListener.onCallStart()");
			
			if(listener != null)
				listener.onStart();
		}
		
		@Override
		public void onCallNotSuccess(long errorID, String errorMessage) {
			Log.e(TAG, String.format("partnerThemeListener.onCallNotSuccess(%d, %s)", errorID, errorMessage));
			
			if(listener != null)
				listener.onFailed(errorMessage);
		}
		
		@Override
		public void onCallCancel() {
			Log.e(TAG, "partnerThemeListener.onCallCancel()");
			
			if(listener != null)
				listener.onCancel();			
		}
	};

	/**
	 * listener for file downloader that retr. Theme Resources
	 */
	private IFileDownloaderListener fileDownloaderListener = new IFileDownloaderListener() {
		
		@Override
		public void onStart() {
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onFileDownloadError(String errorMessage) {
			// Errors go only to progressListener and do not advance resProcessedCount.
			if(progressListener != null) {
				Log.d("ThemeManager", "onFileDownloadError");
				progressListener.onFileDownloadFail(errorMessage);
			}
		}

		/**
		 * Synchronized because files are downloaded in parallel threads
		 */
		@Override
		public synchronized void onFileProcessed(String fileName) {
			// Example: with resTotalCount 40 and resProcessedCount starting at 37, three calls are
			// needed; the third makes 40 == 40 and fires onSucceed. Every call also passes the
			// updated count to progressListener.
			Log.v(TAG, String.format("onFileProcessed (%d/%d): %s", (resProcessedCount + 1), resTotalCount, fileName));
			resProcessedCount++;
			
			if(resTotalCount == resProcessedCount) {
				if(listener != null)
					listener.onSucceed();
			}
			
			if(progressListener != null)
				progressListener.onFileProcessed(fileName, resProcessedCount, resTotalCount);
		}
	};
	
	/**
	 * Get only missing Theme Resources URLs
	 * 
	 * @param t Theme
	 * @return HashSet<ResourceInfo> Array of file names to be downloaded
	 */
	private HashSet<ResourceInfo> getMissingResourcesURLs(Theme t) {
		// Builds the set lazily, so a theme whose resources all exist on disk yields null rather
		// than an empty set. Each file is looked up in the theme's version folder by resource
		// name, and URLs always use the "nl" segment.
		HashSet<ResourceInfo> retVal = null;
		
		String baseUrl = t.getBaseDir();
		
		for (ThemeRegion tr : t.getThemeRegions()) {			
			if (tr != null) {
				for(ThemeItem ti : tr.getThemeItems()) {
					for(ThemeResource tRes : ti.getItemResources()) {
						File file = new File(FilesDownloader.getDir(t.getId(), t.getVersion()), tRes.getName());
						if (!file.exists()) {
							String namePart = tRes.getName();																														
							// Example: resource "top bar.png" in theme 4 becomes baseDir +
							// "nl/4a/" + density + "/top%20bar.png".
							String url = baseUrl + "nl/" + t.getId() + "a/" + Constants.displayDencitySize + "/" + namePart.replaceAll(" ", "%20");
							Log.d(TAG, "getMissingResources: " + url);
							ResourceInfo info = new ResourceInfo(url, tRes.getName());
							if (retVal == null)
								retVal = new HashSet<ResourceInfo>();
							
							retVal.add(info);
						}
					}
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Download theme resources in parallel using ThreadPoolExecutor
	 * 
	 * @param t
	 */
	private void downloadThemeResources(Theme t) {
		File dir = FilesDownloader.getDir(t.getId(), t.getVersion());
		
		// The folder counts as complete when it holds at least as many entries as the theme
		// declares, and extra entries count too. Example: 52 entries against 50 declared files
		// reports success with progress 52 of 50.
		if(dir.exists() && dir.isDirectory() && dir.list().length >= t.getNumberOfFiles()) {
			Log.d(TAG, "Theme resources already downloaded. Num files on file system: " + dir.list().length + " --- total count of Theme files: " + t.getNumberOfFiles());
			
			if(listener != null)
				listener.onSucceed();
			
			if(progressListener != null)
				progressListener.onFileProcessed(null, dir.list().length, t.getNumberOfFiles());
		} else {
			// Taken together, the tests hold only when missingResources exists and has an entry
			// for this theme id. The first call for a theme therefore takes the else branch.
			if(missingResources != null && ((missingResources == null || missingResources.get(t.getId()) != null))) { //there is a CACHE for this Theme
				Log.d(TAG, "Theme has CACHE: getting only missing resources");
				
				setMissingResources(missingResources.get(t.getId()));
				
				if(missingResources == null) {
					missingResources = new HashMap<Integer, HashMap<String, ResourceInfo>>();
				}
				
		    	resTotalCount = t.getNumberOfFiles();		
		    	// Everything outside the cached batch is counted as already processed. Example: 50
		    	// declared files and 6 cached entries start the count at 44, so six completions
		    	// reach 50 and fire onSucceed.
		    	resProcessedCount = (t.getNumberOfFiles() - resInfos.size()); //only missing resources are fetched, the rest count as processed
		    	lastPercent = -1;
		
		    	fileDownloader = new FilesDownloader(t.getId(), t.getVersion(), fileDownloaderListener);
		        if(poolExecutor != null)
		        	poolExecutor.shutdownNow();
		        // shutdownNow on the old pool interrupts its running tasks and drops queued ones
		        // before the new batch starts. With this bounded queue, ThreadPoolExecutor adds
		        // threads beyond the ten core ones only after 1500 tasks are waiting, up to twenty
		        // in all.
		        poolExecutor = new ThreadPoolExecutor(10, 20, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1500));
		        
		    	HashMap<String, ResourceInfo> mi = new HashMap<String, ResourceInfo>();
		    	for(ResourceInfo info : resInfos) {
		    		mi.put(info.getResourceName(), info);
		    		fileDownloader.downloadInParallel(info.getResourceUrl(), info.getResourceName(), poolExecutor);
		    	}
		    	
		    	// The cache entry is replaced with the batch just queued, keyed by resource name,
		    	// so the next call reuses it instead of rebuilding URLs.
		    	missingResources.put(t.getId(), mi);
			} else {
				Log.d(TAG, "No CACHE for this theme: getting all resources");
				
				resInfos = getThemeResourcesURLs(t);
		    	// Downloads start only when the collected set matches the theme's declared file
		    	// count. Otherwise no download starts and no listener is called.
		    	if(resInfos != null && resInfos.size() == t.getNumberOfFiles()) {
		    		if(missingResources == null) {
		    			missingResources = new HashMap<Integer, HashMap<String, ResourceInfo>>();
		    		}
		    		
			    	resTotalCount = resInfos.size();		
			    	resProcessedCount = 0;
			    	lastPercent = -1;
			
			    	fileDownloader = new FilesDownloader(t.getId(), t.getVersion(), fileDownloaderListener);
			        if(poolExecutor != null)
			        	poolExecutor.shutdownNow();
			        poolExecutor = new ThreadPoolExecutor(10, 20, 10, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1500));
			        
			    	HashMap<String, ResourceInfo> mi = new HashMap<String, ResourceInfo>();
			    	for(ResourceInfo info : resInfos) {
			    		mi.put(info.getResourceName(), info);
			    		fileDownloader.downloadInParallel(info.getResourceUrl(), info.getResourceName(), poolExecutor);
			    	}
			    	
			    	missingResources.put(t.getId(), mi);
		    	}
			}		
		}
	}
	
	/**
	 * Set missing resources from Theme that are in CACHE but not on Device
	 * 
	 * @param mi
	 */
	public void setMissingResources(HashMap<String, ResourceInfo> mi) {
		// Copies the map's values into a fresh set. Only a non-empty result replaces resInfos, so
		// an empty map keeps the previous batch.
		HashSet<ResourceInfo> res = new HashSet<ResourceInfo>();
		
		Iterator<String> it = mi.keySet().iterator();
		while(it.hasNext()) {
			String key = it.next();
			ResourceInfo info = mi.get(key);
			res.add(info);
		}
		
		if(res.size() > 0)
			resInfos = res;
		
		Log.d(TAG, "getting resources from CACHE, count: " + res.size());	
	}
	
	/**
	 * Returns all Themes's resources 
	 * 
	 * @param t Theme
	 * @return HashSet<ResourceInfo> Array of ResourceInfo object to be downloaded
	 */
	private HashSet<ResourceInfo> getThemeResourcesURLs(Theme t) {
		HashSet<ResourceInfo> retVal = new HashSet<ResourceInfo>();
		
		// The language segment defaults to "nl" and switches to the lowercased device locale when
		// the theme supports it. Otherwise a long toast tells the user, and "nl" is kept.
		String url, baseUrl, lang = "nl"; //set default lang to nl
		
		baseUrl = t.getBaseDir();			
		
		if(t != null) {
			if(t.isLanguageSupported(Constants.locale)) { //if supported get current device lang
				lang = Constants.locale.toLowerCase();
				Log.d(TAG, "Language " + lang + " supported.");
			} else
				Toast.makeText(MainApplicationClass.getAppContext(), "Your language (" + Constants.locale.toLowerCase() + ") is not yet supported.", Toast.LENGTH_LONG).show();
			
			if(t.getThemeRegions() != null) {
				for (ThemeRegion tr : t.getThemeRegions()) {			
					if (tr != null) {
						for(ThemeItem ti : tr.getThemeItems()) {
							for(ThemeResource tRes : ti.getItemResources()) {
								if(tRes != null && tRes.getName() != null) {																														
									// Same URL layout as getMissingResourcesURLs but with the
									// chosen language. Example: with lang "de", "top bar.png" in
									// theme 4 becomes baseDir + "de/4a/" + density +
									// "/top%20bar.png". Null resources and those with no name are
									// skipped.
									url = baseUrl + lang + "/" + t.getId() + "a/" + Constants.displayDencitySize + "/" + tRes.getName().replaceAll(" ", "%20");							
									Log.d(TAG, url);
									ResourceInfo info = new ResourceInfo(url, tRes.getName());
									retVal.add(info);
								}
							}
						}
					}
				}
			}
		}
		
		// Callers get null rather than an empty set when no named resource is found, and
		// downloadThemeResources then starts nothing.
		if(retVal.size() == 0)
			retVal = null;
		
		return retVal;
	}
	
	/**
	 * Cancel threads which download theme resources.
	 */
	public static void cancelFileDownloadThreads() {
		// Interrupts running tasks and discards queued ones. The pool stays referenced but accepts
		// no new tasks, so a later batch relies on downloadThemeResources creating a new pool.
		if(PartnerThemeManager.getInstance().poolExecutor != null) {
			PartnerThemeManager.getInstance().poolExecutor.shutdownNow();
		}
	}

	/**
	 * Method fetches and returns BitmapDrawable from Theme Item 
	 * Theme specific
	 * 
	 * @param t Theme 
	 * @param item ThemeItem
	 * @return BitmapDrawable
	 */
	public BitmapDrawable getImageForItem(Theme t, ThemeItem item) {
		BitmapDrawable drawable = null;
		
		// Only the item's first resource is shown.
		if(t != null && item != null && item.getItemResources().size() != 0) {
			String fileName = item.getItemResources().get(0).getName();
			
			if(fileName != null && !"".equals(fileName)) {
				drawable = getImageForFileName(t, fileName);
			}
		}
		
		return drawable;
	}

	/**
	 * Method fetches and returns BitmapDrawable from Theme Item 
	 * Theme specific + needs regionName and itemName to unambiguously define
	 * 
	 * @param t Theme 
	 * @param regionName String
	 * @param itemName String
	 * @return BitmapDrawable
	 */
	public BitmapDrawable getImageForRegionAndItemName(Theme t, String regionName, String itemName) {
		// Yields null when the region or item is not found, which getImageForItem turns into a
		// null drawable.
		ThemeItem item = getThemeItem(t, regionName, itemName);		
		return getImageForItem(t, item);
	}
	
	/**
	 * Method fetches and returns BitmapDrawable of Theme resource file
	 * Theme specific
	 * 
	 * @param t Theme
	 * @param fileName Name of th. resource file
	 * @return BitmapDrawable
	 */
	public BitmapDrawable getImageForFileName(Theme t, String fileName) {
		BitmapDrawable drawable = null;
		
		if(t != null) {
			try {
				File f = new File(FilesDownloader.getDir(t.getId(), t.getVersion()), fileName);
				
				if(f.exists()) {					
					BitmapFactory.Options options = new BitmapFactory.Options();
					// RGB_565 uses two bytes per pixel and has no alpha channel, half the memory
					// of ARGB_8888, but transparency is lost.
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					Bitmap b = BitmapFactory.decodeFile(f.getPath(), options);
					drawable = new BitmapDrawable(MainApplicationClass.getAppContext().getResources(), b);
				}
				else {
					Log.d(TAG, "File doesn't exist: " + f.getPath());
				}
			} catch(Exception ex) {
	 			// Any failure while decoding is logged, and the method returns null, as it does
	 			// for a missing file.
	 			Log.d(TAG, "ThemeManager.getResourceForName() " + ex.getMessage());
	 		}
		}
		
		return drawable;		
	}
	
	/**
	 * Return ThemeItem for Theme 'regionName' and 'itemName'
	 * Theme and ThemeItem specific
	 * 
	 * @param t Theme
	 * @param regionName String
	 * @param itemName String
	 * @return ThemeItem
	 */
	public ThemeItem getThemeItem(Theme t, String regionName, String itemName) {
		ThemeItem retVal = null,
				  item = null;
		if(t != null) {
			ThemeRegion region = null;
			// Region and item names are compared without regard to case, and the first match wins
			// at each level. A null name never matches.
			for(ThemeRegion tr : t.getThemeRegions()) {
				if(tr.getName() != null && tr.getName().equalsIgnoreCase(regionName)) {
					region = tr;
					break;
				}						
			}
			
			if(region != null) {
				for(ThemeItem ti : region.getThemeItems()) {
					if(ti.getName() != null && ti.getName().equalsIgnoreCase(itemName)) {						
						item = ti;
						break;
					}
				}
			}
			
			
			retVal = item;
		}
		
		return retVal;
	}
}
