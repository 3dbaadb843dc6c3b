/*
 * Runs the startup loading screen. It checks device hardware, Google Play services and runtime
 * permissions, then starts a chain of downloads and ticks a checkmark as each stage finishes. The
 * download managers report through IDownloadCallback objects and a partner-theme listener. Each
 * result updates shared completion flags and posts a message to the hRefresh handler. That handler
 * alone decides whether to show the retry button or, once all four stages are done, to register
 * store purchases and enable Next. Side paths cover offline partner builds, resuming an
 * interrupted hunt, a major-version check and a password-gated debug dialog.
 */
package com.calnetix.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.melletix.entities.StoreInfo;
import com.melletix.entities.Theme;
import com.melletix.entities.TreasureHunt;
import com.melletix.entities.VersionInfo;
import com.melletix.interfaces.IDownloadCallback;
import com.melletix.interfaces.IThemeManager;
import com.melletix.utility.Constants;
import com.melletix.utility.Logger;
import com.calnetix.R;
import com.calnetix.activities.game.GameMainActivity;
import com.calnetix.activities.partnerthemes.PartnerThemePlayerChooserActivity;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.email.ISendMailsListener;
import com.calnetix.email.SendMailsWithPhotosTask;
import com.calnetix.listeners.GetVersionListener;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.ErrorManager;
import com.calnetix.managers.FacebookIntegrationManager;
import com.calnetix.managers.FileBackupManager;
import com.calnetix.managers.GPSLocationManager;
import com.calnetix.managers.GiftHuntsManager;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.HuntsUploadManager;
import com.calnetix.managers.LocalizedImagesDownloadManager;
import com.calnetix.managers.LogHuntManager;
import com.calnetix.managers.OverlaysDownloadManager;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.PrizesDownloadManager;
import com.calnetix.managers.PurchasesManager;
import com.calnetix.managers.RateHuntManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.StockAssignmentsDownloadManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.ThemesDownloadManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.managers.VersionManager;
import com.calnetix.squarecamera.SquareCameraWithAwardActivity;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.AlarmUtils;
import com.calnetix.utility.DebugModeDoubleTapDetector;
import com.calnetix.utility.DialogFactory;
import com.calnetix.utility.FilesDownloader;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.InterruptedHuntInfo;
import com.calnetix.utility.LoadImageTask;
import com.calnetix.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;

public class LoadingResourcesActivity extends BaseActivity implements LoadImageTask.ILoadsImage {

    public static String TAG = "LoadingResourcesActivity";

    /**
     * Values for msg.what on hRefresh. HANDLER_ALL_DATA_LOADED is also posted after cancels and
     * unrecognised error codes, so the handler re-checks the flags and never takes the message as
     * proof of success.
     */
    private static final int HANDLER_ALL_DATA_LOADED = 0;
    private static final int HANDLER_NO_NETWORK = 1;
    private static final int HANDLER_SERVER_PROBLEM = 2;
    private static final int HANDLER_SERVER_TIMEOUT_PROBLEM = 3;
    /**
     * The request codes belong to activity and permission results, not to handler messages. The
     * value 0 shared with HANDLER_ALL_DATA_LOADED therefore never meets it in the same switch.
     */
    private static final int GOOGLE_PLAY_SERVICES_DIALOG_REQUEST_CODE = 0;
    private static final int ALL_PERMISSIONS_REQUEST_CODE = 10;
    /**
     * Codes for the camera and picker screens started from the debug dialog. onActivityResult acts
     * on SET_PHOTO_REQUEST_CODE and SELECT_TARGET_PHOTO_REQUEST_CODE results only.
     */
    private static final int SET_PHOTO_REQUEST_CODE = 1;
    private static final int COMPARE_PHOTO_REQUEST_CODE = 2;
    private static final int SELECT_TARGET_PHOTO_REQUEST_CODE = 3;

    /**
     * The single IBinder returned by asBinder in every IDownloadCallback declared in this class.
     */
    private final Binder binder = new LocalBinder();

	/**
	 * Completion flags, one per loading stage. hRefresh treats data as ready only when all four
	 * are true, and refreshDataFromStart resets them together before a new load.
	 */
	private boolean isThemesDownloadFinished = false;
	private boolean isHuntsDownloadFinished = false;
    private boolean isAssignmentsDownloadFinished = false;
    private boolean isPartnerThemeResourcesDownloadFinished = false;
	/**
	 * Set by failures in the themes, assignments, overlays and partner-theme paths. While it is
	 * true, every HANDLER_ALL_DATA_LOADED message goes to handleFailure even if all four flags are
	 * true. Only refreshDataFromStart clears it.
	 */
	private boolean hasFailureHappened = false;
	/**
	 * Guard that makes purchase registration and enabling Next run once per load, because more
	 * ready messages can arrive after all flags are already true.
	 */
	private boolean hasExecutedFinalInstructions = false;
	
	/**
	 * Frame animation started on the logo while loading. setStaticLogo stops it and swaps in the
	 * still image.
	 */
	private AnimationDrawable loaderAnimation = null;
	private ImageView ivLoadingThemes, ivLoadingHunts, ivCalnetixLogo, ivLoadingAssignments;
	private ImageButton btNext, btRetry;
	/**
	 * Gift hunt id copied from the session in onCreate. The session copy is cleared right away, so
	 * this field is what the Next click reads.
	 */
	private String launchHuntWithId = "";
		
	/**
	 * Empty Binder subclass; it exists only so the callbacks have an IBinder to hand back from
	 * asBinder.
	 */
	public class LocalBinder extends Binder {
	}

    /**
     * Fed every touch on the root layout; see the touch listener set in onCreate.
     */
    DebugModeDoubleTapDetector debugDetector;
    /**
     * Set by the debug dialog's environment buttons, or when it turns off partner mode, so that
     * its OK button reloads all data. Cleared each time the dialog opens.
     */
    boolean shouldRefresh;

	/**
	 * Receives the themes download result. Success also decides between the language chooser and
	 * the localized follow-up work.
	 */
	private IDownloadCallback callbackThemes = new IDownloadCallback() {
		@Override
		public void onError(String errorCode) throws RemoteException {
			isThemesDownloadFinished = false;
			hasFailureHappened = true;

			// The code arrives as a string and is parsed again for each comparison. A code
			// matching none of the three known errors still posts HANDLER_ALL_DATA_LOADED, and
			// since hasFailureHappened was just set, the handler shows the retry state.
			if( Integer.parseInt( errorCode ) == ErrorManager.NO_NETWORK ) { //no network error
				hRefresh.sendEmptyMessage( HANDLER_NO_NETWORK );
	        }
	        else if( Integer.parseInt( errorCode ) == ErrorManager.SERVER_PROBLEM) { //server problem
	        	hRefresh.sendEmptyMessage( HANDLER_SERVER_PROBLEM );
	        }
			else if( Integer.parseInt( errorCode ) == ErrorManager.SOCKET_TIMEOUT_ERROR) {
				hRefresh.sendEmptyMessage( HANDLER_SERVER_TIMEOUT_PROBLEM );
			}
	        else {
	        	hRefresh.sendEmptyMessage( HANDLER_ALL_DATA_LOADED );
	        }
		}

		@Override
		public void onCancel() throws RemoteException {
			// A cancel counts as a failure, so the posted message leads to the retry state.
			isThemesDownloadFinished = false;
			hasFailureHappened = true;
	        hRefresh.sendEmptyMessage( HANDLER_ALL_DATA_LOADED );
		}

		@Override
		public IBinder asBinder() {
			return binder;
		}

		@Override
		public void onSuccess() throws RemoteException {
			// The flag is set and the ready message posted before the language check below, so the
			// readiness check runs even when this activity is about to finish.
			isThemesDownloadFinished = true;
			hRefresh.sendEmptyMessage( HANDLER_ALL_DATA_LOADED );
			ivLoadingThemes.setBackgroundResource( R.drawable.lr_checkbox_checked );

            // Only the first theme in the list is tested. When it does not support
            // Constants.locale, the user is sent to choose a language and this screen closes
            // without starting the localized downloads or the hunt upload.
            if( ThemesDownloadManager.getInstance().getAryThemes() != null &&
                ThemesDownloadManager.getInstance().getAryThemes().size() > 0 &&
                !ThemesDownloadManager.getInstance().getAryThemes().get( 0 ).isLanguageSupported( Constants.locale ) ) {
                startActivity( new Intent( LoadingResourcesActivity.this, ChooseLanguageActivity.class ) );
                finish();
            }
            else {
                // Start downloading the localized information for the themes
                LocalizedImagesDownloadManager localizedImagesDownloadManager = new LocalizedImagesDownloadManager(getApplicationContext());
                // Localized images, resource counting and the upload of unsaved hunts start only
                // here, once the theme list exists and matches the locale.
                localizedImagesDownloadManager.downloadEverything();
                ThemeManager.getInstance().initializeNumberOfResources();

                // Also upload any hunts that were not saved yet
                HuntsUploadManager.getInstance().uploadNotSavedHunts();
            }
		}
	};

