package com.calnetix.managers;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.melletix.entities.HuntsTransporter;
import com.melletix.entities.TreasureHunt;
import com.melletix.interfaces.IDownloadCallback;
import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetAllHuntsRequest;
import com.melletix.webservice.requests.GetMyHuntsRequest;
import com.melletix.webservice.servicecalls.GetAllHuntsServiceCall;
import com.melletix.webservice.servicecalls.GetMyHuntsServiceCall;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.DownloadPinIconsAsyncTask;
import com.calnetix.utility.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Manager class which serves for downloading hunts list.
 */
public class HuntsDownloadManager {

    /** Log tag */
    private static final String TAG = "HuntsDownloadManager";
    public static final String HUNT_LIST_SUCCEED = "HUNT_LIST_SUCCEED";
    public static final String HUNT_LIST_CANCEL = "HUNT_LIST_CANCEL";
    public static final String HUNT_LIST_ERROR = "HUNT_LIST_ERROR";

    /** HuntsDownloadManager's instance */
    private static HuntsDownloadManager instance = null;

    /** Service calls */
    private GetMyHuntsServiceCall getMyHuntsServiceCall;
    private GetAllHuntsServiceCall getPublicHuntsServiceCall;

    /** Flags for download synchronizing control */
    private boolean isUpdateInProcess = false;
    private boolean isFirstRun = false;

    /**
     * Handler's messages main types.
     * REPORT_SUCCESS is used when service call finished with Success.
     * REPORT_ERROR is used when service call finished with Error.
     * REPORT_CANCEL is used when service call canceled.
     */
    private static final int REPORT_SUCCESS = 0;
    private static final int REPORT_ERROR = 1;
    private static final int REPORT_CANCEL = 2;

    /**
     * Registered download callbacks.
     */
    private final RemoteCallbackList<IDownloadCallback> callbacks = new RemoteCallbackList<IDownloadCallback>();

    // Items related to writing hunts info on SD card

    /**
     * Directory name.
     */
    public final String HUNTS_DIRECTORY = "hunts";

    /**
     * Filename of cached public hunts JSON.
     */
    public final String PUBLIC_HUNTS_CACHED_FILENAME = "public";

    /**
     * Filename of cached user hunts JSON.
     */
    public final String USER_HUNTS_CACHED_FILENAME = "user";

    /** File backup manager */
    private FileBackupManager fileBackupManager = null;

    /**
     * Hunts lists
     */
    private ArrayList<TreasureHunt> lstPublicHunts;
    private ArrayList<TreasureHunt> lstUserHunts;

    /**
     * Singleton constructor.
     */
    private HuntsDownloadManager() {
        lstPublicHunts = new ArrayList<TreasureHunt>();
        lstUserHunts = new ArrayList<TreasureHunt>();
        isFirstRun = true;
        fileBackupManager = new FileBackupManager(MainApplicationClass.getAppContext());

        // Load cached public hunts JSON from SD card
        String cachedJson = fileBackupManager.loadFile(HUNTS_DIRECTORY, PUBLIC_HUNTS_CACHED_FILENAME);

        // loadFile returning null leaves the list empty. That covers both the first run and a file
        // that is missing.
        if (cachedJson != null) {

            // Parse loaded JSON and create treasure hunt objects
            try {
                JSONArray jsonObj = new JSONArray(cachedJson);
                for (int i = 0; i < jsonObj.length(); i++) {
                    // JSON null entries are skipped. A malformed entry throws JSONException, which
                    // stops the loop, and the hunts parsed before it stay in the list.
                    if (!jsonObj.isNull(i)) {
                        TreasureHunt currentHunt = new TreasureHunt(jsonObj.getJSONObject(i));
                        lstPublicHunts.add(currentHunt);
                    }
                }

                Log.d(TAG, "Loaded cached JSON public hunts from SD card");
            } catch (JSONException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }

        }

        // Load cached user hunts JSON from SD card
        cachedJson = fileBackupManager.loadFile(HUNTS_DIRECTORY, USER_HUNTS_CACHED_FILENAME);

        if (cachedJson != null) {

            // Parse loaded JSON and create treasure hunt objects
            try {
                JSONArray jsonObj = new JSONArray(cachedJson);
                for (int i = 0; i < jsonObj.length(); i++) {
                    if (!jsonObj.isNull(i)) {
                        TreasureHunt currentHunt = new TreasureHunt(jsonObj.getJSONObject(i));
                        lstUserHunts.add(currentHunt);
                    }
                }

                Log.d(TAG, "Loaded cached JSON public hunts from SD card");
            } catch (JSONException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }

        }
    }

