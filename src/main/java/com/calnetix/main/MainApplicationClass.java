/*
 * Runs once when the process starts. It records the start time and the static singleton, picks a
 * screen-density bucket and a language into shared constants, and starts crash reporting. It then
 * seeds preference defaults, starts a battery listener and a session-reporting SDK whose key
 * depends on build mode. Last, it creates the sound and GPS managers and attaches a listener that
 * tracks entry into and exit from geographic grids. The flags singletonsBeingLoaded and
 * isInitialed bracket the manager setup, so other code can tell when it has finished, even if it
 * threw. onTerminate closes the shared database connection.
 */
package com.calnetix.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.splunk.mint.Mint;
import com.melletix.utility.Constants;
import com.melletix.utility.Logger;
import com.calnetix.R;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.database.base.DataBaseHelper;
import com.calnetix.database.base.VersioningStore;
import com.calnetix.listeners.GPSDataListener;
import com.calnetix.managers.GPSLocationManager;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.SoundProviderManager;
import com.calnetix.utility.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are collected by ACRA and shown in a dialog whose text comes from a string
 * resource; this configuration only takes effect once ACRA.init runs in onCreate.
 */
@ReportsCrashes(formKey = "", mailTo = "crash-reports@mail.example", mode = ReportingInteractionMode.DIALOG, resDialogText = R.string.send_crash_log_to_email_message)
public class MainApplicationClass extends MultiDexApplication
{
    public static String TAG = "MainApplicationClass";
    /**
     * Assigned in onCreate, so getInstance returns null for any caller that runs before the
     * application object is created.
     */
    private static MainApplicationClass singleton;
	static public final int HREFRESH_UPDATE_ALL_LOCATIONS = 0;
	/**
	 * Application context exposed through getAppContext to classes that have no Context of their
	 * own, such as the managers; it stays null until the very end of onCreate.
	 */
	private static Context context;

	public static boolean singletonsLoaded = false;
	/**
	 * True only while onCreate is setting up the preferences and managers; it is cleared in the
	 * finally block whether that setup succeeded or threw.
	 */
	public static boolean singletonsBeingLoaded = false;
	/**
	 * Wall-clock time in milliseconds at which onCreate started.
	 */
	public static long timeOfAppCreation = 0;

	/**
	 * isInitialed is false during manager setup and true afterwards, including after a logged
	 * exception.
	 */
	public boolean isInitialed, isLoading;
    /**
     * Changed only through setInBackground; nothing in this class sets it itself.
     */
    private boolean inBackground =  false;

    public boolean isInBackground()
    {
        return inBackground;
    }

    public void setInBackground(boolean inBackground)
    {
        this.inBackground = inBackground;
    }

    public static MainApplicationClass getInstance()
    {
        return singleton;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // The SDK is initialised first, with the application context, before any other setup step.
        FacebookSdk.sdkInitialize(getApplicationContext());

		timeOfAppCreation = System.currentTimeMillis();
		// The singleton is published before the rest of setup, so code reached from here can
		// already call getInstance.
		singleton = this;
		singletonsBeingLoaded = true;

		// Density and language are written into Constants before any manager is created, so those
		// managers can read them during construction.
		setDisplayDensity();
		setLocale();

		ACRA.init(this);
		// PreferencesManager needs its context before any of the setters below, including
		// setUserDetails, can use it.
		PreferencesManager.getInstance().setContext(this);
        // set some values for map filters
        PreferencesManager.getInstance().setMapFilterMine(true);
        PreferencesManager.getInstance().setMapFilterSuper(true);
        PreferencesManager.getInstance().setMapFilterPartner(true);
        PreferencesManager.getInstance().setMapFilterPartner(true);
        PreferencesManager.getInstance().setUserDetails();

		setBatteryListener();

        // Utils.isSetForProd selects the production or the debug API key, so sessions from the two
        // build modes are reported separately.
        if(Utils.isSetForProd()) {
            Mint.initAndStartSession(getApplicationContext(), CalnetixConstants.SPLUNK_PRODUCTION_API_KEY);
        }
        else {
            Mint.initAndStartSession(getApplicationContext(), CalnetixConstants.SPLUNK_DEBUG_API_KEY);
        }

		// Reset before the try so that the finally block is the only place that marks setup as
		// complete.
		isInitialed = false;

		try {
             // Called only to create the singleton; the returned instance is discarded.
             SoundProviderManager.getInstance(getApplicationContext());

	         // The GPS manager is created ahead of time only when the device reports GPS hardware.
	         if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
                 GPSLocationManager.getInstance(getApplicationContext());
		     }

             // As a result, the first accepted fix that lands inside a grid is treated as an
             // entry.
             PartnerThemeManager.getInstance().insideGeoGrid = false; //Clear last stored state
             // Each fix is compared against the previous grid state. Only a change is logged:
             // outside to inside, or inside to outside.
             GPSLocationManager.getInstance(getApplicationContext()).setGridListener(new GPSDataListener()
             {
                 @Override
                 public void onGPSLocationReceive(Location gpsLocation)
                 {
                     // getAccuracy is a radius in metres, so a fix reported at 150 m is dropped
                     // and insideGeoGrid keeps its previous value.
                     if(gpsLocation.getAccuracy() > 100)
                         return;

                     if(gpsLocation != null) {
                         // Only evaluate the grids once they have been loaded
                         if(GPSLocationManager.getInstance(getApplicationContext()).geoGridsMap != null) {
                             // The previous state is captured before it is overwritten, so the
                             // transition can be detected below.
                             boolean oldValue = PartnerThemeManager.getInstance().insideGeoGrid;

                             // The stored flag simply follows the result of checkIfGeoGridEntered
                             // for this fix.
                             if (GPSLocationManager.getInstance(getApplicationContext()).checkIfGeoGridEntered(gpsLocation)) {
                                 PartnerThemeManager.getInstance().insideGeoGrid = true;
                             }
                             else {
                                 PartnerThemeManager.getInstance().insideGeoGrid = false;
                             }
                             if(oldValue == false && PartnerThemeManager.getInstance().insideGeoGrid == true) {
                                 Log.d(TAG, "ENTERED GRID AREA");
                             }
                             else if(oldValue == true && PartnerThemeManager.getInstance().insideGeoGrid == false) {
                                 // On an inside-to-outside change, a second check through
                                 // checkIfGeoGridExited must also agree before the exit is logged;
                                 // the flag is already false either way.
                                 boolean outsideGrids = GPSLocationManager.getInstance(getApplicationContext()).checkIfGeoGridExited(gpsLocation);
                                 if(outsideGrids)
                                     Log.d(TAG, "EXITED GRID AREA");
                             }
                         }
                     }
                 }
             });
		}
        catch (Exception e)
        {
            // Any exception from manager setup is logged and swallowed, so the application still
            // starts; managers after the failing step are not created.
            Logger.log("MainApplication.onCreate " + e.getMessage(), 10);
        }
		finally
		{
			isInitialed = true;
			singletonsBeingLoaded = false;
		}
		// Assigned last, so getAppContext returns null for the whole of onCreate; the managers
		// above are given getApplicationContext() directly.
		context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has finished.
     */
    public static Context getAppContext() {
        return context;
    }