	/**
	 * Receives the hunts download result. Every outcome, whether success, error or cancel, ends
	 * with StockAssignmentsDownloadManager.refreshList, so the assignments stage starts in all
	 * three cases.
	 */
	private IDownloadCallback callbackHunts = new IDownloadCallback() {
		@Override
		public void onError(String errorCode) throws RemoteException {
			isHuntsDownloadFinished = false;
			if( Integer.parseInt( errorCode ) == ErrorManager.NO_NETWORK ) { //no network error
				hRefresh.sendEmptyMessage( HANDLER_NO_NETWORK );
	        }
	        else if( Integer.parseInt( errorCode ) == ErrorManager.SERVER_PROBLEM) { //server problem
	        	hRefresh.sendEmptyMessage( HANDLER_SERVER_PROBLEM );
	        }
			else if( Integer.parseInt( errorCode ) == ErrorManager.SOCKET_TIMEOUT_ERROR) {
				hRefresh.sendEmptyMessage( HANDLER_SERVER_TIMEOUT_PROBLEM );
			}
	        else {
	        	hRefresh.sendEmptyMessage( HANDLER_ALL_DATA_LOADED );
	        }
			StockAssignmentsDownloadManager.getInstance().refreshList();
		}

		@Override
		public void onCancel() throws RemoteException {
			isHuntsDownloadFinished = false;
	        hRefresh.sendEmptyMessage( HANDLER_ALL_DATA_LOADED );
	        StockAssignmentsDownloadManager.getInstance().refreshList();
		}

		@Override
		public IBinder asBinder() {
			return binder;
		}

		@Override
		public void onSuccess() throws RemoteException {
            Log.d(TAG, "onSuccess callback for refreshing Hunts ");
			isHuntsDownloadFinished = true;
            hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
			ivLoadingHunts.setBackgroundResource( R.drawable.lr_checkbox_checked );
            StockAssignmentsDownloadManager.getInstance().refreshList();
		}
	};

