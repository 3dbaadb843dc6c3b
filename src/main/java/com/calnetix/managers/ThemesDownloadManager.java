/*
 * Keeps an in-memory list of themes and a list of full theme records, seeded from JSON files
 * cached in the "themes" folder and refreshed by a web service call whose result replaces the list
 * and rewrites the cache. One instance is created lazily by getInstance, and its constructor loads
 * the cached data before anything reads it. Outcomes of the service call are posted to a Handler,
 * which reports success, error or cancel to every registered IDownloadCallback. The other methods
 * look up themes by id or position, check cached files and versions through FileBackupManager, and
 * delete resource directories left by older theme versions.
 */
package com.calnetix.managers;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.melletix.entities.Theme;
import com.melletix.entities.ThemeSize;
import com.melletix.entities.ThemesTransporter;
import com.melletix.interfaces.IDownloadCallback;
import com.melletix.utility.Constants;
import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetAllThemesRequest;
import com.melletix.webservice.servicecalls.GetAllThemesServiceCall;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemesDownloadManager
{

	private static final String TAG = "ThemesDownloadManager";

	private GetAllThemesServiceCall serviceCall = null;
	/**
	 * Reload and a successful refresh replace this list as a whole rather than changing it, so a
	 * caller still holding the reference from getAryThemes keeps the old list.
	 */
	private ArrayList<Theme> aryThemes = new ArrayList<Theme>();
	/**
	 * Holds at most one entry per id when filled through setFullTheme; deleteTheme removes entries
	 * from memory only and leaves their cached files in place.
	 */
	private ArrayList<Theme> aryFullThemes = new ArrayList<Theme>();
	private static ThemesDownloadManager instance = null;

	// constants for messaging
	private static final int REPORT_SUCCESS = 0;
	private static final int REPORT_ERROR = 1;
	private static final int REPORT_CANCEL = 2;

	/**
	 * Registration and unregistration are synchronized, and the handler walks this list with
	 * beginBroadcast to notify each callback.
	 */
	private final RemoteCallbackList<IDownloadCallback> callbacks = new RemoteCallbackList<IDownloadCallback>();

	private FileBackupManager fileBackupManager = null;

	private ThemesDownloadManager()
	{
		// Must be built before reloadAllThemesData runs, because the reload reads every cached
		// file through this manager.
		fileBackupManager = new FileBackupManager(MainApplicationClass.getAppContext());
		reloadAllThemesData();
	}

	public void reloadAllThemesData()
	{
		// load the cached theme list and any cached full themes from storage
		String cachedJson = fileBackupManager.loadFile("themes", "themes_cache");
		// When no list cache exists, both lists stay as the empty lists set by their field
		// initializers.
		if (cachedJson != null)
		{
			try
			{
				JSONArray jsonObj = new JSONArray(cachedJson);
				ArrayList<Theme> themes = new ArrayList<Theme>();
				ArrayList<Theme> fullThemes = new ArrayList<Theme>();
				for (int j = 0; j < jsonObj.length(); j++)
				{
					// Null entries in the cached array are skipped, so they never reach the list.
					if (!jsonObj.isNull(j))
					{
						Theme t;
						t = new Theme(jsonObj.getJSONObject(j));
						themes.add(t);
						// The file name combines id and version, e.g. id 7 at version 3 gives
						// "theme_cache_7_3", so a full theme cached for an older version is not
						// loaded once the list reports a newer one.
						String fullJson = fileBackupManager.loadFile("themes",
								String.format("theme_cache_%d_%d", t.getId(), t.getVersion()));
						if (fullJson != null)
						{
							fullThemes.add(new Theme(new JSONObject(fullJson)));
						}
					}
				}
				// Both lists are replaced only after the whole array parses, so a reload does not
				// add the full themes a second time. On a JSONException both are unchanged.
				aryThemes = themes;
				aryFullThemes = fullThemes;
				Log.d(TAG, "Loaded cached json themes from SD card");
			}
			catch (JSONException e)
			{
				Log.d(TAG, "Exception: " + e.getMessage());
			}
		}
	}

	public static ThemesDownloadManager getInstance()
	{
		Utils.checkIfSingletonsAlive();
		if (instance == null)
		{
			instance = new ThemesDownloadManager();
		}
		return instance;
	}

	public void onDestroy()
	{
		// kill unregisters every callback and stops later registrations; the pending messages are
		// then removed so none is delivered after teardown.
		callbacks.kill();
		handler.removeMessages(REPORT_SUCCESS);
		handler.removeMessages(REPORT_ERROR);
		handler.removeMessages(REPORT_CANCEL);
	}

	public synchronized void registerCallback(IDownloadCallback cb)
	{
		if (cb != null)
			callbacks.register(cb);
	}

	public synchronized void unregisterCallback(IDownloadCallback cb)
	{
		if (cb != null)
			callbacks.unregister(cb);
	}

	/**
	 * Cancels the running call, if any, and clears the field; any exception is logged instead of
	 * thrown.
	 */
	private void cancelServiceCall()
	{
		try
		{
			if (serviceCall != null)
			{
				serviceCall.cancel(true);
				serviceCall = null;
			}
		}
		catch (Exception ex)
		{
			Logger.log("ThemesDownloadManager.cancelServiceCall() error: " + ex.getMessage(), 10);
		}
	}

	public void refreshList()
	{
		// Any call still running is cancelled first, so only the newest request reports through
		// saveListener.
		cancelServiceCall();
		try
		{
			serviceCall = new GetAllThemesServiceCall(MainApplicationClass.getAppContext(), saveListener);
			serviceCall.execute(new GetAllThemesRequest());
		}
		catch (Exception ex)
		{
			Logger.log("ThemesDownloadManager.processRequest() error: " + ex.getMessage(), 10);
		}
	}

	private IServiceInvokeListener saveListener = new IServiceInvokeListener()
	{

		@Override
		public void onCallStart()
		{
		}

		@Override
		public void onCallSuccess(Object value)
		{
			try
			{
				ThemesTransporter transporter = (ThemesTransporter) value;
				// The success message is queued before the checks below, so callbacks hear
				// onSuccess even when the payload lacks the array or the JSON and the list stays
				// unchanged.
				handler.sendEmptyMessage(REPORT_SUCCESS);
				// The list is replaced only when both the parsed array and its raw JSON are
				// present; the JSON written here is what reloadAllThemesData parses on the next
				// start, and aryFullThemes is not touched.
				if ((value != null && transporter != null && transporter.getThemesArray() != null)
						&& (transporter.getThemesJson() != null && fileBackupManager != null))
				{
					aryThemes = transporter.getThemesArray();
					fileBackupManager.deleteFile("themes", "themes_cache");
					fileBackupManager.cacheFile("themes", "themes_cache", transporter.getThemesJson().toString());
				}
			}
			catch (Exception ex)
			{
				Logger.log("ThemesDownloadManager.saveListener.onCallSuccess() error " + ex.getMessage(), 10);
			}
			finally
			{
				// Each outcome ends by cancelling and clearing serviceCall, leaving the field null
				// for the next refreshList.
				cancelServiceCall();
			}
		}

		@Override
		public void onCallNotSuccess(long errorID, String errorMessage)
		{
			try
			{
				Message msg = new Message();
				// arg1 carries the code that ErrorManager maps from the service error id; the
				// handler turns it into a string for onError.
				msg.arg1 = ErrorManager.getInstance(MainApplicationClass.getAppContext()).getError((int) errorID);
				msg.what = REPORT_ERROR;
				handler.sendMessage(msg);
			}
			catch (Exception ex)
			{
				Logger.log("ThemesDownloadManager.saveListener.onCallNotSuccess() error " + ex.getMessage(), 10);
			}
			finally
			{
				cancelServiceCall();
			}
		}

		@Override
		public void onCallCancel()
		{
			try
			{
				handler.sendEmptyMessage(REPORT_CANCEL);
			}
			catch (Exception ex)
			{
				Logger.log("ThemesDownloadManager.saveListener.onCallCancel() error " + ex.getMessage(), 10);
			}
			finally
			{
				cancelServiceCall();
			}
		}
	};

	/**
	 * Created during construction without a Looper argument, so it handles messages on the looper
	 * of the thread that first calls getInstance.
	 */
	private final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == REPORT_SUCCESS || msg.what == REPORT_ERROR || msg.what == REPORT_CANCEL)
			{
				// beginBroadcast must be paired with the finishBroadcast below; a RemoteException
				// from one callback is swallowed so the remaining callbacks are still notified.
				int N = callbacks.beginBroadcast();
				for (int i = 0; i < N; i++)
				{
					try
					{
						switch (msg.what)
						{
						case REPORT_SUCCESS:
							callbacks.getBroadcastItem(i).onSuccess();
							break;
						case REPORT_ERROR:
							callbacks.getBroadcastItem(i).onError(String.valueOf(msg.arg1));
							break;
						case REPORT_CANCEL:
							callbacks.getBroadcastItem(i).onCancel();
							break;

						default:
							break;
						}
					}
					catch (RemoteException e)
					{
					}

				}
				callbacks.finishBroadcast();
			}
			else
			{
				// Any other message code is passed on to the default Handler handling.
				super.handleMessage(msg);
			}

		}
	};

	/**
	 * Returns -1 when the list is null or the id is not listed; getFullThemeJsonById and
	 * validateCachedTheme depend on that value.
	 */
	public int getThemeVersion(int themeID)
	{
		int version = -1;
		if (aryThemes != null)
		{
			for (Theme t : aryThemes)
			{
				if (t.getId() == themeID)
				{
					version = t.getVersion();
					break;
				}
			}
		}

		return version;
	}

	public int getNumberOfThemes()
	{
		return (aryThemes == null) ? 0 : aryThemes.size();
	}

	public Theme getThemeWithId(int themeID)
	{
		Theme result = null;
		if (aryThemes != null)
		{
			for (int i = 0; i < aryThemes.size(); i++)
			{
				Theme currentTheme = aryThemes.get(i);
				if (currentTheme != null && currentTheme.getId() == themeID)
				{
					result = currentTheme;
					break;
				}
			}
		}
		return result;
	}

	public ArrayList<Theme> getAryThemes()
	{
		return aryThemes;
	}

	/**
	 * Returns null, not an empty list, when no listed theme has the partner type.
	 */
	public ArrayList<Theme> getPartnerThemes()
	{
		ArrayList<Theme> partnerThemes = null;
		if (aryThemes != null)
		{
			for (Theme t : aryThemes)
			{
				if (t.getThemeType() == CalnetixConstants.PARTNER_THEME_TYPE)
				{
					if (partnerThemes == null)
					{
						partnerThemes = new ArrayList<Theme>();
					}
					partnerThemes.add(t);
				}
			}

		}

		return partnerThemes;
	}

	public Theme getFullThemeById(int themeId)
	{
		Theme result = null;
		if (aryFullThemes != null)
		{
			for (Theme currentTheme : aryFullThemes)
			{
				if (currentTheme != null && currentTheme.getId() == themeId)
				{
					result = currentTheme;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The loop stops right after the removal, which keeps the for-each iterator from being
	 * advanced over a changed list.
	 */
	public void deleteTheme(int themeId)
	{
		if (aryFullThemes != null)
		{
			for (Theme t : aryFullThemes)
			{
				if (t.getId() == themeId)
				{
					aryFullThemes.remove(t);
					break;
				}
			}
		}
	}

	/**
	 * Uses the version from the theme list, so only the full-theme file for the listed version is
	 * read; an unlisted id gives null without touching storage.
	 */
	public String getFullThemeJsonById(int themeId)
	{
		String fullJson = null;
		int version = getThemeVersion(themeId);
		if (version != -1)
		{
			fullJson = fileBackupManager.loadFile("themes",
					String.format("theme_cache_%d_%d", themeId, version));
		}
		return fullJson;
	}

	public boolean hasThemeJsonById(int themeId, int version)
	{
		String fullJson = fileBackupManager.loadFile("themes",
				String.format("theme_cache_%d_%d", themeId, version));
		return (fullJson != null);
	}

	/**
	 * A missing file and a parse failure both give null.
	 */
	public Theme getFullThemeFromJson(int themeId)
	{
		Theme theme = null;
		String fullJson = getFullThemeJsonById(themeId);
		if (fullJson != null)
		{
			try
			{
				theme = new Theme(new JSONObject(fullJson));
			}
			catch (JSONException e)
			{
			}
		}
		return theme;
	}

	/**
	 * t must not be null; an entry with the same id blocks the add, so a newer version of an
	 * already-stored theme does not replace the stored one.
	 */
	public void setFullTheme(Theme t)
	{
		if (aryFullThemes == null)
		{
			aryFullThemes = new ArrayList<Theme>();
		}

		boolean hasTheme = false;
		for (Theme th : aryFullThemes)
		{
			if (th.getId() == t.getId())
			{
				hasTheme = true;
				break;
			}
		}

		if (!hasTheme)
		{
			aryFullThemes.add(t);
		}
	}

	public Theme getThemeAtPosition(int pos)
	{
		Theme result = null;
		if (aryThemes != null && pos >= 0 && pos < aryThemes.size())
		{
			result = aryThemes.get(pos);
		}
		return result;
	}

	/**
	 * Returns the size entry whose device string matches Constants.displayDencitySize, ignoring
	 * case; gives 0 when the theme, its sizes or a match is missing.
	 */
	public int getThemeSizeFromCache(int id)
	{
		int size = 0;
		Theme t = getThemeWithId(id);
		if (t != null)
		{
			ArrayList<ThemeSize> themeSizes = t.getThemeSizes();
			if (themeSizes != null)
			{
				for (ThemeSize ts : themeSizes)
				{
					if (ts.getDevice().equalsIgnoreCase(Constants.displayDencitySize))
					{
						size = ts.getSize();
						break;
					}
				}
			}
		}

		return size;
	}

	/**
	 * Gives -1 for an id that is not listed, e.g. a listed theme with related id 12 gives 12, and
	 * one with related id 0 gives its own id.
	 */
	public int getRealThemeIdByThemeId(int themeId)
	{
		Theme theme = getThemeWithId(themeId);
		int realThemeID = -1;

		if (theme == null)
		{
			return realThemeID;
		}

		// fall back to the theme's own id when it has no related play theme
		if ((realThemeID = theme.getRelatedPlayThemeID()) <= 0)
		{
			realThemeID = theme.getId();
		}

		return realThemeID;
	}

	/**
	 * Acts only on a listed theme whose cache FileBackupManager reports as invalid for the listed
	 * version: it deletes the file found by id, then the files of the previous version.
	 */
	public void validateAnDeleteUnvalid(int themeId)
	{
		if (aryThemes != null)
		{
			for (Theme t : aryThemes)
			{
				if (t.getId() == themeId)
				{
					boolean notValid = isCachedThemeNotValid(t.getId(), t.getVersion());
					if (notValid)
					{
						File cachedFile;
						cachedFile = fileBackupManager.getFileById("themes", t.getId());

						if (cachedFile != null)
						{
							cachedFile.delete();
						}

						this.deleteThemeResources(t);
					}
					break;
				}
			}
		}
	}

	/**
	 * The files are deleted before the directory because File.delete removes a directory only when
	 * it is empty; -1 from getPreviousVersion means there is nothing to delete.
	 */
	public void deleteThemeResources(Theme t)
	{
		int prevVersion = getPreviousVersion(t.getId(), t.getVersion());
		if (prevVersion != -1)
		{
			File dir = FilesDownloader.getFilesDirectory(t.getId(), prevVersion);
			if (dir != null && dir.exists() && dir.isDirectory())
			{
				String[] flist = dir.list();

				for (int i = 0; i < flist.length; i++)
				{
					File temp = new File(dir.getAbsolutePath() + "/" + flist[i]);
					temp.delete();
				}

				dir.delete();
			}
		}
	}

	/**
	 * True only when the cache is valid and the directory holds at least as many entries as the
	 * theme declares, e.g. 10 declared with 10 present gives true, with 9 gives false.
	 */
	public boolean validateCachedTheme(int themeId)
	{
		boolean result = false;
		int version = getThemeVersion(themeId);

		boolean notValidCacheFile = isCachedThemeNotValid(themeId, version);
		if (!notValidCacheFile)
		{
			Theme theme = getFullThemeFromJson(themeId);

			int jsonThemeFilesNum = theme.getNumberOfFiles();
			File dir = FilesDownloader.getDir(themeId, version);

			if (dir.exists() && dir.isDirectory())
			{
				int filesNum = dir.list().length;
				if (filesNum >= jsonThemeFilesNum)
				{
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Checks versions from version - 1 down to 1, e.g. version 4 checks 3, 2 and 1; version 1 or
	 * lower checks nothing and returns false.
	 */
	public static boolean previousVersionWasDownloaded(int themeId, int version)
	{
		for (int i = version - 1; i > 0; i--)
		{
			File dir = FilesDownloader.getDir(themeId, i);
			if (dir.exists() && dir.isDirectory())
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Deletes every existing directory from version - 1 down to 1; version 0 is never touched.
	 */
	public static void deleteOldVersionResources(int themeId, int version)
	{
		for (int i = version - 1; i > 0; i--)
		{
			File dir = FilesDownloader.getDir(themeId, i);
			if (dir.exists() && dir.isDirectory())
			{
				FilesDownloader.deleteDirectory(dir);
			}
		}
	}

	public int getPreviousVersion(int themeId, int version)
	{
		int prevVersion = fileBackupManager.getPreviousVersion("themes", themeId, version);
		return prevVersion;
	}

	/**
	 * The sense is inverted: true means the cached file for this id and version is not valid.
	 */
	public boolean isCachedThemeNotValid(int themeId, int version)
	{
		boolean result = fileBackupManager.isFileNotValid("themes", themeId, version);
		return result;
	}
}