    private void registerDownloadReceiver()
	{
		IntentFilter downloadIntentFilter = new IntentFilter()	;

		downloadIntentFilter.addAction( "HUNT_LIST_SUCCEED");
		downloadIntentFilter.addAction( "HUNT_LIST_CANCEL");
		downloadIntentFilter.addAction( "HUNT_LIST_ERROR");

		registerReceiver( downloadReceiver, downloadIntentFilter );
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction();
			Intent broadcast = null;

			if( action.equals( "HUNT_LIST_SUCCEED" ))
			{
			}
			// Notify that all data has been loaded
			broadcast = new Intent(String.valueOf( "BROADCAST_MESSAGE_ALL_DATA_LOADED" ));

			singleton.sendBroadcast(broadcast);

			context.unregisterReceiver( downloadReceiver ) ;
		}
	};

    @Override
    public void onTerminate()
    {
        super.onTerminate();
        // Releases the shared connection held by DataBaseHelper.
        closeDatabaseConnection();
    }

    /**
     * Maps densityDpi to a bucket name in Constants.displayDencitySize. For example, 240
     * (DENSITY_HIGH) and 213 both become "hdpi", while any value without a case, such as 640,
     * falls back to "mdpi".
     */
    private void setDisplayDensity()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        switch (metrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_MEDIUM:
                Constants.displayDencitySize = "mdpi";
                break;
            case DisplayMetrics.DENSITY_LOW:
                Constants.displayDencitySize = "ldpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                Constants.displayDencitySize = "hdpi";
                break;
            case 213:
                Constants.displayDencitySize = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                Constants.displayDencitySize = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                Constants.displayDencitySize = "xxhdpi";
                break;
            default:
                Constants.displayDencitySize = "mdpi";
        }
    }

    private void setLocale()
    {
        // A language stored in preferences wins. If it is null or empty, the device's configured
        // language code, such as "en", is used.
        String language = PreferencesManager.getChosenLanguage(this);

        if (language == null || language.isEmpty())
        {
            Constants.locale = getResources().getConfiguration().locale.getLanguage();
        }
        else
        {
            Constants.locale = language;
        }
    }

    private void setBatteryListener() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level is delivered as soon
        // as the receiver is registered. The receiver is held only by the application context, so
        // it lasts for the life of the process.
        BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                // Stores the raw "level" extra, or 0 if the extra is absent.
                int level = intent.getIntExtra("level", 0);

                PreferencesManager.getInstance().setBatteryLevel(level);
            }
        };

        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private boolean createDatabaseifNotExists() {
        return VersioningStore.CreateDatabase(this);
    }

    private void validateDatabaseVersion() {
        VersioningStore.validateDatabaseVersion(this);
    }

    private void openDatabaseConnection() {
        DataBaseHelper.getInstance(this).globalOpenDatabase();
    }

    private void closeDatabaseConnection() {
        DataBaseHelper.getInstance(this).globalCloseDatabase();
    }

    private void dumpDatabaseToSD() {
        File dbFile = new File("/data/data/com.adoptme/databases/AdoptMeDB");
        FileInputStream fis = null;
        FileOutputStream fos = null;
        try {
            fis = new FileInputStream(dbFile);
            String outFileName = "/mnt/sdcard/adoptme_dump5.db";
            fos = new FileOutputStream(outFileName);
            // copy
            int data = fis.read();
            while (data != -1) {
                fos.write(data);
                data = fis.read();
            }
            fos.flush();


            Toast.makeText(this, "DB dump OK", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "DB dump ERROR", Toast.LENGTH_LONG)
                    .show();
        } finally {
            try {
                if (fos != null) fos.close();
                if (fis != null) fis.close();
            } catch (IOException ioe) {}
        }
    }

}