    /**
     * Receives the assignments download result. Success does not mark the stage done. It starts
     * the overlays download instead, and callbackOverlays sets isAssignmentsDownloadFinished, so
     * both downloads together make up the assignments stage.
     */
    private IDownloadCallback callbackAssignments = new IDownloadCallback() {
        @Override
        public void onError(String errorCode) throws RemoteException {
            Log.v(TAG, String.format("callbackAssignments.onError('%s')", errorCode));
            isAssignmentsDownloadFinished = false;
            hasFailureHappened = true;
            if (Integer.parseInt(errorCode) == ErrorManager.NO_NETWORK) { //no network error
                hRefresh.sendEmptyMessage(HANDLER_NO_NETWORK);
            } else if (Integer.parseInt(errorCode) == ErrorManager.SERVER_PROBLEM) { //server problem
                hRefresh.sendEmptyMessage(HANDLER_SERVER_PROBLEM);
            } else if (Integer.parseInt(errorCode) == ErrorManager.SOCKET_TIMEOUT_ERROR) {
                hRefresh.sendEmptyMessage(HANDLER_SERVER_TIMEOUT_PROBLEM);
            }
            else {
                hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
            }
        }

        @Override
        public void onCancel() throws RemoteException {
            Log.v(TAG, "callbackAssignments.onCancel()");
            isAssignmentsDownloadFinished = false;
            hasFailureHappened = true;
            hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void onSuccess() throws RemoteException {
            Log.v(TAG, "callbackAssignments.onSuccess()");
            // The callback is registered before the download starts so that the overlay result
            // reaches callbackOverlays.
            OverlaysDownloadManager.getInstance().registerCallback(callbackOverlays);
            OverlaysDownloadManager.getInstance().downloadOverlays();
        }
    };

    /**
     * Second half of the assignments stage. Success sets the stage flag and starts both partner
     * theme downloads, whose outcome reaches the IThemeManager listener set in onCreate.
     */
    private IDownloadCallback callbackOverlays = new IDownloadCallback() {
        @Override
        public void onError(String errorCode) throws RemoteException {
            isAssignmentsDownloadFinished = false;
            hasFailureHappened = true;
            Log.v(TAG, String.format("callbackOverlays.onError('%s')", errorCode));
            // Codes containing "404" are handled before any number parsing: the user is offered to
            // mail the text to support, and the ready message then shows retry because
            // hasFailureHappened is set.
            if(errorCode != null && errorCode.contains("404")){
                show404Dialog("Error downloading overlays: " + errorCode);
                hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
            }
            else {
                // Other codes are parsed as integers. A non-numeric code throws
                // NumberFormatException, which is only printed, so no handler message is posted
                // for that error.
                try {
                    if (Integer.parseInt(errorCode) == ErrorManager.NO_NETWORK) { //no network error
                        hRefresh.sendEmptyMessage(HANDLER_NO_NETWORK);
                    }
                    else if (Integer.parseInt(errorCode) == ErrorManager.SERVER_PROBLEM) { //server problem
                        hRefresh.sendEmptyMessage(HANDLER_SERVER_PROBLEM);
                    }
                    else if (Integer.parseInt(errorCode) == ErrorManager.SOCKET_TIMEOUT_ERROR) {
                        hRefresh.sendEmptyMessage(HANDLER_SERVER_TIMEOUT_PROBLEM);
                    }
                    else {
                        hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
                    }
                }
                catch(NumberFormatException ex){
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void onCancel() throws RemoteException {
            Log.v(TAG, "callbackOverlays.onCancel()");
            isAssignmentsDownloadFinished = false;
            hasFailureHappened = true;
            hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);
        }

        @Override
        public IBinder asBinder() {
            return binder;
        }

        @Override
        public void onSuccess() throws RemoteException {
            Log.v(TAG, "callbackOverlays.onSuccess()");
            // The flag is set and a ready message posted, but readiness still waits for
            // isPartnerThemeResourcesDownloadFinished, which only the partner listener's onSucceed
            // sets.
            isAssignmentsDownloadFinished = true;
            hRefresh.sendEmptyMessage(HANDLER_ALL_DATA_LOADED);

            PartnerThemeManager.getInstance().downloadPartnerCalnetixTheme();

            PartnerThemeManager.getInstance().downloadPartnerThemeWithoutResources();
        }
    };

	/**
	 * Receives the prizes download result. Success and cancel do nothing and no flag tracks
	 * prizes, so prizes never gate Next. Errors post the same messages as the other callbacks but
	 * do not set hasFailureHappened.
	 */
	private IDownloadCallback callbackPrizes = new IDownloadCallback() {
		@Override
		public void onError(String errorCode) throws RemoteException {
			if( Integer.parseInt( errorCode ) == ErrorManager.NO_NETWORK ) { //no network error
				hRefresh.sendEmptyMessage( HANDLER_NO_NETWORK );
	        }
	        else if( Integer.parseInt( errorCode ) == ErrorManager.SERVER_PROBLEM) { //server problem
	        	hRefresh.sendEmptyMessage( HANDLER_SERVER_PROBLEM );
	        }
			else if( Integer.parseInt( errorCode ) == ErrorManager.SOCKET_TIMEOUT_ERROR) {
				hRefresh.sendEmptyMessage( HANDLER_SERVER_TIMEOUT_PROBLEM );
			}
	        else {
	        	hRefresh.sendEmptyMessage( HANDLER_ALL_DATA_LOADED );
	        }
		}

		@Override
		public void onCancel() throws RemoteException {
		}

		@Override
		public IBinder asBinder() {
			return binder;
		}

		@Override
		public void onSuccess() throws RemoteException {
		}
	};

    /**
     * Central decision point for every callback. It is built with the no-argument Handler
     * constructor while the activity is being constructed, so it binds to the main thread's Looper
     * and handles posted messages there, one at a time, in order.
     */
    Handler hRefresh = new Handler()
    {
        public void handleMessage( Message msg ) {
            switch( msg.what ) {
	        	case HANDLER_ALL_DATA_LOADED:
	        		Log.d( TAG, "HANDLER_ALL_DATA: isThemesDownloadFinished: " + isThemesDownloadFinished + " isHuntsDownloadFinished: " + isHuntsDownloadFinished +
                            " isAssignmentsDownloadFinished: " + isAssignmentsDownloadFinished +
                            " isPartnerThemeResourcesDownloadFinished: " + isPartnerThemeResourcesDownloadFinished +
                            " hasFailureHappened: " + hasFailureHappened );
	        		
	        		// Failure takes priority over completion: once any stage has flagged a
	        		// failure, this branch shows retry even when all four flags are true.
	        		if( hasFailureHappened ) {
	        			handleFailure();
	        		}
	        		else if( isThemesDownloadFinished && isHuntsDownloadFinished
                                && isAssignmentsDownloadFinished && isPartnerThemeResourcesDownloadFinished) {

	        			// Hardware is checked again here. A device lacking the camera, GPS or
	        			// compass sensors gets the can't-play dialog, whose OK closes the
	        			// activity.
	        			if( hasNeededHardware() ) {
		        			if( hasExecutedFinalInstructions == false ) {
                                // The guard is set before the work below, so a message arriving
                                // during or after it cannot repeat the registration.
                                hasExecutedFinalInstructions = true;
                                Log.v(TAG, "Ready for playing");

                                //Register purchases
                                int numberOfThemes = ThemesDownloadManager.getInstance().getNumberOfThemes();

                                for(int i=0;i<numberOfThemes;i++) {
                                    Theme currentTheme = ThemesDownloadManager.getInstance().getThemeAtPosition(i);

                                    if (currentTheme != null) {


                                        StoreInfo storeInfo = currentTheme.getStoreInfoForStoreType(2);

                                        if (storeInfo != null) {
                                            PurchasesManager.getInstance().addPurchase(storeInfo.getStoreKey(), String.format("\u20ac%.2f", storeInfo.getPrice()));
                                        }
                                    }
                                }


                                //Register mega hunts

                                ArrayList<TreasureHunt> lstHunts = SessionDataStoreManager.getTreasureHuntList();

                                // Only hunts of type HUNT_TYPE_SUPER_CALNETIX that have store info
                                // of type 2 are registered, and they get the extra true argument.
                                // All other hunts are skipped.
                                for (TreasureHunt currentHunt : lstHunts) {

                                    if (currentHunt != null && currentHunt.getHuntType() == CalnetixConstants.HUNT_TYPE_SUPER_CALNETIX) {
                                        StoreInfo storeInfo = currentHunt.getStoreInfoForStoreType(2);
                                        if (storeInfo != null) {
                                            PurchasesManager.getInstance().addPurchase(storeInfo.getStoreKey(), String.format("\u20ac%.2f", storeInfo.getPrice()), true);
                                        }
                                    }
                                }


                                // A failure while loading purchases is logged and then ignored, so
                                // store prices are still updated and Next is still enabled.
                                try {
                                    PurchasesManager.getInstance().loadPurchases();
                                } catch (Exception ex) {
                                    Logger.log("LoadingResourcesActivity.onAllDataLoaded" + ex.getMessage(), 10);
                                }

                                PurchasesManager.getInstance().updatePricesFromStore();
                                // Enabling Next is the sign that loading is complete; Next stays
                                // disabled from setupViews until this point or a no-network
                                // result.
                                btNext.setEnabled(true);
                                setStaticLogo();
		        			}
	        			}
	        			else {
	        				// complain and exit
                            AlertDialog ad = getCantPlayDialog();
	        				ad.show();
	        			}
	        		}
	        		
	        		break;
	        	// No network: a dialog explains the limited usage, and Next is enabled anyway so
	        	// the user can continue with what is already available.
	        	case HANDLER_NO_NETWORK:

                    AlertDialog dialog = ErrorManager.getInstance(LoadingResourcesActivity.this).handleNoNetworkError(false, getString(R.string.no_network_limited_usage));

                    // When a dialog is returned, dismissing it presses Next automatically, unless
                    // an interrupted hunt is stored, in which case the user stays on this screen.
                    if(dialog!=null){
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                // without an interrupted hunt to resume, move on to the next screen
                                if(!PreferencesManager.getInstance().isInterruptedHuntAvailable()) {
                                    btNext.callOnClick();
                                }
                            }
                        });
                    }

	        		
	        		// Retry is shown as well, so the user can either continue with Next or reload.
	        		handleFailure();
                    btNext.setEnabled( true );
	        		break;
	        	// Server and timeout errors show a short toast and the retry state, and leave Next
	        	// as it was.
	        	case HANDLER_SERVER_PROBLEM:
	        		Toast.makeText( LoadingResourcesActivity.this, getResources().getString( R.string.server_error_message ), Toast.LENGTH_SHORT ).show();

	        		handleFailure();
	        		break;
				case HANDLER_SERVER_TIMEOUT_PROBLEM:
					Toast.makeText( LoadingResourcesActivity.this, getResources().getString( R.string.server_timeout_error_message ), Toast.LENGTH_SHORT ).show();

					handleFailure();
					break;
        	}
        }
    };