    /**
     * Gets one and only instance of HuntsDownloadManager class.
     */
    public static HuntsDownloadManager getInstance() {

        Utils.checkIfSingletonsAlive();

        // The instance is created lazily on the first call. Because of that, the first call also
        // reads and parses both cache files on the calling thread.
        if (instance == null) {
            instance = new HuntsDownloadManager();
        }
        return instance;
    }

    /**
     * Should be called once when application is about to be destroyed.
     */
    public void onDestroy() {
        // kill() unregisters every callback. The pending report messages are removed so that none
        // of them is delivered after teardown.
        callbacks.kill();
        handler.removeMessages(REPORT_SUCCESS);
        handler.removeMessages(REPORT_ERROR);
        handler.removeMessages(REPORT_CANCEL);
    }

    /**
     * Register a callback to be invoked.
     *
     * @param cb
     *            The callback interface
     */
    public synchronized void registerCallback(IDownloadCallback cb) {
        // A null callback is ignored rather than registered.
        if (cb != null) {
            callbacks.register(cb);
        }
    }

    /**
     * Remove a previously registered callback.
     *
     * @param cb
     *            The callback interface
     */
    public synchronized void unregisterCallback(IDownloadCallback cb) {
        if (cb != null) {
            callbacks.unregister(cb);
        }
    }

    /**
     * Load hunts from server
     */
    public void refreshHuntList() {
        //Flag in starting operation download all hunts from server
        isUpdateInProcess = true;

        //Start service for download
        downloadAllHunts();
    }

    /**
     * Downloads user hunts; public hunts are downloaded afterwards.
     */
    private void downloadAllHunts() {

        // Any call still in flight is cancelled and dropped, so a repeated refresh restarts the
        // chain instead of running two chains at once.
        cancelGetPublicHunts();
        cancelGetMyHunts();

        //Start service for download my hunts
        getMyHuntsServiceCall = new GetMyHuntsServiceCall(MainApplicationClass.getAppContext(), getMyHuntsListener);
        getMyHuntsServiceCall.execute(new GetMyHuntsRequest(PreferencesManager.getInstance().getUsername()));
    }

    /**
     * Stops loading all hunts for this Session
     */
    private void cancelGetPublicHunts() {
        try {
            if (getPublicHuntsServiceCall != null) {
                getPublicHuntsServiceCall.cancel(true);
                getPublicHuntsServiceCall = null;
            }
        } catch (Exception ex) {
            Logger.log("HuntsDownloadManager.cancelGetPublicHunts() error: " + ex.getMessage(), 10);
        }
    }

    private void cancelGetMyHunts() {
        try {
            if (getMyHuntsServiceCall != null) {
                getMyHuntsServiceCall.cancel(true);
                getMyHuntsServiceCall = null;
            }
        } catch (Exception ex) {
            Logger.log("HuntsDownloadManager.cancelGetMyHunts() error: " + ex.getMessage(), 10);
        }
    }

    /**
     * Notification for finish of loading hunts
     */
    public void downloadedPinIcons() {
        Intent intent = new Intent(HUNT_LIST_SUCCEED);
        MainApplicationClass.getInstance().sendBroadcast(intent);

        //Report success
        handler.sendEmptyMessage(REPORT_SUCCESS);
    }

    /**
     * Reports synchronization state
     *
     * @return true if refreshHuntList() was already called,
     *          but hunts are not already loaded
     */
    public boolean isUpdateInProgress() {
        // The flag is cleared when the public call finishes in any way, or when the user-hunts
        // call fails or is cancelled.
        return isUpdateInProcess;
    }

    /**
     * Returns list of a currently
     * loaded public treasure hunts.
     */
    public ArrayList<TreasureHunt> getLstPublicHunts() {
        // This returns the live list itself, not a copy, so callers see later changes to it.
        return lstPublicHunts;
    }

    /**
     * Reloads the user treasure hunts from the cached file
     * and returns them.
     */
    public ArrayList<TreasureHunt> updateAndGetLstUserHunts() {

        if (lstUserHunts == null) {
            lstUserHunts = new ArrayList<TreasureHunt>();
        }

        // The list is cleared before reloading, so a missing or unreadable cache file leaves it
        // empty and never returns stale entries.
        lstUserHunts.clear();

        // Load cached user hunts JSON from file
        String cachedJson = fileBackupManager.loadFile(HUNTS_DIRECTORY, USER_HUNTS_CACHED_FILENAME);

        if (cachedJson != null) {

            // Parse loaded JSON and create treasure hunt objects
            try {
                JSONArray jsonObj = new JSONArray(cachedJson);
                for (int i = 0; i < jsonObj.length(); i++) {
                    if (!jsonObj.isNull(i)) {
                        TreasureHunt currentHunt = new TreasureHunt(jsonObj.getJSONObject(i));

                        // This drops duplicates as judged by TreasureHunt.equals. An empty JSON
                        // array yields an empty list.
                        if (lstUserHunts.contains(currentHunt) == false) {
                            lstUserHunts.add(currentHunt);
                        }
                    }
                }

                Log.d(TAG, "Loaded cached JSON public hunts from SD card");
            } catch (JSONException e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }
        }

        return lstUserHunts;
    }

