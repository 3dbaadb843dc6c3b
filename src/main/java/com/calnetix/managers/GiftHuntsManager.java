/*
 * Keeps an in-memory list of gift hunts, filled once at construction by parsing every JSON file
 * cached under a hunts/gifts directory, and grows it by fetching single hunts by id from a web
 * service. A successful fetch appends the hunt and writes its JSON into that directory under the
 * hunt id, so the next process start reloads it. When the hunt's chest has prize id 0, a
 * background task fetches the chest image into the prizes folder and, on failure, shows a dialog
 * on the activity set through setCallerActivity or else a toast. isUpdateInProcess goes true when
 * a request starts and false in each listener outcome.
 */
package com.calnetix.managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.melletix.entities.HuntTransporter;
import com.melletix.entities.TreasureHunt;
import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetOneHuntRequest;
import com.melletix.webservice.servicecalls.GetOneHuntServiceCall;
import com.calnetix.R;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftHuntsManager {

    private static final String TAG = "GiftHuntsManager";

    /**
     * Formatted with the package name; both constants hold the same text, so both branches of
     * getDir give the same directory.
     */
    private static final String MEDIA_INTERNAL_STORAGE_DATA_PATH = "Android/data/%s/files";
    private static final String MEDIA_STORAGE_DATA_PATH = "Android/data/%s/files";
    /**
     * Message codes for the handler; onDestroy removes pending messages with these codes.
     */
    private static final int REPORT_SUCCESS = 0;
    private static final int REPORT_ERROR = 1;
    private static final int REPORT_CANCEL = 2;

    private static final String HUNTS_DIRECTORY = "hunts/gifts";

    /**
     * Created lazily by getInstance; its constructor reads the whole cache, so the first call does
     * disk work.
     */
    private static GiftHuntsManager instance = null;

    private boolean isUpdateInProcess = false;

    /**
     * Downloads append without checking for an existing id, so a cached hunt fetched again appears
     * twice and getGiftHuntWithId returns the earlier entry.
     */
    private ArrayList<TreasureHunt> lstGiftHunts = new ArrayList<>();

    private GetOneHuntServiceCall getOneHuntServiceCall;

    /**
     * Read only when a prize download fails, to choose between a dialog and a toast.
     */
    private Activity callerActivity;


    private GiftHuntsManager() {

        // The only bulk fill of the list; after this only downloadGiftHunt adds entries.
        loadAllCachedHunts(MainApplicationClass.getAppContext());
    }

    public static GiftHuntsManager getInstance() {
        // Later calls return the same object, so the cache is read once per process.
        if (instance == null) {

            instance = new GiftHuntsManager();
        }

        return instance;
    }

    public void onDestroy() {

        handler.removeMessages(REPORT_SUCCESS);
        handler.removeMessages(REPORT_ERROR);
        handler.removeMessages(REPORT_CANCEL);
    }

    public void setCallerActivity(Activity callerActivity) {

        this.callerActivity = callerActivity;
    }

    public void downloadGiftHunt(String huntId)
    {
        // A null or blank id does nothing, and the progress flag keeps its value.
        if (huntId != null && huntId.trim().length() > 0)
        {
            // A request still running is cancelled and dropped first, so at most one call is held.
            cancelGetOneHunt();

            getOneHuntServiceCall = new GetOneHuntServiceCall(MainApplicationClass.getAppContext(), getOneHuntListener);
            // Set before execute so isUpdateInProgress reports true for the whole request.
            isUpdateInProcess = true;
            getOneHuntServiceCall.execute(new GetOneHuntRequest(huntId));
        }
    }

    private void cancelGetOneHunt()
    {
        try {
            if (getOneHuntServiceCall != null) {
                getOneHuntServiceCall.cancel(true);
                getOneHuntServiceCall = null;
            }
        }
        catch (Exception e)
        {
            Logger.log("GiftHuntsManager.cancelGetOneHunt() error: " + e.getMessage(), 10);
        }
    }

    /**
     * Example: if getDirPath gives ".../files/hunts/gifts" and the name is "42", a slash is added
     * and ".../files/hunts/gifts/42" is returned.
     */
    private static String filePath(Context context, String dirName, String fileName)
    {
        String path = getDirPath(context, dirName);
        if (!path.endsWith("/"))
            path += "/";
        return path + fileName;
    }

    private static File getDir(Context context, String name)
    {
        File directory = null;

        // With external storage mounted the folder lies under Android/data/<package>/files/<name>
        // on it; otherwise it falls back to the app cache directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File sdCard = Environment.getExternalStorageDirectory();

            File external_sd = new File(sdCard.getPath() + "/external_sd");
            if (external_sd.exists())
            {
                directory = new File(sdCard, String.format(MEDIA_INTERNAL_STORAGE_DATA_PATH, context.getPackageName()) + "/" + name);
            }
            else
            {
                directory = new File(sdCard, String.format(MEDIA_STORAGE_DATA_PATH, context.getPackageName()) + "/" + name);
            }
        }
        else // No external storage mounted
        {
            directory = new File(context.getCacheDir().getPath() + "/" + name);
        }

        return directory;
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test; a path that can't be resolved
     * counts as outside, and the directory itself is not inside itself.
     */
    private static boolean isInsideDir(File dir, File file)
    {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            // The trailing separator blocks sibling matches: base "/x/gifts" becomes "/x/gifts/",
            // so "/x/gifts/42" passes and "/x/gifts2/42" fails.
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static String getDirPath(Context context, String name)
    {
        File directory = getDir(context, name);
        return directory.getPath();
    }

    /**
     * Returns false for a null id, an id resolving outside the folder, or a write error; true
     * otherwise.
     */
    private boolean cacheHunt(Context context, String huntID, String huntJson)
    {
        boolean isSuccess = true;

        String hantCacheFolder = HUNTS_DIRECTORY;

        File directory = getDir(context, hantCacheFolder);
        if (!directory.exists()) {
            directory.mkdirs();
        }

        // The path is built before the null check, so a null id just yields a name "null" here and
        // is rejected below.
        File file = new File(filePath(context, hantCacheFolder, huntID));

        // An id such as "../other" resolves outside the hunts folder and is refused before
        // anything is deleted or written.
        if (huntID == null || !isInsideDir(directory, file)) {
            return false;
        }

        // The old file is removed so the new JSON fully replaces it.
        if (file.exists()) {
            file.delete();
        }

        try {
            // FileWriter uses the default charset, matching the decoding in loadAllCachedHunts.
            FileWriter writer = new FileWriter(file);
            writer.append(huntJson);
            writer.flush();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            isSuccess = false;
        }

        return isSuccess;
    }

    /**
     * Only regular files are read; a file that can't be opened, read or parsed is skipped and the
     * loop goes on. A missing folder makes listFiles return null, leaving the list empty.
     */
    private void loadAllCachedHunts(Context context)
    {
        String hantCacheFolder = HUNTS_DIRECTORY;

        File directory = getDir(context, hantCacheFolder);
        File[] file = directory.listFiles();

        if (file != null)
        {
            for (int i = 0; i < file.length; i++)
            {
                if(file[i].isFile())
                {
                    InputStream is = null;
                    try
                    {
                        is = new FileInputStream(file[i]);
                        ByteArrayOutputStream fileContent = new ByteArrayOutputStream();

                        byte[] buffer = new byte[1024];
                        int count;

                        while ((count = is.read(buffer)) != -1) {
                            // The raw bytes are gathered first and decoded once with the default charset.
                            fileContent.write(buffer, 0, count);
                        }

                        JSONObject jsonObj = new JSONObject(new String(fileContent.toByteArray()));

                        TreasureHunt hunt = new TreasureHunt(jsonObj);
                        lstGiftHunts.add(hunt);
                    }
                    catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                    catch (JSONException jerr)
                    {
                        jerr.printStackTrace();
                    }
                    finally
                    {
                        // Closed in finally so the stream is released whether parsing succeeds or
                        // throws.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        Log.d(TAG, String.format("Loaded %d gift hunts", lstGiftHunts.size()));
    }

    public boolean isUpdateInProgress()
    {
        return isUpdateInProcess;
    }

    public int getNumberOfGiftHunts()
    {
        return lstGiftHunts != null ? lstGiftHunts.size() : 0;
    }

    public TreasureHunt getGiftHuntAtPosition(int position)
    {
        TreasureHunt hunt = null;

        // Out-of-range positions return null, e.g. position 3 when the list holds 3 hunts.
        if (position >= 0 && position < lstGiftHunts.size()) {
            hunt = lstGiftHunts.get(position);
        }

        return hunt;
    }

    public TreasureHunt getGiftHuntWithId(String huntID)
    {
        TreasureHunt hunt = null;

        if (lstGiftHunts != null)
        {
            for (int i = 0; i < lstGiftHunts.size(); i++) {
                TreasureHunt tmpHunt = lstGiftHunts.get(i);
                // Linear scan returning the first hunt with an equal id, or null when none
                // matches.
                if (tmpHunt.getHuntId().equals(huntID)) {
                    hunt = tmpHunt;
                    break;
                }
            }
        }

        return hunt;
    }

    /**
     * One listener shared by every GetOneHuntServiceCall this manager creates.
     */
    private IServiceInvokeListener getOneHuntListener = new IServiceInvokeListener() {

        @Override
        public void onCallStart() {

        }

        @Override
        public void onCallSuccess(Object result) {

            Log.d(TAG, "getOneHuntListener.onCallSuccess()");

            try {
                // A null result casts without error and fails the test below; a result of another
                // type throws ClassCastException, which the catch only logs.
                HuntTransporter htHuntTransporter = (HuntTransporter) result;
                if (result != null && htHuntTransporter != null && htHuntTransporter.getHunt() != null)
                {
                    TreasureHunt hunt = htHuntTransporter.getHunt();

                    // Added before caching, so the hunt is usable now even if the file write
                    // fails; that only affects the reload at the next start.
                    lstGiftHunts.add(hunt);

                    // A chest with prize id 0 has its image name passed to
                    // DownloadCustomPrizeTask.
                    if (hunt.getTreasureChest().getPrizeId() == 0)
                    {
                        DownloadCustomPrizeTask downloadPrizeTask = new DownloadCustomPrizeTask();
                        downloadPrizeTask.execute(hunt.getTreasureChest().getImage());
                    }

                    if (htHuntTransporter.getHuntJson() != null)
                    {
                        cacheHunt(MainApplicationClass.getAppContext(), hunt.getHuntId(), htHuntTransporter.getHuntJson().toString());
                    }
                }
            } catch (Exception err) {
                Logger.log("GiftHuntsManager.getOneHuntListener.onCallSuccess() error " + err.getMessage(), 10);
            }

            // Cleared after success or any caught error, but before the prize task, which runs
            // asynchronously, has finished.
            isUpdateInProcess = false;
        }

        @Override
        public void onCallNotSuccess(long errorLevel, String errorText) {

            Log.d(TAG, String.format("getOneHuntListener.onCallNotSuccess(%d, %s)", errorLevel, errorText));

            isUpdateInProcess = false;
        }

        @Override
        public void onCallCancel() {

            Log.d(TAG, "getOneHuntListener.onCallCancel()");
            isUpdateInProcess = false;
        }

    };

    /**
     * params[0] is the chest image name; the result is true when the name is valid and the file
     * already exists or the download succeeds.
     */
    private class DownloadCustomPrizeTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean result = true;

            if (params.length == 0)
                result = false;
            else {
                File existingFile = new File(FilesDownloader.getDirForSubfolder("prizes"), params[0]);
                // The same prizes folder as a File, so isInsideDir can compare canonical paths.
                File prizesDir = new File(String.valueOf(FilesDownloader.getDirForSubfolder("prizes")));

                // A null name or one resolving outside the prizes folder fails without any network
                // call.
                if (params[0] == null || !isInsideDir(prizesDir, existingFile))
                    result = false;
                else if (existingFile.exists())
                    result = true;
                else
                {
                    String connString = PreferencesManager.getInstance().getAzureStorageConnectionString();
                    // When preferences hold no connection string, the fixed string below is passed
                    // instead.
                    if (connString == null)
                        connString = "DefaultEndpointsProtocol=http;AccountName=ACCOUNT_NAME;AccountKey=ACCOUNT_KEY";

                    // Fetches the named file from the "customprizes" container; its boolean
                    // becomes the task result.
                    result = Utils.downloadFileFromAzure(connString, "customprizes", params[0]);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the main thread after doInBackground; success shows nothing.
            if (!success)
            {
                // A dialog needs a live activity window, so a destroyed, finishing or unset
                // activity falls back to a toast built from the application context.
                if (callerActivity != null && !callerActivity.isDestroyed() && !callerActivity.isFinishing())
                {
                    showErrorDialog(callerActivity);
                }
                else
                {
                    Toast.makeText(MainApplicationClass.getAppContext(), MainApplicationClass.getAppContext().getResources()
                            .getString(R.string.custom_prize_not_found), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void showErrorDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getResources().getString(R.string.custom_prize_not_found));
        builder.setTitle(context.getResources().getString(R.string.warning));

        // The single OK button only cancels the dialog.
        builder.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert11 = builder.create();
        alert11.show();
    }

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
                    break;
            }
        }
    };
}
