package com.calnetix.managers;

import android.util.Log;

import com.melletix.entities.Theme;
import com.melletix.interfaces.DownloadProgressListener;
import com.melletix.interfaces.IThemeManager;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetThemeRequest;
import com.melletix.webservice.servicecalls.GetPartnerThemeServiceCall;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects full partner themes by requesting each high-level partner theme listed by
 * ThemesDownloadManager; results are appended to calnetixThemes as each call succeeds.
 */
public class PartnerThemesManager {
	
	
	public static final String TAG = "PartnerThemesManager";
	
	
	public DownloadProgressListener progressListener = null;				//Progress listener
	private IThemeManager listener;											//Theme downloading listener (callback)
	
	private static PartnerThemesManager instance;
	
	private ArrayList<Theme> partnerHighLevelThemes = null;
	private ArrayList<Theme> calnetixThemes = null;
	private HashMap<Integer, String> calnetixThemesIds = null;
	
	/**
	 * Field-level listener like the one created per call in setPartnerThemes, without its report
	 * of completion; setPartnerThemes never passes this field to a call.
	 */
	private IServiceInvokeListener partnerThemeListener = new IServiceInvokeListener() {
		@Override
		public void onCallSuccess(Object value) {
			
			Log.i(TAG, "partnerThemesListener.onCallSuccess()");

			Theme calnetixTheme = (Theme)value;
			
			// The list is created lazily on the first success, so it stays null until at least one
			// theme call has succeeded.
			if (calnetixThemes == null)
				calnetixThemes = new ArrayList<Theme>();
			
			// Results are appended in completion order, not in the order of
			// partnerHighLevelThemes.
			calnetixThemes.add(calnetixTheme);
		}

		@Override
		public void onCallNotSuccess(long errorID, String errorMessage) {
			Log.e(TAG, String.format("partnerThemeListeners.onCallNotSuccess(%d, %s)", errorID, errorMessage));
			if (PartnerThemesManager.this.listener != null)
				PartnerThemesManager.this.listener.onFailed(errorMessage);
		}

		@Override
		public void onCallCancel() {
			Log.e(TAG, "partnerThemeListeners.onCallCancel()");
			if (PartnerThemesManager.this.listener != null)
				PartnerThemesManager.this.listener.onCancel();
		}

		@Override
		public void onCallStart() {
			Log.i(TAG, "partnerThemeListeners.onCallStart()");
			if (PartnerThemesManager.this.listener != null)
				PartnerThemesManager.this.listener.onStart();
		}
	};
	
	/**
	 * The PartnerThemesManager is a singleton implementation
	 */
	private PartnerThemesManager() {
		
	}
	
	/**
	 * Lazily created on first use; the check is not synchronized, so first use is expected from a
	 * single thread.
	 */
	public static PartnerThemesManager getInstance() {
		Utils.checkIfSingletonsAlive();
		if (instance == null)  {
			instance = new PartnerThemesManager();
		}
		return instance;
	}
	
	/**
	 * Starts one service call per high-level partner theme; if the partner list is null nothing is
	 * requested and no listener callback fires. Once every theme has arrived the listener hears
	 * onSucceed, and getCalnetixThemes returns them.
	 */
	public void setPartnerThemes() {


		partnerHighLevelThemes = ThemesDownloadManager.getInstance().getPartnerThemes();
		calnetixThemes = null;

		if (partnerHighLevelThemes != null) {
			for(Theme t : partnerHighLevelThemes) {
				GetPartnerThemeServiceCall getThemeServiceCall = 
						new GetPartnerThemeServiceCall(MainApplicationClass.getAppContext(), new IServiceInvokeListener() {

							@Override
							public void onCallSuccess(Object value) {

								Log.i(TAG, "partnerThemesListener.onCallSuccess()");

								Theme calnetixTheme = (Theme)value;

								if (calnetixThemes == null)
									calnetixThemes = new ArrayList<Theme>();
		
								calnetixThemes.add(calnetixTheme);
								if (calnetixThemes.size() == partnerHighLevelThemes.size() && PartnerThemesManager.this.listener != null)
									PartnerThemesManager.this.listener.onSucceed();
							}

							@Override
							public void onCallNotSuccess(long errorID, String errorMessage) {
								Log.e(TAG, String.format("partnerThemeListeners.onCallNotSuccess(%d, %s)", errorID, errorMessage));
								// The theme listener may be removed while calls are running, so
								// each callback checks it before use.
								if (PartnerThemesManager.this.listener != null)
									PartnerThemesManager.this.listener.onFailed(errorMessage);
							}

							@Override
							public void onCallCancel() {
								Log.e(TAG, "partnerThemeListeners.onCallCancel()");
								if (PartnerThemesManager.this.listener != null)
									PartnerThemesManager.this.listener.onCancel();
							}

							@Override
							public void onCallStart() {
								Log.i(TAG, "partnerThemeListeners.onCallStart()");
								if (PartnerThemesManager.this.listener != null)
									PartnerThemesManager.this.listener.onStart();
							}
					
							});

				// Each call is independent: a failure of one theme reports onFailed but does not
				// stop the others.
				getThemeServiceCall.execute(new GetThemeRequest(t.getId()));

			}
		}
	}
	
	public ArrayList<Theme> getCalnetixThemes() {
		return calnetixThemes;
	}

	public void setListener(IThemeManager listener) {
		this.listener = listener;
	}
	
	public void removeListener() {
		this.listener = null;
	}
	public void removeProgressListener() {
		this.progressListener = null;
	}

	public void setProgressListener(DownloadProgressListener progressListener) {
		this.progressListener = progressListener;
	}
}
