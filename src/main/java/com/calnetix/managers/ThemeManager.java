/*
 * Holds the one active theme for the app, fetches its description from a web service or from a
 * cached JSON file, downloads every resource file it lists into a folder keyed by theme id and
 * version, and serves those files back as bitmaps, drawables, animations, paths or text.
 * downloadTheme drives the flow: unless the current theme already has its files on disk, it resets
 * state, obtains the Theme through getThemeListener or loadThemeFromCache, then calls
 * downloadThemeResources, which builds the resource URL set and hands it to FilesDownloader.
 * fileDownloaderListener counts finished files against resTotalCount and calls listener.onSucceed
 * when the two meet. missingResourcesMetaMap records what was requested so that a later run can
 * fetch only what is still listed. Many lookups read the shared theme field and return null while
 * it is unset.
 */
package com.calnetix.managers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.melletix.entities.CustomCode;
import com.melletix.entities.Theme;
import com.melletix.entities.ThemeItem;
import com.melletix.entities.ThemeRegion;
import com.melletix.entities.ThemeResource;
import com.melletix.entities.ThemeTransporter;
import com.melletix.interfaces.DownloadProgressListener;
import com.melletix.interfaces.IFileDownloaderListener;
import com.melletix.interfaces.IThemeManager;
import com.melletix.utility.Constants;
import com.melletix.utility.Logger;
import com.melletix.webservice.base.IServiceInvokeListener;
import com.melletix.webservice.requests.GetThemeRequest;
import com.melletix.webservice.servicecalls.GetThemeServiceCall;
import com.calnetix.entities.ResourceInfo;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. Callers register an IThemeManager listener for overall start, success,
 * failure and cancel, and an optional DownloadProgressListener for per-file progress, before
 * calling downloadTheme.
 */
public class ThemeManager {
    public static final String TAG = "ThemeManager";
    /**
     * Created lazily by getInstance and then reused, so theme, counters and maps survive between
     * screens.
     */
    private static ThemeManager instance;
    private Theme theme = null;
    /**
     * -1 means no theme is active; setTheme, resetTheme and a successful service call keep it in
     * step with theme.
     */
    private int currentThemeId = -1;
    private FilesDownloader fileDownloader;
    private IThemeManager listener;
    /**
     * Number of files the current download run expects; onFileProcessed compares resProcessedCount
     * against it to detect completion.
     */
    private int resTotalCount = 0;
    private int lastPercent = -1;
    /**
     * Boxed so onFileProcessed can lock on it; it starts above zero when only missing files are
     * fetched.
     */
    private Integer resProcessedCount = 0;
    /**
     * True only on the pre-API-11 path, where each finished file starts the next one from
     * lazyList.
     */
    private boolean lazyDownloading = false;
    /**
     * Next position in lazyList to request; it only moves forward.
     */
    private int lazyDownloadingIndex = 0;
    private ArrayList<ResourceInfo> lazyList = null;
    /**
     * Pool for the parallel path, recreated on each parallel run and stopped by
     * cancelFileDownloadThreads.
     */
    public ThreadPoolExecutor poolExecutor;
    /**
     * Resources the current run will request, either every URL of the theme or the leftover
     * entries from missingResourcesMetaMap.
     */
    private HashSet<ResourceInfo> resInfos = null;
    private FileBackupManager fileBackupManager = null;
    public DownloadProgressListener progressListener = null;

    private GetThemeServiceCall getThemeServiceCall;
    /**
     * Theme id mapped to resource name mapped to ResourceInfo for files requested and not yet
     * removed through removeFileFromMissingResources; an entry for a theme makes the next run
     * fetch only those names.
     */
    public HashMap<Integer, HashMap<String, ResourceInfo>> missingResourcesMetaMap = null;
    /**
     * Key is "id_version", e.g. theme 7 version 3 gives "7_3"; the value is the expected file
     * count that isThemeDownloaded compares against the folder contents.
     */
    private HashMap<String, Integer> hmThemeIdToNumberOfResources = new HashMap<String, Integer>();

    private HashMap<Integer, ThemeResCounter> partnerThemesProgressMap = new HashMap<Integer, ThemeResCounter>();

    /**
     * The backup manager is bound to the application context, so it does not depend on any
     * activity.
     */
    private ThemeManager() {
        fileBackupManager = new FileBackupManager(MainApplicationClass.getAppContext());
    }

    /**
     * Utils.checkIfSingletonsAlive runs on every call, before the instance is created or returned.
     */
    public static ThemeManager getInstance() {
        Utils.checkIfSingletonsAlive();

        if(instance == null) {
            instance = new ThemeManager();
        }

        return instance;
    }

    /**
     * Also records the id that hasValidTheme compares against, so theme must not be null here.
     */
    public void setTheme(Theme theme){
        this.theme = theme;
        this.currentThemeId = theme.getId();
    }

    /**
     * Clears the active theme so hasValidTheme fails for every id until a new theme is set.
     */
    public void resetTheme() {
        this.theme = null;
        this.currentThemeId = -1;

        // Asks the pending theme request to cancel and drops the reference, so a later
        // downloadTheme starts its own call.
        if(getThemeServiceCall != null) {
            getThemeServiceCall.cancel(true);
            getThemeServiceCall = null;
        }
    }