    /**
     * Compares only the major version, the text before the first dot. For example, installed
     * "3.2.1" gives 3 and the server's "4.0" gives 4; since 3 < 4, the dialog offering the new
     * major version is shown. "3.9" against "3.10" compares 3 with 3 and shows nothing. Both
     * strings need a dot with a number before it.
     */
    GetVersionListener versionListener = new GetVersionListener() {
		
		@Override
		public void onGetVersionSuccess(VersionInfo version) {
			
			// The listener is detached on both success and error before anything else is handled.
			VersionManager.getInstance().removeListener();
			
			if (version != null && version.getVersion() != null) {
				try {
					
					PackageInfo pInfo = null;
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
					String currentVersion = pInfo.versionName;
					
					String currVer = currentVersion.substring(0, currentVersion.indexOf("."));
					int currVerInt = Integer.parseInt(currVer);
					
					String newVersionStr = version.getVersion();
					String newVer = newVersionStr.substring(0, newVersionStr.indexOf("."));
					int newVerInt = Integer.parseInt(newVer);
					
					Log.d(TAG, "Current app version:" + currentVersion + " new version from service: " + newVersionStr);
					
					if (currVerInt < newVerInt) {
						
						AlertDialog ad = getMajorVersionDialog();
						ad.show(); 
					}
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					return;
				}
			}
		}
		
		@Override
		public void onGetVersionError() {
			VersionManager.getInstance().removeListener();
		}
	};

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        loadOpenCV();

        setContentView( R.layout.loading_resources_activity );
        // Global marker that singletons are loading; the Next click switches it to loaded.
        MainApplicationClass.singletonsBeingLoaded = true;
        // This can be used for starting Hunts offline
        PreferencesManager.getInstance().offlineResumeHuntMode = false;
        // Without a stored storage URL the production endpoints are used. Otherwise the stored
        // storage URL, web service URL and storage connection string are applied together.
        if(PreferencesManager.getInstance().getStorageUrl() == null){
            Utils.switchToProduction();
        }
        else {
            Utils.switchToUrls(PreferencesManager.getInstance().getStorageUrl(), PreferencesManager.getInstance().getWebServiceUrl(), PreferencesManager.getInstance().getAzureStorageConnectionString());
        }

        debugDetector = new DebugModeDoubleTapDetector(this);

        RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.rlMain);
        // Every touch on the root layout goes to the double-tap detector and is consumed, because
        // the listener returns true.
        rlMain.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                debugDetector.onTouchEvent(event);
                return true;
            }
        });

        launchHuntWithId = SessionDataStoreManager.getLaunchHuntWithId();
        // A pending gift hunt id is cleared in the session at once, while the field keeps it for
        // Next. Its download starts now, in parallel with the rest of the loading.
        if (launchHuntWithId != null && !launchHuntWithId.equals("")) {
        	SessionDataStoreManager.setLaunchHuntWithId("");
        	GiftHuntsManager.getInstance().setCallerActivity(this);
        	GiftHuntsManager.getInstance().downloadGiftHunt(launchHuntWithId);
		}
        
        PartnerThemeManager.getInstance().shouldShowPopup = true;
        
        TranslationManager.getInstance().loadTranslations();
		// setupViews must run before anything below touches the checkmarks, the logo or the
		// buttons, because it fills those fields.
		setupViews();

        PurchasesManager.getInstance().setContext(getApplicationContext());
        
        // Ratings stored earlier are sent only when the network is available and are cleared after
        // the loop. With no network they stay stored for a later start.
        if (Utils.isNetworkAvailable(this)) {
			HashMap<String, Integer> storedRatings = PreferencesManager.getInstance().getStoredRatings();
			if (storedRatings != null && storedRatings.values().size()>0) {
				
				for (String key : storedRatings.keySet()) {
					RateHuntManager.getInstance().rateHunt(key, storedRatings.get(key));
				}
				
				// Delete all ratings after sending
				PreferencesManager.getInstance().clearStoredRatings();
			}
		}
        
        // The stored log list is emptied before the loop runs, so these ids are not read from
        // storage again on the next start.
        ArrayList<String> playedHunts = PreferencesManager.getInstance().getStoredHuntLogs();
        PreferencesManager.getInstance().clearStoredHuntLogs();
        
        for (String huntId : playedHunts) {
			LogHuntManager.getInstance().logHunt(huntId);
		}
        
        FacebookIntegrationManager.pingServerOnStartup(this);
        
        // The listener is set before the request so the answer reaches versionListener. The check
        // runs alongside the loading.
        VersionManager.getInstance().setListener(versionListener);
		VersionManager.getInstance().getVersion();

		
		// Callbacks are registered before any download below starts, so the first results are not
		// lost. onDestroy unregisters these four.
		ThemesDownloadManager.getInstance().registerCallback( callbackThemes );
        PrizesDownloadManager.getInstance().registerCallback( callbackPrizes );
		HuntsDownloadManager.getInstance().registerCallback( callbackHunts );
        StockAssignmentsDownloadManager.getInstance().registerCallback( callbackAssignments );
        // This listener completes the fourth stage. Success sets the partner flag, gives the
        // partner theme to GPSLocationManager for its geo grid and ticks the assignments
        // checkmark. Failure sets hasFailureHappened. Start and cancel only log.
        PartnerThemeManager.getInstance().setListener(new IThemeManager() {
			
			@Override
			public void onSucceed() {
				Log.d( TAG, "OnSucces for PartnerTheme call" );
				isPartnerThemeResourcesDownloadFinished = true;

                // Update the geo grid info of the GPSLocationManager with the partner theme
                GPSLocationManager.getInstance(getApplicationContext()).setGeoGridInfo(PartnerThemeManager.getInstance().getCalnetixTheme());

				ivLoadingAssignments.setBackgroundResource( R.drawable.lr_checkbox_checked );
				hRefresh.sendEmptyMessage( HANDLER_ALL_DATA_LOADED );
			}
			
			@Override
			public void onStart() {
				Log.d( TAG, "OnStart for PartnerTheme call " );			
			}
			
			@Override
			public void onFailed( String message) {
				Log.d( TAG, "OnFailed for PartnerTheme call " + message );
				hasFailureHappened = true;
				hRefresh.sendEmptyMessage( HANDLER_ALL_DATA_LOADED );
			}

			@Override
			public void onCancel() {
				Log.d( TAG, "OnCancel for PartnerTheme call " );			
			}
		});

        // Startup order: hardware first, then Google Play services; when services are missing,
        // their error dialog closes the activity on dismiss and nothing else starts. Then either
        // the offline partner path, or a choice between resuming an interrupted hunt and a fresh
        // load.
        if( hasNeededHardware() == true ) {
            if( hasGooglePlayServices() == true ) {
            	
            	// The offline partner path loads bundled data and sets the checkmarks, logo and
            	// Next directly. No download callback fires, so hRefresh's purchase registration
            	// is not reached on this path.
            	if ( PreferencesManager.getInstance().CPBuild ) {
                    Utils.loadCPHuntOffline(this);
                    Utils.loadCPThemeOffline(this);
                    Utils.loadCPCalnetixThemeOffline(this);

                    ivLoadingThemes.setBackgroundResource( R.drawable.lr_checkbox_checked );
            		ivLoadingHunts.setBackgroundResource( R.drawable.lr_checkbox_checked );
            		ivLoadingAssignments.setBackgroundResource( R.drawable.lr_checkbox_checked );

                    setStaticLogo();
                	btNext.setEnabled( true );
				}
            	else {
	                if( PreferencesManager.getInstance().isInterruptedHuntAvailable() ) {
	                    showContinueInterruptedHuntDialog();
	                }
	                else {
	                    refreshDataFromStart();
	                }
            	}
            }
        }
        else { // complain and exit
            AlertDialog ad = getCantPlayDialog();
            ad.show();
        }
    }

    private void loadOpenCV() {
    }

    /**
     * Gives the four loading labels the same font and sets their texts. setupViews calls it, so
     * this also runs again after a configuration change.
     */
    private void setTextViews() {
        TextView tvLoadingTitle =  (TextView) findViewById( R.id.tvLoadingTitle );
        TextView tvLoadingHunts =  (TextView) findViewById( R.id.tvLoadingHunts );
        TextView tvLoadingAdventures =  (TextView) findViewById( R.id.tvLoadingAdventures );
        TextView tvLoadingAssignments = (TextView) findViewById( R.id.tvLoadingAssignments );

        tvLoadingTitle.setTypeface(FontManager.getInstance(LoadingResourcesActivity.this).getLunchboxNormal());
        tvLoadingHunts.setTypeface(FontManager.getInstance(LoadingResourcesActivity.this).getLunchboxNormal());
        tvLoadingAdventures.setTypeface(FontManager.getInstance(LoadingResourcesActivity.this).getLunchboxNormal());
        tvLoadingAssignments.setTypeface(FontManager.getInstance(LoadingResourcesActivity.this).getLunchboxNormal());

        tvLoadingTitle.setText(R.string.loading_title);
        tvLoadingHunts.setText(R.string.loading_hunts);
        tvLoadingAdventures.setText(R.string.loading_adventures);
        tvLoadingAssignments.setText(R.string.loading_assignments);
    }

    /**
     * Returns true when location, camera and both storage permissions are granted, and always on
     * API levels below 23, where permissions are granted at install. Otherwise it requests all
     * four and returns false; the answer arrives later in onRequestPermissionsResult. Whenever it
     * returns true it also prompts to turn GPS on.
     */
    private boolean checkAllPermissions() {
        boolean allGood = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (( checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) &&
                    checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                allGood = true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ALL_PERMISSIONS_REQUEST_CODE);
            }
        } else {
            allGood = true;
        }

        if (allGood) {    // ask to turn on GPS once all permissions are granted
            checkIfGPSIsOn();
        }
        return allGood;
    }

    /**
     * When GPS is off, shows a non-cancellable prompt whose only button opens the system location
     * settings.
     */
    private void checkIfGPSIsOn() {
        if (!GPSLocationManager.getInstance(this).isGPSTurnedOn()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.question_title);
            builder.setMessage(R.string.question_start_gps);

            builder.setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                }
            });

            builder.setCancelable(false);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults ) {
        switch ( requestCode ) {
            case ALL_PERMISSIONS_REQUEST_CODE: {
                boolean atLeastOneDenied = false;
                for (int i = 0; i< grantResults.length; i++) {
                    if ( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
                        atLeastOneDenied = true;
                    }
                }
                // When any permission is denied, the retry state is shown, so the user can
                // request the permissions again from the retry button.
                if ( atLeastOneDenied ) {
                    handleFailure();
                } else {
                    checkIfGPSIsOn();
                }
                return;
            }
        }
    }

    /**
     * Starts a full load. Without permissions it only shows retry. Otherwise it animates the logo,
     * clears the checkmarks, resets the flags and the one-time guard, and starts the themes and
     * prizes downloads. The assignments, overlays and partner stages are then started from the
     * callbacks.
     */
    private void refreshDataFromStart() {
        if ( !checkAllPermissions() ) {
            handleFailure();
        } else {
            if( ivCalnetixLogo != null ) {
                ivCalnetixLogo.setImageResource( R.drawable.waiting_screen_animation );

                loaderAnimation = (AnimationDrawable) ivCalnetixLogo.getDrawable();
                if( loaderAnimation != null ) {
                    loaderAnimation.start();
                }
            }

            ivLoadingThemes.setBackgroundResource( R.drawable.lr_checkbox_unchecked );
            ivLoadingHunts.setBackgroundResource( R.drawable.lr_checkbox_unchecked );
            ivLoadingAssignments.setBackgroundResource( R.drawable.lr_checkbox_unchecked );

            // The flags must be cleared before the downloads start, or stale true values or an old
            // failure would decide the next readiness check.
            isThemesDownloadFinished = false;
            isHuntsDownloadFinished = false;
            isAssignmentsDownloadFinished = false;
            isPartnerThemeResourcesDownloadFinished = false;
            hasFailureHappened = false;
            hasExecutedFinalInstructions = false;
            ThemesDownloadManager.getInstance().refreshList();
            PrizesDownloadManager.getInstance().refreshList();
        }
    }

    /**
     * Stops the loader and shows Retry. Next is left alone, so it stays disabled unless a
     * no-network result already enabled it.
     */
    private void handleFailure() {
    	setStaticLogo();
    	
    	if( btRetry != null ) {
    		btRetry.setVisibility( View.VISIBLE );	
    	}
    }
    
    /**
     * Swaps the animation for the still logo. The null checks let it run before the views exist or
     * before any animation has started.
     */
    private void setStaticLogo() {
    	if( loaderAnimation != null ) {
			loaderAnimation.stop();
		}
		
		if( ivCalnetixLogo != null ) {
			ivCalnetixLogo.setImageResource( R.drawable.hmmn_logo );
		}
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For any other code it shows the library's
     * non-cancellable error dialog, whose dismissal finishes the activity, and returns false at
     * once.
     */
    private boolean hasGooglePlayServices() {
        boolean available = false;
        
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable( this );

        if(code == ConnectionResult.SUCCESS) {
            available = true;
        }
        else {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog( code, this, GOOGLE_PLAY_SERVICES_DIALOG_REQUEST_CODE );

            errorDialog.setCancelable( false );
            errorDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss( DialogInterface dialog ) {
					// exit application
				    finish();
				}
			});

            errorDialog.show();
        }
        
        return available;
    }

    /**
     * Requires a camera, GPS and both an accelerometer and a compass. For example, a device with a
     * camera and GPS but no compass returns false.
     */
    private boolean hasNeededHardware() {
        boolean hasAll = true;

        PackageManager pm = getPackageManager();
        boolean hasCamera = pm.hasSystemFeature( PackageManager.FEATURE_CAMERA );
        boolean hasGPS = pm.hasSystemFeature( PackageManager.FEATURE_LOCATION_GPS );
        boolean hasCompass;

        if( pm.hasSystemFeature( PackageManager.FEATURE_SENSOR_ACCELEROMETER ) &&
            pm.hasSystemFeature( PackageManager.FEATURE_SENSOR_COMPASS ) ) {
            hasCompass = true;
        }
        else {
            hasCompass = false;
        }

        if( !hasCamera || !hasGPS || !hasCompass ) {
            hasAll = false;
        }

        return hasAll;
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );

        // The views are looked up again, and the state of Next and Retry is kept across the
        // configuration change.
        boolean wasNextEnabled = btNext.isEnabled();
        // setupViews disables Next and hides Retry, which is why their states are read before it
        // runs and restored after. The load flags and registered callbacks are not affected.
        int retryVisibility = btRetry.getVisibility();
        setupViews();
        btNext.setEnabled( wasNextEnabled );
        btRetry.setVisibility( retryVisibility );
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        ThemesDownloadManager.getInstance().unregisterCallback( callbackThemes );
        HuntsDownloadManager.getInstance().unregisterCallback( callbackHunts );
        StockAssignmentsDownloadManager.getInstance().unregisterCallback(callbackAssignments);
        PrizesDownloadManager.getInstance().unregisterCallback( callbackPrizes );

        super.onDestroy();
    }

    /**
     * Looks up the views and attaches listeners. Next always starts disabled and Retry hidden, so
     * callers must restore any other state afterwards, as onConfigurationChanged does.
     */
    private void setupViews() {
        
    	btNext = ( ImageButton )findViewById( R.id.btnNext );
        btNext.setEnabled( false );

        final Context activity = this;
        btNext.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The global loading markers are switched before this screen is left on any route.
				MainApplicationClass.singletonsLoaded = true;
	        	MainApplicationClass.singletonsBeingLoaded = false;

	        	// In an offline partner build, Next always opens the partner player chooser.
	        	// Otherwise it counts the app start, creates the first share alarm only if none
	        	// was ever set, resets the inactivity notification count and schedules the
	        	// one-week inactivity alarm before routing.
	        	if (PreferencesManager.getInstance().CPBuild ) {
                    Intent i = new Intent();
                    i.setClass(LoadingResourcesActivity.this, PartnerThemePlayerChooserActivity.class);
                    startActivity( i );
                    finish();
	        	}
	        	else {
                    PreferencesManager.getInstance().updateAppStartCount();
                
                    if( ! PreferencesManager.getInstance().isShareAlarmEverSet() ) {
                        AlarmUtils.createFirstShareAlarm( LoadingResourcesActivity.this );
                    }

                    PreferencesManager.getInstance().setNumberOfInactivityNotificationsDisplayedSoFar( 0 );
                    AlarmUtils.createOneWeekInactiveAlarm( LoadingResourcesActivity.this );
                
					// Routing order: a pending gift hunt id wins. Then, when the app was not
					// opened from a notification and no in-game share is pending, the welcome flag
					// picks the home menu or the compass check. Every other case goes to the home
					// menu.
					if (launchHuntWithId != null && launchHuntWithId.trim().length() > 0) {
						
						TreasureHunt hunt = GiftHuntsManager.getInstance().getGiftHuntWithId(launchHuntWithId);
						// When GiftHuntsManager has no hunt for the id, the error dialog's OK
						// closes this activity without opening another screen.
						if (hunt == null) {
							
							AlertDialog.Builder builder = new AlertDialog.Builder( activity );
							builder.setMessage( R.string.hunt_not_found_error )
									.setCancelable( false ).setPositiveButton(
											R.string.btnOkText,
											new DialogInterface.OnClickListener() {
												public void onClick( DialogInterface dialog, int id ) {
												    finish();
												}
											} );
							AlertDialog alert = builder.create();
							
							alert.show();
							
						} else {
							
							// Opens the hunt detail screen for the gift hunt, flagged as shared,
							// and closes this screen.
							Bundle infoBundle = new Bundle();

			                infoBundle.putString("huntId", hunt.getHuntId());
			                infoBundle.putBoolean("sharedHunt", true);
							
			                Intent i = new Intent();
			                i.setClass( activity, HuntDetailActivity.class);
			                i.putExtras(infoBundle);
			                startActivity( i);
			                finish();
						}
					} else if (!SessionDataStoreManager.isClickedOnNotification() && !PreferencesManager.getInstance().shouldDisplayShareInGame() ) {
                        if (PreferencesManager.getInstance().isWelcomeScreenShown()) {
                            Intent i = new Intent();
                            i.setClass(activity, HomeMenuActivity.class);
                            startActivity(i);
                        } else {
                            Intent i = new Intent();
                            i.setClass(activity, CompassCheckActivity.class);
                            startActivity(i);
                        }
                        finish();
					} else {
						Intent i = new Intent();
						i.setClass(activity, HomeMenuActivity.class);
						startActivity(i);
						finish();
					}
                    }
			}
		});
        
        btRetry = ( ImageButton )findViewById( R.id.btRetry );
        btRetry.setVisibility( View.GONE );
        // Retry hides itself and starts a full reload, which checks permissions again first.
        btRetry.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
        		btRetry.setVisibility( View.GONE );
        		
        		refreshDataFromStart();
			}
		});

        // The themes checkmark uses the view with id ivLoadingHunts and the hunts checkmark uses
        // the one with id ivLoadingAdventures; the assignments checkmark matches its own id.
        ivLoadingThemes = ( ImageView )findViewById( R.id.ivLoadingHunts );
        ivLoadingHunts = ( ImageView )findViewById( R.id.ivLoadingAdventures );
        ivLoadingAssignments = (ImageView) findViewById( R.id.ivLoadingAssignments );

        ivCalnetixLogo = ( ImageView )findViewById( R.id.ivCalnetixLogo );

        setTextViews();
    }
	
	/**
	 * Shows an overlay panel that is part of this layout rather than a separate Dialog. The close
	 * icon and OK both only hide it again. Title and text are looked up by translation key.
	 */
	public void showCreditWipeDialog() {
		final RelativeLayout rlInfoDialogOverlay = (RelativeLayout) findViewById(R.id.rlInfoDialogOverlay);
		rlInfoDialogOverlay.setVisibility(View.VISIBLE);
		
		ImageView ivCloseInfoOverlay = (ImageView) findViewById(R.id.ivCloseInfoOverlay);
		ivCloseInfoOverlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rlInfoDialogOverlay.setVisibility(View.GONE);
			}
		});
		
		ResponsiveButton btnInfoOK = (ResponsiveButton) findViewById(R.id.btnInfoOK);
		btnInfoOK.setTypeface(FontManager.getInstance(LoadingResourcesActivity.this).getLunchboxBold());
		btnInfoOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rlInfoDialogOverlay.setVisibility(View.GONE);
			}
		});
		
		TextView tvInfoTitle = (TextView) findViewById(R.id.tvInfoTitle);
		tvInfoTitle.setTypeface(FontManager.getInstance(LoadingResourcesActivity.this).getLunchboxBold());
		tvInfoTitle.setText(TranslationManager.getInstance().getTranslation("PopupDataMigratedTitle"));
		
		TextView tvInfoDescription = (TextView) findViewById(R.id.tvInfoDescription);
		tvInfoDescription.setTypeface(FontManager.getInstance(LoadingResourcesActivity.this).getLunchboxBold());
		tvInfoDescription.setText(TranslationManager.getInstance().getTranslation("PopupDataMigratedText"));
	}
    
	/**
	 * Builds the dialog without showing it. Its OK finishes this activity.
	 */
	private AlertDialog getMajorVersionDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder( this );

	    builder.setMessage( getResources().getString( R.string.get_major_app_version_message ) );
	    builder.setTitle( getResources().getString( R.string.warning ) );
	    
	    builder.setPositiveButton( R.string.btnOkText, new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dialog, int id) {
                finish();

                dialog.dismiss();
			}
		} );
	    
	    AlertDialog alert = builder.create();
	    
	    return alert;
	}

    /**
     * Builds the dialog shown when hardware is missing, without showing it. Its OK finishes this
     * activity.
     */
    private AlertDialog getCantPlayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );

        builder.setMessage( getResources().getString( R.string.cant_play_dialog_message ) );
        builder.setTitle( getResources().getString( R.string.cant_play_dialog_title ) );

        builder.setPositiveButton( R.string.btnOkText, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int id ) {
                finish();
                dialog.dismiss();
            }
        } );

        AlertDialog alert = builder.create();

        return alert;
    }

    /**
     * Required by LoadImageTask.ILoadsImage; a loaded image is ignored here.
     */
    @Override
    public void onImageLoaded( Drawable image, Object tag ) {
    }

	@Override
	public Context getContext() {
		return this;
	}

    /**
     * Password-gated settings dialog. Its content stays hidden until the field equals
     * DEBUG_PASSWORD exactly. A match with CP_MAILS_PASSWORD, ignoring case and surrounding
     * spaces, closes it and opens the send-mails dialog instead. Most controls save to preferences
     * at once; the device name, offline partner data and a reload wait for OK.
     */
    public void showDebugDialog() {
        final Dialog dialog = new Dialog(this);
        // Cleared on each opening, so only changes made in this dialog trigger a reload on OK.
        shouldRefresh = false;
        dialog.setCancelable(false);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.debug_dialog_layout);

        final ScrollView svContent = (ScrollView) dialog.findViewById(R.id.svContent);

        final EditText etPassword = (EditText) dialog.findViewById(R.id.etPassword);

        final Button btnPassword = (Button) dialog.findViewById(R.id.btnPassword);
        btnPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (etPassword.getText().toString().equals(CalnetixConstants.DEBUG_PASSWORD)) {
                    etPassword.setVisibility(View.GONE);
                    btnPassword.setVisibility(View.GONE);
                    svContent.setVisibility(View.VISIBLE);
                } else if (etPassword.getText().toString().trim().equalsIgnoreCase(CalnetixConstants.CP_MAILS_PASSWORD)) {
                    dialog.dismiss();
                    showSendEmailsDialog();
                }
            }
        });

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvDebugDialogTitle);
        tvTitle.setTypeface(FontManager.getInstance(this).getLunchboxBold());

        final EditText etDeviceName = (EditText) dialog.findViewById(R.id.etDeviceName);
        etDeviceName.setText(PreferencesManager.getInstance().getDeviceName());

        Button btnRandomCredits = (Button) dialog.findViewById(R.id.btnRandomCredits);
        btnRandomCredits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nextInt(10) gives a count from 0 to 9 inclusive.
                PreferencesManager.getInstance().setNumberOfMegaHunts(new Random().nextInt(10));
            }
        });

        final CheckBox cbCPBuild = (CheckBox) dialog.findViewById(R.id.cbCPBuild);
        CheckBox cbARDebug = (CheckBox) dialog.findViewById(R.id.cbARDebug);
        CheckBox cbCompassDebug = (CheckBox) dialog.findViewById(R.id.cbCompassDebug);

        // The value before any change is kept, so OK can tell that partner mode was just switched
        // off and reload online data.
        final boolean wasCPBuild = PreferencesManager.getInstance().CPBuild;
        cbCPBuild.setChecked(PreferencesManager.getInstance().CPBuild);
        cbCPBuild.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox saves at once; offline partner data is only loaded when OK is
                // pressed.
                PreferencesManager.getInstance().setCPBuild(isChecked);
            }
        });

        cbARDebug.setChecked(PreferencesManager.getInstance().ARDebug);
        cbARDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().setARDebug(isChecked);
            }
        });

        cbCompassDebug.setChecked(PreferencesManager.getInstance().compassDebug);
        cbCompassDebug.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesManager.getInstance().setCompassDebug(isChecked);
            }
        });

        Button btnNLCPHunt = (Button) dialog.findViewById(R.id.btnNetherlandsCPHunt);
        btnNLCPHunt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Netherlands button stores index 0 and the Belgium button stores index 1.
                PreferencesManager.getInstance().setSelectedCPHunt(0);
                Toast.makeText(LoadingResourcesActivity.this, "NL CP hunt selected.", Toast.LENGTH_LONG).show();
            }
        });

        Button btnBelgiumCPHunt = (Button) dialog.findViewById(R.id.btnBelgiumCPHunt);
        btnBelgiumCPHunt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferencesManager.getInstance().setSelectedCPHunt(1);
                Toast.makeText(LoadingResourcesActivity.this, "Belgium CP hunt selected.", Toast.LENGTH_LONG).show();
            }
        });

        Button btnQuickNotifications = (Button) dialog.findViewById(R.id.btnQuickNotifications);
        btnQuickNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true and false select the quick or normal notification timing, matching the two
                // toasts.
                AlarmUtils.resetAlarms(LoadingResourcesActivity.this, true);
                Toast.makeText(LoadingResourcesActivity.this, "Quick notifications set.", Toast.LENGTH_LONG).show();
            }
        });

        Button btnNormalNotifications = (Button) dialog.findViewById(R.id.btnNormalNotifications);
        btnNormalNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmUtils.resetAlarms(LoadingResourcesActivity.this, false);
                Toast.makeText(LoadingResourcesActivity.this, "Normal notifications set.", Toast.LENGTH_LONG).show();
            }
        });

        Button btnDev = (Button) dialog.findViewById(R.id.btnDev);
        btnDev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each environment button switches endpoints immediately and marks the dialog so
                // that OK reloads all data.
                Utils.switchToDev();
                shouldRefresh = true;
                Toast.makeText(LoadingResourcesActivity.this, "Switched to DEV.", Toast.LENGTH_LONG).show();
            }
        });

        Button btnStaging = (Button) dialog.findViewById(R.id.btnStaging);
        btnStaging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.switchToStaging();
                shouldRefresh = true;
                Toast.makeText(LoadingResourcesActivity.this, "Switched to STAGING.", Toast.LENGTH_LONG).show();
            }
        });

        Button btnProd = (Button) dialog.findViewById(R.id.btnProd);
        btnProd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.switchToProduction();
                shouldRefresh = true;
                Toast.makeText(LoadingResourcesActivity.this, "Switched to PRODUCTION.", Toast.LENGTH_LONG).show();
            }
        });

        SeekBar sbAccuracy = (SeekBar) dialog.findViewById(R.id.sbAccuracy);
        // The seek bars start at the stored values and save every change, including each step of a
        // drag.
        sbAccuracy.setProgress(PreferencesManager.getPhotoAccuracy(this));
        sbAccuracy.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PreferencesManager.setPhotoAccuracy(LoadingResourcesActivity.this, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar sbMatchingPoints = (SeekBar) dialog.findViewById(R.id.sbMatchingPoints);
        sbMatchingPoints.setProgress(PreferencesManager.getMatchingPoints(this));
        sbMatchingPoints.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PreferencesManager.setMatchingPoints(LoadingResourcesActivity.this, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        SeekBar sbSecondsMatch = (SeekBar) dialog.findViewById(R.id.sbSecondsMatch);
        sbSecondsMatch.setProgress(PreferencesManager.getSecondsMatch(this));
        sbSecondsMatch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PreferencesManager.setSecondsMatch(LoadingResourcesActivity.this, progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });


        Button btnSetPhoto = (Button) dialog.findViewById(R.id.btnSetPhoto);
        // Opens the square camera; a successful result is stored as the target photo in
        // onActivityResult.
        btnSetPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoadingResourcesActivity.this, SquareCameraWithAwardActivity.class);
                startActivityForResult(intent, SET_PHOTO_REQUEST_CODE);
            }
        });

        Button btnTakePhoto = (Button) dialog.findViewById(R.id.btnPickPhoto);
        btnTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser accepts any image type; the picked result is converted to a file
                // name in onActivityResult.
                startActivityForResult(Intent.createChooser(intent, LoadingResourcesActivity.this.getString(R.string.custom_prize_select_image)), SELECT_TARGET_PHOTO_REQUEST_CODE);
            }
        });

        Button btnCompare = (Button) dialog.findViewById(R.id.btnCompare);
        btnCompare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Comparing needs a stored, non-empty target photo. The camera then opens with
                // that photo as an overlay and real-time matching turned on; otherwise a toast
                // explains why nothing happens.
                if (PreferencesManager.getTargetPhoto(LoadingResourcesActivity.this) != null &&
                        !PreferencesManager.getTargetPhoto(LoadingResourcesActivity.this).isEmpty()) {
                    Intent intent = new Intent(LoadingResourcesActivity.this, SquareCameraWithAwardActivity.class);

                    intent.putExtra("show_overlay", true);
                    intent.putExtra("realtime_matching", true);
                    intent.putExtra("overlay_file_name", PreferencesManager.getTargetPhoto(LoadingResourcesActivity.this));

                    startActivityForResult(intent, COMPARE_PHOTO_REQUEST_CODE);

                } else {
                    Toast.makeText(LoadingResourcesActivity.this, "Target photo not set.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button btnOK = (Button) dialog.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                // The device name is saved only here, when OK is pressed.
                PreferencesManager.getInstance().setDeviceName(etDeviceName.getText().toString());

                // With partner mode on, themes not yet loaded are read from bundled data and the
                // hunt is always reloaded. Turning partner mode off forces a reload of online
                // data.
                if (cbCPBuild.isChecked()) {
                    if (PartnerThemeManager.getInstance().getTheme() == null) {
                        Utils.loadCPThemeOffline(LoadingResourcesActivity.this);
                    }
                    if (PartnerThemeManager.getInstance().getCalnetixTheme() == null) {
                        Utils.loadCPCalnetixThemeOffline(LoadingResourcesActivity.this);
                    }
                    Utils.loadCPHuntOffline(LoadingResourcesActivity.this);
                } else if (wasCPBuild) {
                    shouldRefresh = true;
                    Toast.makeText(LoadingResourcesActivity.this, "Turning off CP mode, reloading all data...", Toast.LENGTH_LONG).show();
                }

                if (shouldRefresh) {
                    // Next is disabled before the reload, and only the ready path in hRefresh or a
                    // no-network result enables it again.
                    btNext.setEnabled(false);
                    TranslationManager.getInstance().loadTranslations();
                    refreshDataFromStart();
                }

                dialog.dismiss();
            }
        });
        btnOK.setTypeface(FontManager.getInstance(LoadingResourcesActivity.this).getLunchboxBold());

        dialog.show();
    }

    /**
     * Yes mails the given error text to technical support. Both buttons then cancel the dialog. It
     * does not change the loading state; callers post their own handler message.
     */
    public void show404Dialog(final String errorText){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.app_name));
        builder.setMessage(getResources().getString(R.string.dialog_404_message));

        builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                //send error to technical support
                Utils.sendTechnicalSupportMail(LoadingResourcesActivity.this, errorText);

                dialog.cancel();
            }
        });

        builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Non-cancellable choice. No discards the stored hunt and starts a normal load. Yes resumes
     * the hunt offline without downloading anything.
     */
    private void showContinueInterruptedHuntDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( this );
        builder.setCancelable( false );
        builder.setMessage( getResources().getString( R.string.continue_hunt_question ) );
        builder.setTitle( getResources().getString( R.string.question_title ) );

        builder.setNegativeButton( R.string.btnNoText, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int id ) {
                dialog.cancel();
                PreferencesManager.getInstance().clearInterruptedHunt();
                refreshDataFromStart();
            }
        } );

        builder.setPositiveButton( R.string.btnYesText, new DialogInterface.OnClickListener() {
            public void onClick( DialogInterface dialog, int id ) {
                dialog.cancel();
                // continue the interrupted hunt
                resumeInterruptedHunt();
            }
        } );

        AlertDialog alert = builder.create();

        alert.show();
    }

    /**
     * Rebuilds the hunt's theme from JSON cached under its theme id. Any parse exception leaves
     * the theme null, which leads to a toast and a normal full load. On success it turns on
     * offline resume mode, sets the theme and opens the game screen. This activity is not
     * finished, so it stays in the back stack.
     */
    private void resumeInterruptedHunt() {
        InterruptedHuntInfo huntInfo = PreferencesManager.getInstance().restoreInterruptedHunt();
        FileBackupManager fbm = new FileBackupManager(MainApplicationClass.getAppContext());
        String themeJSON = fbm.loadThemeJSONFromCache(huntInfo.getCurrentHunt().getThemeId());
        Theme t = null;
        try {
            t = new Theme(themeJSON);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (t != null) {
            PreferencesManager.getInstance().offlineResumeHuntMode = true;
            ThemeManager.getInstance().setTheme(t);
            Bundle extrasBundle = new Bundle();
            extrasBundle.putBoolean("interruptedHuntAvailable", true);
            Intent i = new Intent();
            i.setClass(this, GameMainActivity.class);
            i.putExtras(extrasBundle);
            startActivity(i);
        } else {
            Toast.makeText(this, "Loading theme was not successful.", Toast.LENGTH_LONG).show();
            refreshDataFromStart();
        }
    }

    /**
     * Send starts SendMailsWithPhotosTask. While it runs, the button reads BUSY and is disabled,
     * so a second send cannot start. When it finishes, the button reads DONE, is enabled again as
     * a close button, and the result text is shown in an info dialog.
     */
    public void showSendEmailsDialog() {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.send_emails_dialog_layout);

        TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDescription);
        tvDescription.setTypeface(FontManager.getInstance(this).getLunchboxBold());

        final Button btnSend = (Button) dialog.findViewById(R.id.btnSend);
        btnSend.setTypeface(FontManager.getInstance(this).getLunchboxBold());
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(LoadingResourcesActivity.this, "Sending...", Toast.LENGTH_SHORT).show();
                btnSend.setText("BUSY");
                btnSend.setEnabled(false);
                new SendMailsWithPhotosTask(new ISendMailsListener() {
                    @Override
                    public void onFinished(String result) {
                        btnSend.setText("DONE");
                        btnSend.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                        btnSend.setEnabled(true);
                        DialogFactory.createDialog(LoadingResourcesActivity.this, "Info", result, null, "OK", null, null).show();
                    }
                }).execute();
            }

        });

        dialog.show();
    }

	@SuppressWarnings("deprecation")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are used. The camera result stores the returned URI's path, if
        // it is not blank, and shows it in a toast.
        if (requestCode == SET_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
			if (data != null) {
				Uri customImageUri = data.getData();
				
				if (customImageUri != null) {
					String tempImagePath = customImageUri.getPath();
					if (tempImagePath != null && tempImagePath.trim().length() > 0) {
						
						PreferencesManager.getInstance().setTargetPhoto(this, tempImagePath);
						Toast.makeText(this, tempImagePath, Toast.LENGTH_SHORT).show();
					}
				}
			}
        }

        // The picker result is turned into a file name by Utils before it is stored. Results for
        // COMPARE_PHOTO_REQUEST_CODE are not processed.
        if (requestCode == SELECT_TARGET_PHOTO_REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                Uri customImageUri = data.getData();
                String tempImagePath = Utils.uriToFileNameAllAPIs(this, customImageUri);
                PreferencesManager.setTargetPhoto(this, tempImagePath);
            }
        }
	}

    /**
     * Makes sure a custom prize image, named by the first parameter, exists in the local prizes
     * folder. With no parameters the task returns false.
     */
    private class DownloadCustomPrizeTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            if (params.length == 0) {
                return false;
            }
            boolean result;

            // An existing local file counts as success without any network call. Otherwise the
            // file is downloaded from the customprizes container using the stored connection
            // string, or the literal string below when none is stored.
            File imageFile = new File(FilesDownloader.getDirForSubfolder("prizes"), params[0]);
            if (!imageFile.exists()) {
                String connectionString = PreferencesManager.getInstance().getAzureStorageConnectionString();
                if (connectionString == null) {
                    connectionString = "DefaultEndpointsProtocol=http;AccountName=YOUR_ACCOUNT_NAME;AccountKey=YOUR_ACCOUNT_KEY";
                }
                result = Utils.downloadFileFromAzure(
                        connectionString,
                        "customprizes",
                        params[0]);
            } else {
                result = true;
            }
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // onPostExecute runs on the main thread, so a toast can be shown directly; the
            // application context is used for it. Success shows nothing.
            if (!success) {
                Toast.makeText(MainApplicationClass.getAppContext(), MainApplicationClass.getAppContext().getResources().getString(R.string.custom_prize_not_found),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
