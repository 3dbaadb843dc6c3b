/*
 * Fetches the basic info for one theme through a web service and announces the outcome as app-wide
 * broadcast intents. It also keeps the last successful result so it can be read later.
 * downloadThemeBasicInfo cancels any earlier call, then starts a new one with the shared listener.
 * The listener stores the result on success and sends the matching success, error or cancel
 * action. Receivers read the data through getDownloadedThemeBasicInfo after they get the success
 * broadcast.
 */
package com.calnetix.managers;

import android.content.Intent;
import android.util.Log;

import com.melletix.entities.ThemeBasicInfo;
import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetThemeBasicInfoRequest;
import com.melletix.webservice.servicecalls.GetThemeBasicInfoServiceCall;
import com.calnetix.main.MainApplicationClass;

public class ThemeBasicInfoDownloadManager {

  /**
   * Receivers register intent filters on these three action strings.
   */
  public static final String THEME_BASIC_INFO_DOWNLOAD_SUCCEED = "THEME_BASIC_INFO_DOWNLOAD_SUCCEED";
  public static final String THEME_BASIC_INFO_DOWNLOAD_ERROR = "THEME_BASIC_INFO_DOWNLOAD_ERROR";
  public static final String THEME_BASIC_INFO_DOWNLOAD_CANCEL = "THEME_BASIC_INFO_DOWNLOAD_CANCEL";

  private static ThemeBasicInfoDownloadManager instance = null;
  private GetThemeBasicInfoServiceCall getThemeBasicInfoServiceCall;
  private ThemeBasicInfo downloadedThemeBasicInfo;

  private ThemeBasicInfoDownloadManager() {
    
  }

  public static ThemeBasicInfoDownloadManager getInstance() {
    if (instance == null) {
      instance = new ThemeBasicInfoDownloadManager();
    }
    return instance;
  }
  
  /**
   * Exceptions thrown while building or starting the call are not caught here and reach the
   * caller.
   */
  public void downloadThemeBasicInfo(int themeID) {
    cancelThemeDownload();

    getThemeBasicInfoServiceCall = new GetThemeBasicInfoServiceCall(MainApplicationClass.getAppContext(), getObjectDetailsListener, themeID);
    GetThemeBasicInfoRequest request = new GetThemeBasicInfoRequest();
    getThemeBasicInfoServiceCall.execute(request);
  }
  
  private void cancelThemeDownload() {
    try {
      if (getThemeBasicInfoServiceCall != null) {
        // The call is stopped and the reference cleared, so a later cancel does nothing.
        getThemeBasicInfoServiceCall.cancel(true);
        getThemeBasicInfoServiceCall = null;
      }
    } catch (Exception ex) {
      Logger.log("MapActivity.getThemeBasicInfoServiceCall() error: " + ex.getMessage(), 10);
    }
  }

  private IServiceInvokeListener getObjectDetailsListener = new IServiceInvokeListener() {    
    @Override
    public void onCallSuccess(Object value) {
      try {
        // Kept until the next success; an error or cancel leaves the earlier value in place.
        downloadedThemeBasicInfo = (ThemeBasicInfo) value;
        Intent intent = new Intent(THEME_BASIC_INFO_DOWNLOAD_SUCCEED);
        MainApplicationClass.getInstance().sendBroadcast(intent);
      } catch (Exception ex) {
        Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + ex.getMessage(), 10);
      }
    }
    
    @Override
    public void onCallNotSuccess(long errorID, String errorMessage) {
      try {
        Log.d("HUNT_DEBUG", errorMessage);
        Intent intent = new Intent(THEME_BASIC_INFO_DOWNLOAD_ERROR);
        // Extras: "ErrorID" holds a long and "ErrorMessage" holds the service text.
        intent.putExtra("ErrorID", errorID);
        intent.putExtra("ErrorMessage", errorMessage);
        MainApplicationClass.getInstance().sendBroadcast(intent);
      } catch (Exception ex) {
        Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + ex.getMessage(), 10);
      }
    }
    
    @Override
    public void onCallCancel() {
      try {
        Intent intent = new Intent(THEME_BASIC_INFO_DOWNLOAD_CANCEL);
        MainApplicationClass.getInstance().sendBroadcast(intent);
      } catch (Exception ex) {
        Logger.log("ObjectDetailsActivity.getObjectDetailsListeners.onCallSuccess() error " + ex.getMessage(), 10);
      }
    }

    @Override
    public void onCallStart() {}
  };

  /**
   * Null until the first successful download.
   */
  public ThemeBasicInfo getDownloadedThemeBasicInfo() {
    return downloadedThemeBasicInfo;
  }
}
