/*
 * Holds a key-to-text map of translations for the current locale. loadTranslations reads the
 * strings file on a background AsyncTask, and onPostExecute stores the result, or an empty map
 * when none came back. Until then getTranslation returns the unescaped empty string.
 * getTranslationsMapFromFileOffline reads the same file offline and returns it without updating
 * the stored map.
 */
package com.calnetix.managers;

import android.content.Context;
import android.os.AsyncTask;

import com.melletix.utility.Constants;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.FileDownloader;
import com.calnetix.utility.Utils;

import java.util.HashMap;

public class TranslationManager {
	/**
	 * Taken when the instance is created and used by the background task.
	 */
	private Context context = MainApplicationClass.getAppContext();
	private HashMap<String,String> translations;

	private static TranslationManager instance = null;

	private TranslationManager() {

    }

	public static TranslationManager getInstance()
	{
		Utils.checkIfSingletonsAlive();
		if (instance == null)
		{
			instance = new TranslationManager();
		}
		return instance;
	}
	
	public void loadTranslations() {
        // The locale picks both the local folder and the download URL, e.g. locale "en" gives
        // folder "strings/en" and URL BlobRootUrl + "strings/en/".
        String language = Utils.getInternationalLocale();
		LoadTranslationTask loadImageTask = new LoadTranslationTask("strings/"+language, Constants.BlobRootUrl+"strings/"+language+"/", "Localizable.strings");
		loadImageTask.execute();
	}
	
	public HashMap<String, String> getTranslationsMapFromFileOffline(Context context) {
        String language = Utils.getInternationalLocale();
		HashMap<String, String> retVal = FileDownloader.getTextFileAsHashMapOffline(
				context, "strings/"+language, Constants.BlobRootUrl+"strings/"+language+"/", "Localizable.strings");
		if (retVal==null){
			retVal=new HashMap<String, String>();
		}
		return retVal;
	}
	
	public String getTranslation(String key) {
		String result = "";
		if (translations!=null) {
			// A missing key or a null value leaves the empty string, which is still passed through
			// unescape.
			if (translations.containsKey(key) && translations.get(key)!=null) {
				result = translations.get(key);
			}
		}
		return Utils.unescape(result);
	}

	public String getStockAssignmentTitle(String stocktypeId) {
		// e.g. type id "3" gives key "StockAssignment3Title"; a null id returns "" without a
		// lookup.
		return (stocktypeId==null)?"":getTranslation(String.format("StockAssignment%sTitle", stocktypeId));
	}

	public String getStockAssignmentDescription(String stocktypeId) {
		return (stocktypeId==null)?"":getTranslation(String.format("StockAssignment%sDescription", stocktypeId));
	}

	public String getStockAssignmentAnswer(String stocktypeId, int answerNum) {
		// e.g. type id "3" with answerNum 2 gives key "StockAssignment3Answer2".
		return (stocktypeId==null)?"":getTranslation(String.format("StockAssignment%sAnswer%d", stocktypeId, answerNum));
	}

	public boolean areTranslationsLoaded() {
		// Stays false both before loading finishes and after a load that returned nothing, since
		// that case stores an empty map.
		return (translations!=null && translations.size()>0);
	}

	private class LoadTranslationTask extends AsyncTask<Void, Void, HashMap<String, String>> {
		private String directoryName, urlBase, fileName;
	    
	    public LoadTranslationTask(String directoryName, String urlBase, String fileName) {
	    	this.directoryName = directoryName;
	    	this.urlBase = urlBase;
	    	this.fileName = fileName;
	    }
	    
	    @Override
	    public HashMap<String, String> doInBackground(Void... params) {
	    	return FileDownloader.getTextFileAsHashMap(context, this.directoryName, this.urlBase, this.fileName);
	    }

	    @Override
	    public void onPostExecute(HashMap<String, String> result) {
	    	if (result != null) {
	        	translations = result;
	        }
	        else {
		    	translations = new HashMap<String, String>();
	        }
	    }
	}
}