    /**
     * Valid means three things: the id matches the active one, a theme object is held, and its
     * folder already holds at least the declared number of files.
     */
    public boolean hasValidTheme(int id) {
        if(id == currentThemeId && theme != null && hasThemeDownloaded(theme)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the active theme only when it is fully on disk; a partly downloaded theme yields
     * null.
     */
    public Theme getTheme(int id) {
        if (!hasValidTheme(id)) {
            return null;
        }

        return theme;
    }

    /**
     * Entry point for showing a theme. Outcomes reach the caller only through listener
     * (asynchronously for the service path) and progressListener.
     */
    public void downloadTheme (int id) {
        // Already complete: downloadThemeResources at the bottom reports success at once without
        // downloading anything.
        if(hasValidTheme(id) == false) {
            resetTheme();

            // Without a stored full JSON the theme description must come from the server;
            // getThemeListener continues the flow when the call returns.
            if (ThemesDownloadManager.getInstance().getFullThemeJsonById(id) == null) {
                getThemeServiceCall = new GetThemeServiceCall(MainApplicationClass.getAppContext(), getThemeListener);
                getThemeServiceCall.execute(new GetThemeRequest(id));
            } else {
                // Local JSON is parsed into theme; a parse failure is reported as a server error,
                // since the caller sees one failure message either way.
                boolean success = loadThemeFromCache(id);
                if (success == false) {
                    if (listener != null) {
                        listener.onFailed("Error while fetching data from server, please try again.");
                    }
                } else {
                    downloadThemeResources();
                }
            }
        } else {
            downloadThemeResources();
        }
    }

    /**
     * Counts every entry in the folder, not only theme files. With 50 declared files, a folder of
     * 52 entries counts as downloaded and one of 49 does not.
     */
    public boolean hasThemeDownloaded(Theme t) {
        File dir = FilesDownloader.getDir(t.getId(), t.getVersion());
        // The exists and isDirectory checks come first, so list() runs only on an existing
        // directory.
        if(dir.exists() && dir.isDirectory() && dir.list().length >= t.getNumberOfFiles()) {
            return true;
        }

        return false;
    }

    public void setListener(IThemeManager listener) {
        this.listener = listener;
    }

    /**
     * Receives the GetThemeServiceCall result and forwards start, failure and cancel straight to
     * listener.
     */
    private IServiceInvokeListener getThemeListener = new IServiceInvokeListener() {
        @Override
        public void onCallSuccess(Object value) {
            // A null result clears theme as well, so the null check below reports failure.
            ThemeTransporter transporter = (ThemeTransporter) value;
            if (transporter == null) {
                theme = null;
            } else {
                theme = transporter.getTheme();
            }

            if (theme != null) {
                // Stores the raw JSON under the theme's id and version so later runs can parse the
                // theme without the network.
                fileBackupManager.cacheThemeJSON(theme.getId(), theme.getVersion(), transporter.getThemeJson().toString());

                ThemesDownloadManager.getInstance().setFullTheme(theme);
                // Set before downloadThemeResources so that hasValidTheme can match this id once
                // the files are in place.
                currentThemeId = theme.getId();
                downloadThemeResources();

                // Runs after the download has been started; it only refreshes the expected file
                // count for this id and version.
                updateNumberOfResources(theme);
            } else {
                if (listener != null) {
                    listener.onFailed("Error while fetching data from server, please try again.");
                }
            }
        }

        @Override
        public void onCallNotSuccess(long errorID, String errorMessage) {
            if (listener != null) {
                listener.onFailed(errorMessage);
            }
        }

        @Override
        public void onCallCancel() {
            if (listener != null) {
                listener.onCancel();
            }
        }

        @Override
        public void onCallStart() {
            if (listener != null) {
                listener.onStart();
            }
        }
    };

    /**
     * Callbacks from FilesDownloader; onStart and onFinish are ignored and progress is counted per
     * file.
     */
    private IFileDownloaderListener fileDownloaderListener = new IFileDownloaderListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onFinish() {

        }

        // Only progressListener hears about single failures; listener receives no onFailed from
        // here, so a run with failed files does not reach onSucceed through the count.
        @Override
        public void onFileDownloadError(String resName) {
            if (progressListener != null) {
                Log.d(TAG, "onFIleDownloadError");
                progressListener.onFileDownloadFail(resName);
            }
        }

        // Called once per finished file. It updates the shared counter, reports progress and, on
        // the lazy path, queues the next file.
        @Override
        public synchronized void onFileProcessed(String resName) {
            synchronized (resProcessedCount) {
                // onSucceed fires on exact equality, e.g. 120 expected files and 100 already
                // present: the 20th callback raises the count to 120 and triggers it once.
                resProcessedCount++;

                // resProcessedCount is unboxed here, so this compares values, not Integer
                // identities.
                if (resTotalCount == resProcessedCount) {
                    if (listener != null) {
                        listener.onSucceed();
                    }
                }
            }
            if (progressListener != null) {
                progressListener.onFileProcessed(resName, resProcessedCount, resTotalCount);
            }
            Log.d(TAG, "FILE DOWNLOADED: " + String.valueOf(resProcessedCount) + "/" + resTotalCount);
            // The bounds check stops the chain after the last list entry; on the parallel path
            // lazyDownloading is false and nothing more is queued.
            if (lazyDownloading && lazyDownloadingIndex >= 0 && lazyDownloadingIndex < lazyList.size()) {
                if (lazyList.get(lazyDownloadingIndex) != null) {
                    // Each finished file starts exactly one more, so the number of requests in
                    // flight stays at the size of the first batch until the list runs out.
                    fileDownloader.download(lazyList.get(lazyDownloadingIndex).getResourceUrl(), lazyList.get(lazyDownloadingIndex).getResourceName());
                    lazyDownloadingIndex++;
                }
            }
        }

    };

    /**
     * Builds baseDir/id/density/name from the theme description; theme must be set, and a null
     * name gives null.
     */
    public String getResourcePath(String resName) {
        if(resName != null) {
            String path = theme.getBaseDir()
                    + "/"  + theme.getId()
                    + "/" + Constants.displayDencitySize + "/" + resName;

            Log.d(TAG, "Res name: " + resName + " path: " + path);

            return path;
        }

        return null;
    }

    /**
     * Local file path inside the resources folder for the active id and version; theme must be
     * set.
     */
    public String getResourceLocalPath(String resName) {
        if(resName != null) {
            String path = FilesDownloader.getResourcesLocalDir(theme.getId(), theme.getVersion())
                    + "/" + resName;
            Log.d(TAG, "Res name: " + resName + " local path: " + path);

            return path;
        }

        return null;
    }

    /**
     * Uses only the first resource of the item, so the item needs at least one resource and theme
     * must be set.
     */
    public String getResourceLocalPath(ThemeItem item) {
        if(item != null) {
            ThemeResource resource = item.getItemResources().get(0);
            String path = FilesDownloader.getResourcesLocalDir(theme.getId(), theme.getVersion()) + "/" + resource.getName();
            Log.d(TAG, "Res name: " + resource.getName() + " local path: " + path);

            return path;
        } else {
            Log.d(TAG, "Item IS null.");
        }

        return null;
    }

    /**
     * A missing region or item makes getThemeItem return null, which gives a null path.
     */
    public String getResourceLocalPathForRegionAndItemName(String regionName, String itemName) {
        ThemeItem item = getThemeItem(regionName, itemName);
        return getResourceLocalPath(item);
    }

    /**
     * Decodes the item's first resource at full ARGB_8888 quality; null when theme is unset, the
     * item is not found or decoding fails.
     */
    public Bitmap getBitmapForItem(String regionName, String itemName) {
        Bitmap bitmap = null;
        if (theme != null) {
            ThemeItem item = getThemeItem(regionName, itemName);
            if(item != null) {
                String fileName = item.getItemResources().get(0).getName();
                if (fileName != null || fileName != "") {
                    String imgPath = getResourceLocalPath(fileName);
                    if (imgPath != null) {
                        System.out.println("imgPath:" + imgPath);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bitmap = BitmapFactory.decodeFile(imgPath, options);

                        if (bitmap == null) {
                            Log.d("ThemeManager", "Object bitmap is null");
                        }
                    }
                }
            }
        }

        return bitmap;
    }

    /**
     * Reads from a named subfolder supplied by FilesDownloader rather than from the theme folder,
     * so it works without an active theme.
     */
    public Bitmap getImageFromFolderAndFileName(String folderName, String fileName) {
        Bitmap bitmap = null;
        // A missing folder or an empty or null file name gives null without touching the disk.
        File overlaysDir = FilesDownloader.getDirForSubfolder(folderName);

        if (overlaysDir != null && overlaysDir.exists()) {
            String imgPath = overlaysDir.getPath() + "/" + fileName;
            if (fileName != null && !fileName.equals("")) {
                System.out.println("overlay path:" + imgPath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(imgPath, options);

                if (bitmap == null) {
                    Log.d("ThemeManager", "Object bitmap is null");
                }
            }
        }

        return bitmap;
    }

    /**
     * Same as getImageFromFolderAndFileName with the folder fixed to "overlays".
     */
    public Bitmap getOverlayBitmap(String fileName) {
        Bitmap bitmap = null;
        File overlaysDir = FilesDownloader.getDirForSubfolder("overlays");
        if (overlaysDir != null && overlaysDir.exists()) {
            String imgPath = overlaysDir.getPath() + "/" + fileName;
            if (fileName != null && !fileName.equals("")) {
                System.out.println("overlay path:" + imgPath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(imgPath, options);

                if (bitmap == null) {
                    Log.d("ThemeManager", "Object bitmap is null");
                }
            }
        }

        return bitmap;
    }

    /**
     * Same lookup for the "prizes" subfolder.
     */
    public Bitmap getPrizeBitmap(String fileName) {
        Bitmap bitmap = null;
        File prizesDir = FilesDownloader.getDirForSubfolder("prizes");
        if (prizesDir != null && prizesDir.exists()) {
            String imgPath = prizesDir.getPath() + "/" + fileName;
            if (fileName != null && !fileName.equals("")) {
                System.out.println("prize path:" + imgPath);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmap = BitmapFactory.decodeFile(imgPath, options);

                if (bitmap == null) {
                    Log.d("ThemeManager", "Object bitmap is null");
                }
            }
        }

        return bitmap;
    }

    /**
     * Only checks that the path exists; it does not try to decode the file.
     */
    public boolean doesOverlayExist(String fileName) {
        File file = new File(FilesDownloader.getDirForSubfolder("overlays"), fileName);
        return  file.exists();
    }

    /**
     * Path of the item's first resource, or null when theme is unset or the item is not found.
     */
    public String getResourceLocalPath(String regionName, String itemName) {
        String s = null;
        if (theme != null) {
            ThemeItem item = getThemeItem(regionName, itemName);
            if(item != null ) {
                String fileName = item.getItemResources().get(0).getName();
                if (fileName != null || fileName != ""){
                    s = getResourceLocalPath(fileName);
                }
            }
        }

        return s;
    }

    /**
     * Bare file name of the item's first resource, with no folder; null when theme is unset or the
     * item is not found.
     */
    public String getResourceFileName(String regionName, String itemName) {
        String s = null;
        if (theme != null) {
            ThemeItem item = getThemeItem(regionName, itemName);
            if(item != null) {
                s = item.getItemResources().get(0).getName();
            }
        }

        return s;
    }

    /**
     * Item type 1 is a still image and 3 an animation; any other type, such as a text item, gives
     * null.
     */
    public Drawable getImageOrAnimationForItem(ThemeItem item) {
        if(item.getThemeItemType() == 1) {
            return getImageForItem(item);
        } else if(item.getThemeItemType() == 3) {
            return getAnimationForItem(item);
        }

        return null;
    }

    /**
     * Requires an active theme and at least one resource, and loads the first resource as a
     * reduced-quality bitmap.
     */
    public BitmapDrawable getImageForItem(ThemeItem item) {
        BitmapDrawable d = null;

        if (theme != null && item != null && item.getItemResources().size() != 0) {
            String fileName = item.getItemResources().get(0).getName();
            if (fileName != null && fileName != "") {
                d = getImageForFileName(fileName);
            }
        }

        return d;
    }

    public BitmapDrawable getImageForRegionAndItemName(String regionName, String itemName) {
        ThemeItem item = getThemeItem(regionName, itemName);
        return getImageForItem(item);
    }

    /**
     * Picks one resource by position, e.g. resIndex 2 needs at least three resources; otherwise
     * null.
     */
    public BitmapDrawable getImageForRegionItemNameAndResIndex(String regionName, String itemName, int resIndex) {
        ThemeItem item = getThemeItem(regionName, itemName);
        if(item != null) {
            if(item.getItemResources() != null && item.getItemResources().size() > resIndex) {
                ThemeResource res = item.getItemResources().get(resIndex);
                return getImageForFileName(res.getName());
            }
        }
        return null;
    }

    /**
     * Picks a frame of the Tutorial region's HeaderFrames item by its order number rather than its
     * list position.
     */
    public BitmapDrawable getImageForEnergy(int orderNo) {
        ThemeItem item = getThemeItem("Tutorial", "HeaderFrames");
        if(item != null ) {
            for(ThemeResource res : item.getItemResources()) {
                if(res.getOrderNr() == orderNo) {
                    return getImageForFileName(res.getName());
                }
            }

            // no frame with this order number: fall back to the first resource
            return getImageForItem(item);
        }

        return null;
    }

    /**
     * Both names match case-insensitively, and the first matching region and then the first
     * matching item win; unnamed regions and items are skipped.
     */
    public ThemeItem getThemeItem(String regionName, String itemName) {
        if (theme != null) {
            ThemeItem item = null;
            ThemeRegion region = null;

            for (ThemeRegion tr : theme.getThemeRegions()) {
                if (tr.getName() != null && tr.getName().equalsIgnoreCase(regionName)) {
                    region = tr;
                    break;
                }
            }

            if (region != null) {
                for (ThemeItem ti : region.getThemeItems()) {
                    if (ti.getName() != null && ti.getName().equalsIgnoreCase(itemName)) {
                        item = ti;
                        break;
                    }
                }
            }

            return item;
        }

        return null;
    }

    /**
     * Loads from the theme folder given by FilesDownloader.getDir; a missing file or any decode
     * exception gives null and is only logged.
     */
    public BitmapDrawable getImageForFileName(String fileName) {
        BitmapDrawable d = null;
        if (theme != null) {
            try {
                File f = new File(FilesDownloader.getDir(theme.getId(), theme.getVersion()), fileName);
                if (f.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four and has no alpha, so
                    // transparent areas of these images are lost.
                    options.inPreferredConfig = Bitmap.Config.RGB_565; // reduce image quality
                    Bitmap b = BitmapFactory.decodeFile(f.getPath(), options);
                    d = new BitmapDrawable(MainApplicationClass.getAppContext().getResources(), b);
                } else {
                    Log.d(TAG, "File doesn't exist: " + f.getPath());
                }
            } catch (Exception ex) {
                Logger.log("" + TAG + ".getResourceForName() " + ex.getMessage(), 10);
            }
        }

        return d;
    }

    /**
     * Same decoding as getImageForFileName, but it looks the file up by region and item name and
     * returns the raw Bitmap.
     */
    public Bitmap getBitmapForFileName(String regionName, String itemName) {
        Bitmap bitmap = null;
        if (theme != null) {
            try {
                String fileName = getResourceFileName(regionName, itemName);
                System.out.println("fileName: " + fileName);
                if(fileName != null){
                    File f = new File(FilesDownloader.getDir(theme.getId(), theme.getVersion()), fileName);
                    if (f.exists()) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565; // reduce image quality
                        bitmap = BitmapFactory.decodeFile(f.getPath(), options);
                    } else {
                        Log.d(TAG, "File doesn't exist: " + f.getPath());
                    }
                }
            } catch (Exception ex) {
                Logger.log("" + TAG + ".getResourceForName() " + ex.getMessage(), 10);
            }
        }

        return bitmap;
    }


    /**
     * Drawable.createFromPath returns null for a file it cannot decode, so a null result means
     * missing or unreadable.
     */
    public Drawable getDrawableForAnimation(String fileName) {
        Drawable d = null;

        if (theme != null) {
            try {
                String s = FilesDownloader.getResourcesLocalDir(theme.getId(), theme.getVersion());
                d = Drawable.createFromPath(s + "/" + fileName);
            } catch (Exception ex) {
                Logger.log("" + TAG + ".getResourceForName() " + ex.getMessage(), 10);
            }
        }

        return d;
    }

    /**
     * Builds frames from every resource of the item in list order; a null item gives an empty
     * animation, not null.
     */
    public AnimationDrawable getAnimationForItem(ThemeItem themeItem) {
        AnimationDrawable animation = new AnimationDrawable();

        if (themeItem != null) {
            // A loop value of 0 plays once and stops on the last frame; any other value repeats.
            if(themeItem.getLoop() == 0) {
                animation.setOneShot(true);
            } else {
                animation.setOneShot(false);
            }

            int duration;
            for(ThemeResource res : themeItem.getItemResources()) {
                // Each frame lasts 100 ms unless the item gives a total duration in seconds.
                duration = 100;
                if(themeItem.getDuration() > 0) {
                    // Total time is split evenly with integer division, e.g. 2 seconds over 8
                    // frames gives 250 ms each, and 1 second over 3 frames gives 333 ms.
                    duration = themeItem.getDuration() * 1000 / themeItem.getItemResources().size();
                }

                BitmapDrawable frame = getImageForFileName(res.getName());
                if(frame != null) {
                    animation.addFrame(frame, duration);
                } else {
                    Log.e(TAG, "Frame missing from animation.");
                }
            }
        }

        return animation;
    }

    /**
     * Frames decode at ARGB_8888; themeItem must not be null.
     */
    public ArrayList<Bitmap> getAnimationBitmapsInArrayList(ThemeItem themeItem) {
        ArrayList<Bitmap> retVal = new ArrayList<Bitmap>();

        for(ThemeResource res : themeItem.getItemResources()) {
            String fileName = res.getName();
            if (fileName != null || fileName != "") {
                String imgPath = getResourceLocalPath(fileName);

                if (imgPath != null) {
                    System.out.println("imgPath:" + imgPath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap b = BitmapFactory.decodeFile(imgPath, options);

                    // Frames that fail to decode are skipped, so the list can be shorter than the
                    // item's resources and no gaps mark where a frame is missing.
                    if (b == null) {
                        Log.d(TAG, "Object bitmap is null");
                    } else {
                        retVal.add(b);
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Builds a button background from two file names in the theme folder.
     */
    public StateListDrawable getResourceForStates(String fileNameNormal, String fileNamePressed) {
        Drawable imageNormal = (Drawable)getImageForFileName(fileNameNormal);
        Drawable imagePressed = (Drawable)getImageForFileName(fileNamePressed);

        StateListDrawable states = new StateListDrawable();
        // The pressed state is added first because a StateListDrawable uses the first matching
        // entry, and the empty state set added next matches every state.
        if(imagePressed != null) {
            states.addState(new int[]{android.R.attr.state_pressed}, imagePressed);
        }
        if(imageNormal != null) {
            states.addState(new int[]{}, imageNormal);
        }

        return states;
    }

    /**
     * Same two-state background, with each image looked up by region and item name.
     */
    public StateListDrawable getResourceForStatesByRegionAndItemNames(String region, String itemNameNormal, String itemNamePressed) {
        Drawable imageNormal = (Drawable)getImageForRegionAndItemName(region, itemNameNormal);
        Drawable imagePressed = (Drawable)getImageForRegionAndItemName(region, itemNamePressed);

        StateListDrawable states = new StateListDrawable();
        if(imagePressed != null) {
            states.addState(new int[]{android.R.attr.state_pressed}, imagePressed);
        }
        if(imageNormal != null) {
            states.addState(new int[]{}, imageNormal);
        }

        return states;
    }


    /**
     * Returns the whole file as text through FilesDownloader.readFromFile; null when theme is
     * unset, the file is missing or reading throws.
     */
    public String getTextForName(String fileName) {
        String s = null;
        if (theme != null) {
            try {
                File f = new File(FilesDownloader.getDir(theme.getId(), theme.getVersion()), fileName);
                if (f.exists()) {
                    s = FilesDownloader.readFromFile(f);
                }
            } catch (Exception ex) {
                Logger.log("" + TAG + ".getResourceForName() " + ex.getMessage(), 10);
            }
        }

        return s;
    }

    /**
     * Builds one ResourceInfo per named resource of the given theme, in the same URL scheme as the
     * no-argument version below but with no filtering.
     */
    private HashSet<ResourceInfo> getThemeResourcesURLs(Theme t) {
        String baseUrl = t.getBaseDir();

        HashSet<ResourceInfo> retVal = new HashSet<ResourceInfo>();
        ResourceInfo info;
        // Falls back to "nl" content when the device locale is not among the theme's languages,
        // and shows a toast saying so.
        String language = "nl";
        String url = null;

        if (t != null) {
            if (t.isLanguageSupported(Constants.locale)) {
                language = Constants.locale.toLowerCase();
                Log.d(TAG, "Language " + language + " supported.");
            } else {
                Toast toast = Toast.makeText(MainApplicationClass.getAppContext(), "Your language (" + Constants.locale.toLowerCase() + ") is not yet supported.", Toast.LENGTH_LONG);
                toast.show();
            }

            if (t.getThemeRegions() != null) {
                for (ThemeRegion tr : t.getThemeRegions()) {
                    if (tr != null) {
                        for (ThemeItem ti : tr.getThemeItems()) {
                            for (ThemeResource tRes : ti.getItemResources()) {
                                if (tRes != null && tRes.getName() != null) {
                                    // baseDir is joined to the language with no separator, so it
                                    // must end with one, e.g. base B plus "en", id 7, density
                                    // "xhdpi" and "btn play.png" gives
                                    // "Ben/7a/xhdpi/btn%20play.png".
                                    url = baseUrl + language + "/" + t.getId() + "a/" + Constants.displayDencitySize + "/" + tRes.getName().replaceAll(" ", "%20");

                                    Log.d(TAG, url);
                                    info = new ResourceInfo(url, tRes.getName());
                                    retVal.add(info);
                                }
                            }
                        }
                    }
                }
            }
        }

        // An empty set becomes null, which callers treat as a failed theme.
        if(retVal.size() == 0) {
            retVal = null;
        }

        return retVal;
    }



    /**
     * URL set for the active theme; theme must be set, because getBaseDir is called before the
     * null check.
     */
    private HashSet<ResourceInfo> getThemeResourcesURLs() {
        String baseUrl = theme.getBaseDir();

        HashSet<ResourceInfo> retVal = new HashSet<ResourceInfo>();
        ResourceInfo info;
        String language = "nl";
        String url = null;

        if (theme != null) {
            if (theme.isLanguageSupported(Constants.locale)) {
                language = Constants.locale.toLowerCase();
                Log.d(TAG, "Language " + language + " supported.");
            } else {
                Toast toast = Toast.makeText(MainApplicationClass.getAppContext(), "Your language (" + Constants.locale.toLowerCase() + ") is not yet supported.", Toast.LENGTH_LONG);
                toast.show();
            }

            if (theme.getThemeRegions() != null) {
                for (ThemeRegion tr : theme.getThemeRegions()) {
                    if (tr != null) {
                        for (ThemeItem ti : tr.getThemeItems()) {
                            for (ThemeResource tRes : ti.getItemResources()) {
                                if (tRes != null && tRes.getName() != null) {
                                    url = baseUrl + language + "/" + theme.getId() + "a/" + Constants.displayDencitySize + "/" + tRes.getName().replaceAll(" ", "%20");

                                    Log.d(TAG, url);
                                    // Skips a blank-named resource of the Video item in the
                                    // IntroMovie region, so an empty video slot is never
                                    // requested.
                                    if(!("IntroMovie".equals(tr.getName())
                                            && "Video".equals(ti.getName())
                                            && (tRes.getName()==null || "".equals(tRes.getName().trim())))) {
                                        info = new ResourceInfo(url, tRes.getName());
                                        retVal.add(info);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Null on empty lets downloadThemeResources report failure instead of waiting for files
        // that will never arrive.
        if(retVal.size() == 0) {
            retVal = null;
        }

        return retVal;
    }

    /**
     * Either reports completion at once or starts downloads, choosing between fetching only the
     * recorded leftover files and fetching all files, and between a thread pool and a chained
     * sequential batch.
     */
    private void downloadThemeResources() {
        File dir = FilesDownloader.getDir(theme.getId(), theme.getVersion());
        // Same folder count test as hasThemeDownloaded, so extra files in the folder also count
        // toward completion.
        if(dir.exists() && dir.isDirectory() && dir.list().length >= theme.getNumberOfFiles()) {
            Log.d(TAG, "Theme resources already downloaded. Num files on file system: " + dir.list().length + " --- total count of Theme files: " + theme.getNumberOfFiles());

            if (listener != null) {
                listener.onSucceed();
            }

            if (progressListener != null) {
                // Sends one progress report with a null name and the on-disk and declared counts,
                // so progress views reach full at once.
                progressListener.onFileProcessed(null, dir.list().length, theme.getNumberOfFiles());
            }

        } else {
            // In effect the leftover path runs only when the map exists and holds an entry for
            // this theme id.
            if(missingResourcesMetaMap != null  && (missingResourcesMetaMap == null || missingResourcesMetaMap.get(theme.getId()) != null)) {
                Log.d(TAG, "Theme has CACHE: getting only missing resources");
                setMissingResources(missingResourcesMetaMap.get(theme.getId()));

                if (missingResourcesMetaMap == null) {
                    missingResourcesMetaMap = new HashMap<Integer, HashMap<String, ResourceInfo>>();
                }
                resTotalCount = theme.getNumberOfFiles();
                // Files not in the leftover set count as already done, e.g. 120 declared and 20
                // leftover start the count at 100.
                resProcessedCount = theme.getNumberOfFiles() - resInfos.size();
                lastPercent = -1;
            } else {
                Log.d(TAG, "No CACHE for this theme: getting all resources");
                // The first run for a theme, or a run with no record for it, requests every
                // resource URL.
                resInfos = getThemeResourcesURLs();

                if (missingResourcesMetaMap == null) {
                    missingResourcesMetaMap = new HashMap<Integer, HashMap<String, ResourceInfo>>();
                }
                // The map is created before this early return, so a later call finds it non-null.
                if (resInfos == null) {
                    if (listener != null) {
                        listener.onFailed("Error while fetching data from server, please try again.");
                    }
                    return;
                }

                // The counters are reset only when the URL set size equals the declared file
                // count; otherwise resTotalCount and resProcessedCount keep their previous values.
                if (resInfos.size() == theme.getNumberOfFiles()) {
                    resTotalCount = resInfos.size();
                    resProcessedCount = 0;
                    lastPercent = -1;
                }

            }

            // API level 11 and later uses a thread pool; older devices chain downloads through
            // onFileProcessed.
            if (Build.VERSION.SDK_INT >= 11) {
                lazyDownloading = false;
                fileDownloader = new FilesDownloader(theme.getId(), theme.getVersion(), fileDownloaderListener);
                // Ten core threads with a 1500-slot bounded queue; a ThreadPoolExecutor adds
                // threads up to twenty only once that queue is full.
                poolExecutor=
                        new ThreadPoolExecutor(10, 20, 10, TimeUnit.SECONDS , new ArrayBlockingQueue<Runnable>(1500));

                // The request record is rebuilt from exactly the files sent out in this run and
                // replaces the previous entry for the theme.
                HashMap<String, ResourceInfo> mi = new HashMap<String, ResourceInfo>();
                for (ResourceInfo info : resInfos) {
                    mi.put(info.getResourceName(), info);
                    fileDownloader.downloadInParallel(info.getResourceUrl(), info.getResourceName(), poolExecutor);
                }
                // Stored after every download has been submitted, so removals made by callbacks
                // that arrive before this put are lost from the record.
                missingResourcesMetaMap.put(theme.getId(),mi);
            } else {
                // start a first batch; each processed file queues the next one from lazyList
                fileDownloader = new FilesDownloader(theme.getId(), theme.getVersion(), fileDownloaderListener);
                lazyDownloading = true;
                lazyDownloadingIndex = 0;

                // The record is built in full before any download starts on this path.
                HashMap<String, ResourceInfo> mi = new HashMap<String, ResourceInfo>();
                for (ResourceInfo info : resInfos) {
                    mi.put(info.getResourceName(), info);
                }
                missingResourcesMetaMap.put(theme.getId(),mi);
                // A fixed ordered copy, because HashSet iteration gives no positions to continue
                // from.
                lazyList = new ArrayList<ResourceInfo>(resInfos);
                // At most 64 downloads start here, e.g. 100 files start indices 0 to 63 and the
                // rest follow one per finished file.
                for (int i = 0; i < Math.min(64, resInfos.size()); i++) {
                    lazyDownloadingIndex = i;
                    fileDownloader.download(lazyList.get(i).getResourceUrl(), lazyList.get(i).getResourceName());
                }
                // Leaves the index just past the last started entry, e.g. 64, for onFileProcessed
                // to continue from.
                lazyDownloadingIndex++;
            }
        }
    }

    /**
     * shutdownNow interrupts running tasks and discards queued ones; the same pool cannot be
     * reused afterward, and the next parallel run creates a new one.
     */
    public static void cancelFileDownloadThreads() {
        if (getInstance().poolExecutor!=null)
            getInstance().poolExecutor.shutdownNow();
    }


    /**
     * Marks one file as no longer missing for the given theme; it does nothing without a record
     * for that theme or that exact name.
     */
    public void removeFileFromMissingResources(int themeId,String fileName){
        if (missingResourcesMetaMap==null)
            return;
        HashMap<String, ResourceInfo> mi=missingResourcesMetaMap.get(themeId);
        if (mi==null)
            return;
        // The exact-name lookup must succeed before the case-insensitive removal runs, so a name
        // that differs only in case is left in the record.
        ResourceInfo file=mi.get(fileName);
        if (file==null){
            return;
        } else {
            // Removes the first key equal to fileName when case is ignored, then stops scanning;
            // removing inside the loop is safe only because of the break.
            Iterator it = mi.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (key.equalsIgnoreCase(fileName)) {
                    mi.remove(key);
                    break;
                }
            }
            // The map was changed in place, so this put stores the same object again.
            missingResourcesMetaMap.put(themeId,mi);
        }
        System.out.println("CACHE: deleted:"+fileName);
    }


    /**
     * Same removal for the active theme; theme must be set.
     */
    public void removeFileFromMissingResources(String fileName){
        if (missingResourcesMetaMap==null)
            return;
        HashMap<String, ResourceInfo> mi=missingResourcesMetaMap.get(theme.getId());
        if (mi==null)
            return;
        ResourceInfo file=mi.get(fileName);
        if (file==null){
            return;
        } else {
            Iterator it = mi.keySet().iterator();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (key.equalsIgnoreCase(fileName)) {
                    mi.remove(key);
                    break;
                }
            }
            missingResourcesMetaMap.put(theme.getId(),mi);
        }
        System.out.println("CACHE: deleted:"+fileName);
    }


    /**
     * Turns a name-to-info record into the set of resources to download; the record must not be
     * null.
     */
    public void setMissingResources(HashMap<String,ResourceInfo> mi){
        HashSet<ResourceInfo> res=new HashSet<ResourceInfo>();
        Iterator it = mi.keySet().iterator();
        while (it.hasNext()){
            String key=(String)it.next();
            ResourceInfo info=mi.get(key);
            res.add(info);
        }
        // An empty record leaves resInfos as it was, so the run then requests whatever the
        // previous resInfos held.
        if(res.size()>0) {
            resInfos = res;
        }
        Log.d(TAG, "getting resources from CACHE, count: " + res.size());
    }

    /**
     * Same conversion without touching any field; an empty record gives null instead of an empty
     * set.
     */
    public HashSet<ResourceInfo> setMissingResourcesInfos(HashMap<String,ResourceInfo> mi){
        HashSet<ResourceInfo> res=new HashSet<ResourceInfo>();
        Iterator it = mi.keySet().iterator();
        while (it.hasNext()){
            String key=(String)it.next();
            ResourceInfo info=mi.get(key);
            res.add(info);
        }
        Log.d(TAG, "getting resources from CACHE, count: " + res.size());
        if (res.size()<=0)
            res=null;
        return res;
    }



    /**
     * Loads the theme from its cached json file.
     */
    private boolean loadThemeFromCache(int id) {
        // False when the stored text is not valid JSON; theme is assigned only after the parse
        // succeeds.
        boolean result = false;

        int version = ThemesDownloadManager.getInstance().getThemeVersion(id);
        // The version comes from ThemesDownloadManager, e.g. id 7 version 3 reads
        // "theme_cache_7_3" from the "themes" area.
        String cachedJson = fileBackupManager.loadFile("themes"
                , String.format("theme_cache_%d_%d", id, version));

        try {
            JSONObject jsonObj = new JSONObject(cachedJson);
            theme = new Theme(jsonObj);
            Log.d(TAG, String.format("Loaded theme %d from SD card", id));
            result = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Case-insensitive match on region name; theme must be set and name must not be null.
     */
    public ThemeRegion getRegion(String name) {
        ThemeRegion retVal = null;
        for (ThemeRegion tr : theme.getThemeRegions()) {
            if (name.equalsIgnoreCase(tr.getName())) {
                retVal = tr;
                break;
            }
        }
        return retVal;
    }


    /**
     * Dumps the active theme tree to standard output: regions, items, custom flags, resources,
     * assignment ids and product ids.
     */
    public void printCurrentTheme() {
        if (theme == null) {
            System.out.println("Current theme is null.");
            return;
        }
        System.out.println("id: " + theme.getId());
        System.out.println("baseDir: " + theme.getBaseDir());
        System.out.println("name: " + theme.getName());
        System.out.println("description: " + theme.getDescription());
        System.out.println("themType: " + theme.getThemeType());
        System.out.println("promLat: " + theme.getPromoLatitude());
        System.out.println("promoLong: " + theme.getPromoLongitude());
        System.out.println("price: " + theme.getPrice());
        System.out.println("themImg: " + theme.getThemeImage());
        System.out.println("version: " + theme.getVersion());

        System.out.println("GeoGrids: " + theme.getGeoGrids());
        if (theme.getGeoGrids() != null) {
        }

        System.out.println("ThemeRegions:" + theme.getThemeRegions());
        if (theme.getThemeRegions() != null) {
            for (ThemeRegion tr : theme.getThemeRegions()) {
                System.out.println("*themeRegion:desc: " + tr.getDescription());
                System.out.println("*themeRegion:id: " + tr.getId());
                System.out.println("*themeRegion:Name: " + tr.getName());

                System.out.println("*themeRegion:themeItems: " + tr.getThemeItems());
                if (tr.getThemeItems() != null) {
                    for (ThemeItem ti : tr.getThemeItems()) {
                        System.out.println("***themeRegion:themeItems:id: " + ti.getId());
                        System.out.println("***themeRegion:themeItems:name: " + ti.getName());
                        System.out.println("***themeRegion:themeItems:desc: " + ti.getDescription());
                        System.out.println("***themeRegion:themeItems:duration: " + ti.getDuration());
                        System.out.println("***themeRegion:themeItems:loop: " + ti.getLoop());
                        System.out.println("***themeRegion:themeItems:themeItemType: " + ti.getThemeItemType());

                        System.out.println("***themeRegion:themeItems:customCodeFlags: " + ti.getCustomCodeFlags());
                        if (ti.getCustomCodeFlags() != null) {
                            for (CustomCode cc : ti.getCustomCodeFlags()) {
                                System.out.println("****themeRegion:themeItems:customCodeFlags:codeFlag: " + cc.getCodeFlag());
                                System.out.println("****themeRegion:themeItems:customCodeFlags:flagValue: " + cc.getFlagValue());
                            }
                        }

                        System.out.println("***themeRegion:themeItems:itemResources: " + ti.getItemResources());
                        if (ti.getItemResources() != null) {
                            for (ThemeResource t : ti.getItemResources()) {
                                System.out.println("****themeRegion:themeItems:itemResources:name " + t.getName());
                                System.out.println("****themeRegion:themeItems:itemResources:itemUrl " + t.getItemUrl());
                                System.out.println("****themeRegion:themeItems:itemResources:orderNr " + t.getOrderNr());
                            }
                        }
                    }
                }
            }
        }

        System.out.println("AssignmIds:" + theme.getAssignmentIds());
        if (theme.getAssignmentIds() != null) {
            for (int assignId : theme.getAssignmentIds()) {
                System.out.println("*AssignmIds:id: " + assignId);
            }
        }

        System.out.println("ProductIds: " + theme.getProductIds());
        if (theme.getProductIds() != null) {
            for (String id : theme.getProductIds()) {
                System.out.println("*ProductIds: id: " + id);
            }
        }
    }

    /**
     * Returns theme without any on-disk check, unlike getTheme.
     */
    public Theme getCurrentThemeObject() {
        return theme;
    }

    /**
     * Unlike setTheme, this leaves currentThemeId unchanged, so hasValidTheme still compares
     * against the earlier id.
     */
    public void setCurrentThemeObject(Theme theme){
        this.theme = theme;
    }

    /**
     * Only reports; no field is assigned. The result is true when the active theme is valid for
     * this id or when the stored full theme for it has all its files on disk.
     */
    public boolean setCurrentTheme(int id){
        boolean isThemeSet = true;
        if(getInstance().hasValidTheme(id)){
            return true;
        }
        // No full JSON stored for the id means the theme cannot be checked, so it reports false.
        Theme fullTheme = ThemesDownloadManager.getInstance().getFullThemeFromJson(id);
        if (fullTheme == null) {
            isThemeSet = false;
        } else {
            if (!getInstance().hasThemeDownloaded(fullTheme)) {
                isThemeSet = false;
            }
        }
        return isThemeSet;
    }

    public void setProgressListener(DownloadProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void removeProgressListener() {
        progressListener = null;
    }

    /**
     * Fills hmThemeIdToNumberOfResources for every theme in the list held by
     * ThemesDownloadManager, using the full JSON's file count when available.
     */
    public void initializeNumberOfResources() {
        int numberOfThemes = ThemesDownloadManager.getInstance().getNumberOfThemes();
        Theme currentTheme;
        Theme fullCurrentTheme;
        String key;

        for (int i = 0; i < numberOfThemes; i++) {
            currentTheme = ThemesDownloadManager.getInstance().getThemeAtPosition(i);
            if (currentTheme != null) {
                fullCurrentTheme = ThemesDownloadManager.getInstance().getFullThemeFromJson(currentTheme.getId());
                if (fullCurrentTheme != null) {
                    key = String.format("%d_%d", fullCurrentTheme.getId(), fullCurrentTheme.getVersion());
                    hmThemeIdToNumberOfResources.put(key, fullCurrentTheme.getNumberOfFiles());
                } else {
                    // Themes without full JSON are recorded with 0, which isThemeDownloaded
                    // replaces with the passed theme's own count.
                    key = String.format("%d_%d", currentTheme.getId(), currentTheme.getVersion());
                    hmThemeIdToNumberOfResources.put(key, 0);
                }
            }
        }
    }

    /**
     * Keeps the expected count current once a freshly fetched theme description arrives.
     */
    private void updateNumberOfResources(Theme theme) {
        String key = String.format("%d_%d", theme.getId(), theme.getVersion());
        hmThemeIdToNumberOfResources.put(key, theme.getNumberOfFiles());
    }

    /**
     * Checks the folder of the related play theme when one is set, otherwise the theme's own
     * folder, e.g. theme 12 pointing at theme 30 version 4 checks key "30_4".
     */
    public boolean isThemeDownloaded(Theme theme) {
        Theme relatedTheme;

        int themeId = 0;
        int themeVersion = 0;
        int numberOfResources = 0;
        String key;

        // When the related theme id is set but the theme is not known to ThemesDownloadManager,
        // themeId stays 0 and the result is false.
        if (theme.getRelatedPlayThemeID() > 0) {
            relatedTheme = ThemesDownloadManager.getInstance().getThemeWithId(theme.getRelatedPlayThemeID());

            if (relatedTheme != null) {
                themeId = relatedTheme.getId();
                themeVersion = relatedTheme.getVersion();
            }
        } else {
            themeId = theme.getId();
            themeVersion = theme.getVersion();
        }

        if (themeId > 0) {
            key = String.format("%d_%d", themeId, themeVersion);

            // The stored count wins over the passed theme's count, because the list entry may lack
            // a file count.
            if (hmThemeIdToNumberOfResources.containsKey(key)) {
                numberOfResources = hmThemeIdToNumberOfResources.get(key);
            }

            // get the number of files from the passed theme
            if (numberOfResources == 0) {
                numberOfResources = theme.getNumberOfFiles();
            }

            File dir = FilesDownloader.getDir(themeId, themeVersion);
            // A count of zero never counts as downloaded, so an empty folder cannot satisfy an
            // unknown count.
            if (dir != null && dir.exists() && dir.isDirectory() && dir.list() != null && dir.list().length >= numberOfResources && numberOfResources > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans partnerThemesProgressMap and prints each entry on the way; it returns null when no
     * entry has this key.
     */
    public ThemeResCounter getCounterData(int themeCounterId){
        ThemeResCounter trs=null;
        Iterator it = partnerThemesProgressMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pairs = (Map.Entry) it.next();
            System.out.println(pairs.getKey() + " = " + pairs.getValue());
            // The key is cast to int, so the comparison is by value, not by Integer identity.
            if ((int)pairs.getKey()==themeCounterId){
                trs=(ThemeResCounter) pairs.getValue();
                break;
            }
        }
        return trs;
    }

    /**
     * Processed and total file counts for one theme, as held in partnerThemesProgressMap.
     */
    private class ThemeResCounter{
        private int processedCount=0;
        private int totalCount=0;
        public ThemeResCounter(int pCount, int tCount){
            processedCount=pCount;
            totalCount=tCount;
        }

        public int getProcessedCount() {
            return processedCount;
        }

        public void setProcessedCount(int processedCount) {
            this.processedCount = processedCount;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public void setTotalCount(int totalCount) {
            this.totalCount = totalCount;
        }
    }



}