    /** Reports about service call being finished . */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case REPORT_SUCCESS:
                case REPORT_ERROR:
                case REPORT_CANCEL:

                    // Broadcast to all registered callbacks
                    final int N = callbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            switch (msg.what) {
                                case REPORT_SUCCESS:
                                    callbacks.getBroadcastItem(i).onSuccess();
                                    break;
                                case REPORT_ERROR:
                                    // arg1 holds the code that ErrorManager mapped from the
                                    // service errorID, and it is passed to callbacks as its
                                    // decimal string.
                                    callbacks.getBroadcastItem(i).onError(String.valueOf(msg.arg1));
                                    break;
                                case REPORT_CANCEL:
                                    callbacks.getBroadcastItem(i).onCancel();
                                    break;
                            }
                        } catch (RemoteException e) {
                        }
                    }
                    callbacks.finishBroadcast();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    };


    /**
     * Service call listener.
     */
    private IServiceInvokeListener getPublicHuntsListener = new IServiceInvokeListener() {
        @Override
        public void onCallSuccess(Object value) {

            try {

                Log.d(TAG, "getPublicHuntsListener.onCallSuccess()");

                //Download call successes. Set hunts.
                HuntsTransporter transporter = (HuntsTransporter) value;
                if (value != null && transporter != null && transporter.getHuntsArray() != null ) {
                    // This appends rather than sets, because the session list already holds the
                    // user hunts put there by getMyHuntsListener.
                    SessionDataStoreManager.appendTreasureHuntList(transporter.getHuntsArray());
                    // the list that the offline paths read is the one just fetched
                    lstPublicHunts = transporter.getHuntsArray();

                    // Cache JSON to the disk if not empty
                    if (transporter.getHuntsJson() != null && fileBackupManager != null) {
                        // The old cache file is deleted before the new JSON is written, so the
                        // file holds only the latest server response.
                        fileBackupManager.deleteFile(HUNTS_DIRECTORY, PUBLIC_HUNTS_CACHED_FILENAME);
                        fileBackupManager.cacheFile(HUNTS_DIRECTORY, PUBLIC_HUNTS_CACHED_FILENAME, transporter.getHuntsJson().toString());
                    }
                }

                isFirstRun = false;
                //Download all pins icon which are about to be drawn
                (new DownloadPinIconsAsyncTask(HuntsDownloadManager.this, isFirstRun)).execute();

            } catch (Exception ex) {
                Logger.log("HuntsDownloadManager.getPublicHuntsListener.onCallSuccess() error " + ex.getMessage(), 10);
            }

            //Flag in completing operation download hunts from server
            isUpdateInProcess = false;
        }

        @Override
        public void onCallNotSuccess(long errorID, String errorMessage) {

            try {

                if(lstPublicHunts != null){
                    // When the public download fails, the last public list fetched (or, before
                    // any, the one loaded from the cache file in the constructor) is appended
                    // instead, so the session still shows the last known public list.
                    SessionDataStoreManager.appendTreasureHuntList(lstPublicHunts);
                }

                //Report failure
                Intent intent = new Intent(HUNT_LIST_ERROR);
                intent.putExtra("ErrorID", errorID);
                intent.putExtra("ErrorMessage", errorMessage);
                MainApplicationClass.getInstance().sendBroadcast(intent);

                Message msg = new Message();
                // The long errorID is narrowed to int before lookup. The raw ID and message also
                // go out unchanged in the HUNT_LIST_ERROR broadcast extras.
                msg.arg1 = ErrorManager.getInstance(MainApplicationClass.getAppContext()).getError((int) errorID);
                msg.what = REPORT_ERROR;
                handler.sendMessage(msg);
            } catch (Exception ex) {
                Logger.log("HuntsDownloadManager.getPublicHuntsListener.onCallSuccess() error " + ex.getMessage(), 10);
            }
            //Flag in completing operation download hunts from server
            isUpdateInProcess = false;
        }

        @Override
        public void onCallStart() {}

        @Override
        public void onCallCancel() {

            try {

               //Report cancel
                Intent intent = new Intent(HUNT_LIST_CANCEL);
                MainApplicationClass.getInstance().sendBroadcast(intent);

                handler.sendEmptyMessage(REPORT_CANCEL);
            } catch (Exception ex) {
                Logger.log("HuntsDownloadManager.getPublicHuntsListener.onCallSuccess() error " + ex.getMessage(), 10);
            }
            //Flag in completing operation download hunts from server
            isUpdateInProcess = false;
        }
    };

    /**
     * Service call listener.
     */
    private IServiceInvokeListener getMyHuntsListener = new IServiceInvokeListener() {
        @Override
        public void onCallSuccess(Object value) {

            HuntsTransporter transporter = (HuntsTransporter) value;
            if (value != null && transporter != null) {
                try {
                    if(transporter.getHuntsArray() != null) {
                        // The user hunts replace the session list here, and the public hunts are
                        // appended to it later in getPublicHuntsListener. Reversing the two calls
                        // would make setTreasureHuntList wipe the public hunts.
                        SessionDataStoreManager.setTreasureHuntList(transporter.getHuntsArray());

                        // Cache JSON to the disk if not empty
                        if (transporter.getHuntsJson() != null && fileBackupManager != null) {
                            // The old cache file is deleted before the new JSON is written.
                            // updateAndGetLstUserHunts reads this same file.
                            fileBackupManager.deleteFile(HUNTS_DIRECTORY, USER_HUNTS_CACHED_FILENAME);
                            fileBackupManager.cacheFile(HUNTS_DIRECTORY, USER_HUNTS_CACHED_FILENAME, transporter.getHuntsJson().toString());
                        }

                        // Update user hunts list
                        if (lstUserHunts == null) {
                            lstUserHunts = new ArrayList<TreasureHunt>();
                        }

                        // The in-memory user list is rebuilt from the freshly received JSON, not
                        // from the cache file.
                        lstUserHunts.clear();

                        // Parse loaded JSON and create treasure hunt objects
                        JSONArray jsonObj = transporter.getHuntsJson();
                        // This uses the same JSONArray that was just cached to disk, so the list
                        // and the file match.
                        for (int i = 0; i < jsonObj.length(); i++) {
                            if (!jsonObj.isNull(i)) {
                                TreasureHunt currentHunt = new TreasureHunt(jsonObj.getJSONObject(i));
                                lstUserHunts.add(currentHunt);
                            }
                        }
                    }
                } catch (Exception ex) {
                    Logger.log("HuntsDownloadManager.getMyHuntsListener.onCallSuccess() error " + ex.getMessage(), 10);
                }
            }

            //Remove saved not refreshed hunts which are in the refreshed list
            if (transporter != null) {
                SessionDataStoreManager.clearSavedNotRefreshedHuntsWhichAreInList(transporter.getHuntsArray());
            }
            //Start service for download public hunts
            getPublicHuntsServiceCall = new GetAllHuntsServiceCall(MainApplicationClass.getAppContext(), getPublicHuntsListener);
            getPublicHuntsServiceCall.execute(new GetAllHuntsRequest());
        }

        @Override
        public void onCallNotSuccess(long errorID, String errorMessage) {

            try {

                //Report failure
                Intent intent = new Intent(HUNT_LIST_ERROR);
                intent.putExtra("ErrorID", errorID);
                intent.putExtra("ErrorMessage", errorMessage);
                MainApplicationClass.getInstance().sendBroadcast(intent);

                Message msg = new Message();
                msg.arg1 = ErrorManager.getInstance(MainApplicationClass.getAppContext()).getError((int) errorID);
                msg.what = REPORT_ERROR;
                handler.sendMessage(msg);
            } catch (Exception ex) {
                Logger.log("HuntsDownloadManager.getMyHuntsListener.onCallNotSuccess() error " + ex.getMessage(), 10);
            }
           //Flag in completing operation download hunts from server
            isUpdateInProcess = false;
        }

        @Override
        public void onCallStart() {
        }

        @Override
        public void onCallCancel() {
            try {

                //Report cancel
                Intent intent = new Intent(HUNT_LIST_CANCEL);
                MainApplicationClass.getInstance().sendBroadcast(intent);

                handler.sendEmptyMessage(REPORT_CANCEL);
            } catch (Exception ex) {
                Logger.log("HuntsDownloadManager.getMyHuntsListener.onCallCancel() error " + ex.getMessage(), 10);
            }
            //Flag in completing operation download hunts from server
            isUpdateInProcess = false;
        }
    };

}
