/*
 * Shows treasure hunts as markers on a Google map and opens the matching detail, draft or resume
 * flow when a marker is tapped. The fragment places a nested CustomSupportMapFragment into its
 * layout. When the map is ready, that child finds this fragment, hands it the GoogleMap, attaches
 * the listeners, draws markers and zooms to the last known location. Drawing picks hunts through
 * getProperHunts or the partner list and records each marker's hunt in markerMap, which the click
 * listener reads. A refresh starts WaitingActivity and a download. A HUNT_LIST_SUCCEED broadcast,
 * or a result in onActivityResult, redraws the map. onStart registers the GPS listener and
 * receiver, and onStop removes them.
 */
package com.calnetix.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melletix.entities.PinIcon;
import com.melletix.entities.Theme;
import com.melletix.entities.TreasureHunt;
import com.calnetix.R;
import com.calnetix.activities.BaseFragmentActivity;
import com.calnetix.activities.HuntDetailActivity;
import com.calnetix.activities.HuntDetailDraftActivity;
import com.calnetix.activities.MainActivity;
import com.calnetix.activities.WaitingActivity;
import com.calnetix.activities.game.GameMainActivity;
import com.calnetix.activities.partnerthemes.PartnerHuntDetailActivity;
import com.calnetix.common.CalnetixConstants;
import com.calnetix.database.SessionDataStore;
import com.calnetix.entities.FilterTransporter;
import com.calnetix.listeners.GPSDataListener;
import com.calnetix.main.MainApplicationClass;
import com.calnetix.managers.ErrorManager;
import com.calnetix.managers.FileBackupManager;
import com.calnetix.managers.GPSLocationManager;
import com.calnetix.managers.GiftHuntsManager;
import com.calnetix.managers.HuntsDownloadManager;
import com.calnetix.managers.HuntsUploadManager;
import com.calnetix.managers.LocationFinderManager;
import com.calnetix.managers.NewHuntPreserverManager;
import com.calnetix.managers.PartnerThemeManager;
import com.calnetix.managers.PreferencesManager;
import com.calnetix.managers.SessionDataStoreManager;
import com.calnetix.managers.ThemeManager;
import com.calnetix.managers.TranslationManager;
import com.calnetix.managers.WaitingActivityManager;
import com.calnetix.ui.ResponsiveButton;
import com.calnetix.utility.FontManager;
import com.calnetix.utility.GeoFunctions;
import com.calnetix.utility.InterruptedHuntInfo;
import com.calnetix.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;

public class HuntsMapFragment	extends Fragment implements GPSDataListener
{
	//MARK: Constants
	public static final String TAG = "HuntsMapFragment";
	
	/**
	 * Message codes for hRefresh. Its switch handles only HREFRESH_UPDATE_ALL_LOCATIONS, so any
	 * other code sent there is ignored.
	 */
	public static final int HREFRESH_UPDATE_ALL_LOCATIONS = 1;
	public static final int HREFRESH_TOAST_TOO_MENU_MARKERS = 2;
	public static final int HREFRESH_SHOW_PROGRESS_DIALOG = 4;
	public static final int HREFRESH_HIDE_PROGRESS_DIALOG = 5;
	public static final int HREFRESH_CUSTOM_MESSAGE_PROBLEM = 6;

	public static final int DIALOG_PROBLEM_CUSTOM = 0;
	public static final int DIALOG_SHOW_MARKER_DETAILS = 3;
	
	public static final int MAP_FILTER_RESULT_ID = 0;
	public static final int MAP_LIST_RESULT_ID = 1;
	
	/**
	 * Result codes HuntDetailActivity can return for HUNT_DETAIL_REQUEST; onActivityResult redraws
	 * the map on either one.
	 */
	public static final int HUNT_DELETED_CODE = 23456;
	public static final int HUNT_EDITED_CODE = 28469;	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells the returning screen
	 * apart by them.
	 */
	public static final int HUNT_DETAIL_REQUEST = 1;
	public static final int HUNTS_REFRESHED_REQUEST = 3;
	public static final int HUNT_DETAIL_DRAFT_REQUEST = 4;
	public static final int TEXT_SIZE_MARKER = 25;
	
	public static boolean mapInitialized = false; 
	
	/**
	 * Camera target for the locate-me button when the map reports no location of its own.
	 */
	public static final LatLng BELGRADE_LOCATION = new LatLng(51.91279, 4.454634);
	
	public static String BUNDLE_ACTIONKEY = "BUNDLE_ACTIONKEY";
	public static String BUNDLE_ZOOMLEVEL = "BUNDLE_ZOOMLEVEL";
	
	public static int ZOOMLEVEL_CLOSEST = 0;
	public static int ZOOMLEVEL_ALL = 1;	
	
	/**
	 * Application context taken in onCreateView; getProperHunts passes it when reading the stored
	 * draft hunts.
	 */
	private Context context;
	/**
	 * Root of the inflated layout; every findViewById in the popups and in attachListeners
	 * searches it.
	 */
	private ViewGroup viewGroup = null;
	/**
	 * Marker-to-hunt lookup read by the click listener. It is cleared and rebuilt on each redraw,
	 * because map.clear() invalidates the old markers.
	 */
	private HashMap<Marker, TreasureHunt> markerMap = new HashMap<Marker, TreasureHunt>();
	/**
	 * Theme id of each drawn marker, filled in step with markerMap and cleared with it.
	 */
	private HashMap<Marker, Integer> themeIdMap = new HashMap<Marker, Integer>();
	/**
	 * Marker drawn with its selected icon, or null. The next click restores its normal icon, and a
	 * redraw resets it to null.
	 */
	private Marker selectedMarker = null;
	/**
	 * Makes onResume zoom to the last location. It starts true, is set again when a refresh
	 * begins, and onResume clears it.
	 */
	private boolean shouldZoomToDefault = true;	

	/**
	 * Created lazily by registerReceiver and set back to null by unregisterReceiver, so null means
	 * not registered.
	 */
	private UpdateReceiver updateReceiver = null;
	
	/**
	 * Nested map fragment; onResume and onPause forward to it.
	 */
	private SupportMapFragment mapFragment;
	/**
	 * Null until the child's onMapReady assigns it; both draw methods check for null and only log
	 * while it is unset.
	 */
	private GoogleMap map;		
	
	//MARK: Constructors
	public HuntsMapFragment ()
	{
		// -1 means no partner theme, so onMapReady draws through updateAllObjectsOnMap rather than
		// the partner list.
		partnerThemeId = -1;
	}
	
	public HuntsMapFragment (int partnerThemeId)
	{
		// Android recreates fragments through the no-argument constructor, so this value survives
		// only through onSaveInstanceState and onCreate.
		this.partnerThemeId = partnerThemeId;
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
       super.onCreateView(inflater, container, savedInstanceState);
       // The application context is kept instead of the activity, so the field stays usable after
       // the activity goes away.
       context = getActivity().getApplicationContext();
       viewGroup = (ViewGroup) inflater.inflate(R.layout.hunts_map_fragment, null);       
       // The child goes into R.id.map through the activity's fragment manager. Its
       // onActivityCreated then finds this fragment in R.id.content_frame of that same manager.
       mapFragment = new CustomSupportMapFragment();
       getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
     
       return viewGroup;       
    }
    
	@Override 
    public void onStart()
    {
		super.onStart();
		// The GPS manager is started before the listener is set. registerReceiver runs on every
		// start and is paired with unregisterReceiver in onStop.
		GPSLocationManager.getInstance(getActivity ()).onStart();
		GPSLocationManager.getInstance(getActivity ()).setListener(HuntsMapFragment.this);		
		registerReceiver();
	}
	
	@Override
    public void onCreate (Bundle savedInstanceState)
    {
		super.onCreate (savedInstanceState);
		// Restores the theme id saved by onSaveInstanceState; if the key is missing, the value set
		// by the constructor stays.
		if (savedInstanceState != null)
		{
			partnerThemeId = savedInstanceState.getInt ("partnerThemeId", partnerThemeId);
		}
    }
	
	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState (outState);
		outState.putInt ("partnerThemeId", partnerThemeId);
	}
	
	/**
	 * Redraws the general hunt set chosen by getProperHunts. Each hunt with a start point becomes
	 * a marker at that point, with its title and an icon chosen by hunt type.
	 */
	public void updateAllObjectsOnMap ()
	{
		Log.i(TAG, "Updating objects on the map...");
		if (map == null)
		{
			Log.w(TAG, "Trying to update map, but it's not yet loaded.");
		}
		else
		{
			// The map, both lookup maps and the selection are cleared together, so no entry keeps
			// pointing at a removed marker.
			map.clear();
			markerMap.clear ();
			themeIdMap.clear ();
			selectedMarker = null;
			ArrayList<TreasureHunt> listOfHunts = getProperHunts();
			
			if(listOfHunts != null)
			{
				for(TreasureHunt th : listOfHunts)
				{
					// Hunts without a start point get no marker and no markerMap entry, so they
					// cannot be clicked.
					if(th.getStartPoint() != null)
					{
						Marker marker = null;
						
						// Super hunts try the named "pin_super_normal.png" icon first; when no
						// descriptor comes back, the bundled super_pin drawable is used.
						if (th.getHuntType () == CalnetixConstants.HUNT_TYPE_SUPER_CALNETIX)
						{
							PinIcon pinIcon = new PinIcon("pin_super_normal.png", "");							
							BitmapDescriptor pinIconBitmap = SessionDataStoreManager.getBitmapDescriptorForPinIcon (pinIcon);
							if (pinIconBitmap != null)
							{
								marker = map.addMarker(new MarkerOptions()
												   .position(GeoFunctions.GetLatLng(th.getStartPoint().getLocation().getLatitude(), th.getStartPoint().getLocation().getLongitude()))
												   .title(th.getTitle())
												   .icon(pinIconBitmap));	
							}
							else
							{
								marker = map.addMarker(new MarkerOptions()
													   .position(GeoFunctions.GetLatLng(th.getStartPoint().getLocation().getLatitude(), th.getStartPoint().getLocation().getLongitude()))
													   .title(th.getTitle())
													   .icon(BitmapDescriptorFactory.fromResource(R.drawable.super_pin)));									
							}
						}
						else
						{
							// Other hunts use their first pin icon. Without one, a name is built
							// from the theme id; for example, theme 7 gives "7_pin_default.png".
							PinIcon pinIcon = null;
							if ( (th.getPinIcons() != null) && (th.getPinIcons().size() > 0))
							{
								pinIcon = th.getPinIcons().get(0);
							}
							else
							{
								pinIcon = new PinIcon (String.format("%d_pin_default.png", th.getThemeId()), "");
							}
							
							BitmapDescriptor pinIconBitmap = SessionDataStoreManager.getBitmapDescriptorForPinIcon (pinIcon);
							if (pinIconBitmap != null)
							{
								marker = map.addMarker(new MarkerOptions()
									   .position(GeoFunctions.GetLatLng(th.getStartPoint().getLocation().getLatitude(), th.getStartPoint().getLocation().getLongitude()))
									   .title(th.getTitle())
									   .icon(pinIconBitmap));	
							}
							else
							{
								// When no descriptor can be made for the chosen pin icon, the
								// bundled chest_closed drawable is used, so every hunt that has a
								// start point still gets a marker.
								marker = map.addMarker(new MarkerOptions()
									   .position(GeoFunctions.GetLatLng(th.getStartPoint().getLocation().getLatitude(), th.getStartPoint().getLocation().getLongitude()))
									   .title(th.getTitle())
									   .icon(BitmapDescriptorFactory.fromResource(R.drawable.chest_closed)));									
							}
						}
						
						// Both maps are keyed by the marker object the click listener receives,
						// which lets a tap be matched back to its hunt and theme.
						markerMap.put(marker, th);
						themeIdMap.put (marker, th.getThemeId ());
					}
				}
			}			
		}
	}
	
	/**
	 * Redraws only the hunts returned for the given partner theme. Unlike updateAllObjectsOnMap,
	 * super hunts always get the bundled super_pin, and other hunts use their first pin icon only
	 * when it resolves to a descriptor.
	 */
	public void updatePartnerHuntsOnMap (int partnerThemeId)
	{
		Log.i(TAG, "Updating partner hunts on the map...");
		if (map == null)
		{
			Log.w(TAG, "Trying to update map, but it's not yet loaded.");
		}
		else
		{
			map.clear();
			markerMap.clear();
			themeIdMap.clear ();
			selectedMarker = null;
			
			ArrayList<TreasureHunt> listOfHunts = SessionDataStoreManager.getFilteredPartnerHuntsList (partnerThemeId);			
			
			if(listOfHunts != null)
			{
				for(TreasureHunt th : listOfHunts)
				{
					if(th.getStartPoint() != null)
					{
						Marker marker = null;
						
						if (th.getHuntType () == CalnetixConstants.HUNT_TYPE_SUPER_CALNETIX)
						{
							marker = map.addMarker(new MarkerOptions()
												   .position(GeoFunctions.GetLatLng(th.getStartPoint().getLocation().getLatitude(), th.getStartPoint().getLocation().getLongitude()))
												   .title(th.getTitle())
												   .icon(BitmapDescriptorFactory.fromResource(R.drawable.super_pin)));							
						}
						else
						{
							// No theme-default pin name is tried here; without a usable first pin
							// icon, the hunt falls straight to chest_closed.
							if ( (th.getPinIcons() != null) && (th.getPinIcons().size() > 0) && (SessionDataStoreManager.getBitmapDescriptorForPinIcon (th.getPinIcons().get(0)) != null))
							{
								marker = map.addMarker(new MarkerOptions()
									   .position(GeoFunctions.GetLatLng(th.getStartPoint().getLocation().getLatitude(), th.getStartPoint().getLocation().getLongitude()))
									   .title(th.getTitle())
									   .icon(SessionDataStoreManager.getBitmapDescriptorForPinIcon (th.getPinIcons().get(0))));
							}
							else
							{
								marker = map.addMarker(new MarkerOptions()
									   .position(GeoFunctions.GetLatLng(th.getStartPoint().getLocation().getLatitude(), th.getStartPoint().getLocation().getLongitude()))
									   .title(th.getTitle())
									   .icon(BitmapDescriptorFactory.fromResource(R.drawable.chest_closed)));						
							}		
						}
						
						markerMap.put(marker, th);
						themeIdMap.put (marker, th.getThemeId ());
					}
				}
			}
		}
	}	
	
	/**
	 * Picks the hunt list from the "mine" map filter and network state. Online, it reads the
	 * session store's user list or partner-and-super list. Offline, it assembles the list from
	 * caches and stores it back with setTreasureHuntList.
	 */
	private ArrayList<TreasureHunt> getProperHunts()
	{
		ArrayList<TreasureHunt> newList = null;
		
		if (PreferencesManager.getInstance().getMapFilterMine())
		{
			//Check whether network is available or not.
			if (Utils.isNetworkAvailable (getActivity ()))
			{
				// With network, the "mine" list comes ready-made, including gifts and drafts, and
				// is not written back here.
				newList = SessionDataStoreManager.getUserCreatedHuntsListWithGiftsAndDrafts (getActivity ());
			}
			else
			{
				// Offline, the cached user hunts are the base list. Saved-but-not-refreshed hunts,
				// not-saved hunts and drafts are appended after it.
				newList = HuntsDownloadManager.getInstance().updateAndGetLstUserHunts ();
				
				HuntsUploadManager.getInstance();
				
				//Add hunts that are saved but not refreshed to created hunts list.
				ArrayList<TreasureHunt> savedNotRefreshedHunts = SessionDataStore.getSavedNotRefreshedHuntList();
				if (savedNotRefreshedHunts != null)
				{
					for (TreasureHunt h : savedNotRefreshedHunts)
					{
						// contains() relies on TreasureHunt equality, so a hunt already present
						// from an earlier source is not added twice.
						if (newList.contains (h) == false)
						{
							newList.add (h);
						}
					}
				}
				
				//Add hunts that are not saved to created hunts list.
				ArrayList<TreasureHunt> notSavedHunts = SessionDataStore.getNotSavedHuntList();
				if (notSavedHunts != null)
				{
					for (TreasureHunt h : notSavedHunts)
					{
						if (newList.contains (h) == false)
						{
							newList.add (h);
						}
					}
				}
				
				// Drafts are read through the application context held in the context field.
				ArrayList<NewHuntPreserverManager> drafts = PreferencesManager.getInstance().getAllDraftHunts(context);
				if ( drafts != null)
				{
					for (NewHuntPreserverManager draft : drafts)
					{
						if (newList.contains(draft.getHunt()) == false)
						{
							newList.add (draft.getHunt());
						}
					}
				}
				
				//Set treasure hunt list to SessionDataStore.
				SessionDataStoreManager.setTreasureHuntList(newList);
			}
		}
		else
		{
			if (Utils.isNetworkAvailable (getActivity ()))
			{
				// With network, the session store returns partner and super hunts for
				// partnerThemeId, which may be -1.
				newList = SessionDataStoreManager.getPartnerAndSuperHuntsList(partnerThemeId);
			}
			else
			{
				HuntsUploadManager.getInstance();
				
				//Filter super calnetix and partner hunts.
				ArrayList<TreasureHunt> cachedPublicHunts = HuntsDownloadManager.getInstance().getLstPublicHunts();
				// Offline, the cached public hunts are filtered down to the partner and super
				// types. For example, a cache of three hunts, one partner, one super and one of
				// another type, leaves two.
				newList = new ArrayList<TreasureHunt>();
				for (TreasureHunt hunt : cachedPublicHunts)
				{
					if ( (hunt.getHuntType() == CalnetixConstants.HUNT_TYPE_PARTNER) || (hunt.getHuntType() == CalnetixConstants.HUNT_TYPE_SUPER_CALNETIX) )
					{
						newList.add(hunt);
					}
				}

				//Set treasure hunt list to SessionDataStore.
				SessionDataStoreManager.setTreasureHuntList(newList);
			}
		}
		
		return newList;
	}
	
	/**
	 * Tells whether the hunt's id matches the id of any stored draft, ignoring case. A null or
	 * blank id returns false without reading the drafts.
	 */
	private boolean isDraftHunt (TreasureHunt hunt)
	{
		boolean result = false;
		
		if ( (hunt.getHuntId() != null) && (hunt.getHuntId().trim ().length() != 0))
		{
			ArrayList<NewHuntPreserverManager> drafts = PreferencesManager.getInstance().getAllDraftHunts(getActivity());
			if (drafts != null)
			{
				for (NewHuntPreserverManager draft : drafts)
				{
					if (hunt.getHuntId().equalsIgnoreCase(draft.getHunt().getHuntId()))
					{
						result = true;
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it is bound to the thread that builds
	 * the fragment. UpdateReceiver's redraw request is queued there.
	 */
	private Handler hRefresh = new Handler()
	{
		@Override
        public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case HREFRESH_UPDATE_ALL_LOCATIONS:
				{
					updateAllObjectsOnMap();
				}
				break;
			}  
		}
	};

	/**
	 * -1 means no partner theme. It is saved under the key "partnerThemeId" so it survives the
	 * fragment being recreated.
	 */
	private int partnerThemeId;
	
	/**
	 * Listens for the same three action names the refresh button gives WaitingActivityManager, but
	 * UpdateReceiver acts only on the success action.
	 */
	private void registerReceiver()
	{
		if(updateReceiver == null)
		{
			updateReceiver = new UpdateReceiver();		
		}
		
		IntentFilter filter = new IntentFilter();
        filter.addAction ("HUNT_LIST_SUCCEED");
        filter.addAction ("HUNT_LIST_CANCEL");
        filter.addAction ("HUNT_LIST_ERROR");
        getActivity().registerReceiver (updateReceiver, filter);
	}
	
	/**
	 * Clearing the field after unregistering makes the next registerReceiver create a new
	 * receiver, and keeps a second onStop from unregistering twice.
	 */
	private void unregisterReceiver()
	{
		if(updateReceiver != null)
		{
			getActivity().unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
	}
		
	/**
	 * Called from onMapReady once map is set; the marker listener below dereferences map. It shows
	 * the first-run popups, then wires the help, locate, close and refresh buttons and the marker
	 * click handler.
	 */
	public void attachListeners ()
	{		
		// The no-hunts popup appears only on a first run in "mine" mode, when it has not been
		// shown before, no own or gift hunts exist and the user is not inside the partner geo
		// grid.
		if(PreferencesManager.getInstance().isFirstTimeRunning() 				&& 
		   PreferencesManager.getInstance().getMapFilterMine() 					&&
		   !PreferencesManager.getInstance().isNoHuntsDialogShown() 			&& 
		   SessionDataStoreManager.getMyHuntsCount() == 0 						&& 
		   GiftHuntsManager.getInstance().getNumberOfGiftHunts() == 0 			&&
		   !PartnerThemeManager.getInstance().insideGeoGrid)
		{			
			showNoHuntsPopup();
		}
		else if(!PreferencesManager.getInstance().getInfoDialogShownMap() && PreferencesManager.getInstance().getMapFilterMine())
		{			
			showBluePopup();
			PreferencesManager.getInstance().setInfoDialogShownMap(true);
		}

		//Set listener to show popup with information.
		ImageView btnHelp = (ImageView)viewGroup.findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PreferencesManager.getInstance().getMapFilterMine())
				{
					showBluePopup ();
				}
				else
				{
					showPurplePopup ();
				}
			}
		});
		
		// In public mode the help button is hidden when that translation equals "0". The
		// constant-first equals also returns false for a null translation.
		if (!PreferencesManager.getInstance().getMapFilterMine())
		{
			String showSuperCalnetixInfo = TranslationManager.getInstance().getTranslation("SUPERTROOVIESHOWPOPUPMSG");
			if ("0".equals(showSuperCalnetixInfo))
			{
				btnHelp.setVisibility(View.GONE);
			}
		}
		
		ImageButton btnLocateMe = (ImageButton) viewGroup.findViewById(R.id.btnHeaderLocateMe);
		ImageButton btnClose = (ImageButton) viewGroup.findViewById(R.id.btnClose);
		ImageButton btRefreshAllData = (ImageButton) viewGroup.findViewById(R.id.btRefreshAllData);
		
		btnLocateMe.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Zoom 17 on the map's own location when it has one, otherwise on
				// BELGRADE_LOCATION.
				Location myLocation = map.getMyLocation();
				if(myLocation != null)
				{
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), 17));
				}
				else
				{
					map.animateCamera(CameraUpdateFactory.newLatLngZoom(BELGRADE_LOCATION, 17));
				}
			}
		});
		
		btnClose.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				getActivity().finish();
			}
		});
		
		btRefreshAllData.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Tells the waiting screen which broadcasts end the wait: the success action ends
				// it positively, and cancel or error end it negatively.
				FilterTransporter transporter = new FilterTransporter();
				transporter.addPositiveFilter("HUNT_LIST_SUCCEED");
				transporter.addNegativeFilter("HUNT_LIST_CANCEL");
				transporter.addNegativeFilter("HUNT_LIST_ERROR");
				WaitingActivityManager.getInstance().startMonitoring(transporter);
					
				Bundle infoBundle = new Bundle();
				infoBundle.putInt("custom_message_id", R.string.getting_hunts_waiting_message);
				infoBundle.putString("waiting_loaded_for", "waiting_for_refreshing_hunts");
				infoBundle.putSerializable("receiver_filters", transporter);
				// The waiting screen is forced to expire after ten seconds; onActivityResult reads
				// has_expired to show an error dialog.
				infoBundle.putInt("forced_expiration_after_x_seconds", 10); //10seconds
				
				// Zoom back to the last location when this fragment resumes after the waiting
				// screen.
				shouldZoomToDefault = true;
				
				Intent i = new Intent();
				i.setClass(getActivity(), WaitingActivity.class);
				i.putExtras(infoBundle);
				startActivityForResult(i, HUNTS_REFRESHED_REQUEST);					
				
				// The download starts after monitoring and the waiting screen are set up, so its
				// result broadcast can be caught.
				HuntsDownloadManager.getInstance().refreshHuntList();
			}
		});
		
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener () 
		{			
			@Override
			public boolean onMarkerClick(Marker marker) 
			{
				// Before selecting the new marker, the previous one gets its icon reset. For
				// non-super hunts the first pin icon is used when any exist, otherwise
				// "<themeId>_pin_default.png"; super hunts use the normal super pin.
				if ( (selectedMarker != null) && (markerMap != null) )
				{
					TreasureHunt hunt = markerMap.get(selectedMarker);
					if (hunt != null)
					{
						PinIcon pinIcon = null;
						if (hunt.getHuntType() == CalnetixConstants.HUNT_TYPE_SUPER_CALNETIX)
						{
							pinIcon = new PinIcon ("pin_super_normal.png", "");				
						}
						else
						{
							if ( (hunt.getPinIcons() != null) && (hunt.getPinIcons().size() > 0) ) 
							{
								pinIcon = hunt.getPinIcons().get(0);								
							} 
							else							
							{
								pinIcon = new PinIcon (String.format("%d_pin_default.png", hunt.getThemeId ()), "");								
							}
						}
						
						BitmapDescriptor bd = SessionDataStoreManager.getBitmapDescriptorForPinIcon (pinIcon);
						if (bd != null)
						{
							selectedMarker.setIcon(bd);
						}
					}
				}
				
				// The tapped marker becomes the selection even when it has no hunt in markerMap.
				selectedMarker = marker;				
				
				TreasureHunt clickedHunt = markerMap.get(marker);
				if(clickedHunt != null)
				{
					PinIcon pinIcon = null;
					if (clickedHunt.getHuntType() == CalnetixConstants.HUNT_TYPE_SUPER_CALNETIX)
					{
						pinIcon = new PinIcon ("pin_super_pushed.png", "");
					}
					else
					{
						// The selected icon is the hunt's third pin icon, so more than two are
						// required. Otherwise a theme-based name is used; for example, theme 7
						// gives "7_pin_selected.png".
						if ( (clickedHunt.getPinIcons() != null) && (clickedHunt.getPinIcons().size() > 2) )
						{
							pinIcon = clickedHunt.getPinIcons().get(2);
						}
						else
						{
							pinIcon = new PinIcon (String.format("%d_pin_selected.png", clickedHunt.getThemeId()), "");
						}
					}
					
					BitmapDescriptor bd = SessionDataStoreManager.getBitmapDescriptorForPinIcon (pinIcon);
					if (bd != null)
					{
						marker.setIcon(bd);
					}

					// A hunt with saved progress asks whether to resume. Otherwise, drafts open
					// the draft screen, other non-partner hunts open HuntDetailActivity for a
					// result, and partner hunts open PartnerHuntDetailActivity without one, so
					// returning from it does not redraw.
					if (PreferencesManager.getInstance().isStartedHuntAvailable(clickedHunt.getHuntId()))
					{
						// Show Dialog
						showContinueStartedHuntDialog(clickedHunt);
					}
					else
					{						
						String selectedHuntId = clickedHunt.getHuntId();
						int huntTypeId = clickedHunt.getHuntType();
						
						if (isDraftHunt(clickedHunt))
						{
							Intent intent = new Intent (getActivity(), HuntDetailDraftActivity.class);
							intent.putExtra("hunt_id", clickedHunt.getHuntId());
							startActivityForResult (intent, HUNT_DETAIL_DRAFT_REQUEST);
						}
						else
						{						
							if (huntTypeId != CalnetixConstants.HUNT_TYPE_PARTNER)
							{
								Bundle infoBundle = new Bundle();
								infoBundle.putString("huntId", selectedHuntId);
								
								Intent i = new Intent();
								i.setClass(getActivity(), HuntDetailActivity.class);
								i.putExtras(infoBundle);
								startActivityForResult(i, HUNT_DETAIL_REQUEST);								
							}
							else
							{
								Bundle infoBundle = new Bundle();
								infoBundle.putSerializable("partner_theme", PartnerThemeManager.getInstance().getCalnetixTheme());
								infoBundle.putSerializable("hunt", clickedHunt);

								Intent i = new Intent ();
								i.setClass (getActivity(), PartnerHuntDetailActivity.class);
								i.putExtras (infoBundle);
								startActivity (i);
							}
						}
					}
				}
								
				// Returning true consumes the click, so the map skips its default marker behaviour
				// of showing the info window and moving the camera.
				return true;
			}
		});
	}
	
	/**
	 * Fills the shared info overlay with the no-hunts text and records that it was shown. Close
	 * and OK then chain once to the map info popup in "mine" mode, or just hide the overlay.
	 */
	private void showNoHuntsPopup()
	{
		final RelativeLayout rlInfoDialogOverlay = (RelativeLayout)viewGroup.findViewById(R.id.rlInfoDialogOverlay);

		ImageView ivCloseInfoOverlay = (ImageView)viewGroup.findViewById(R.id.ivCloseInfoOverlay);
		ivCloseInfoOverlay.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				if(!PreferencesManager.getInstance().getInfoDialogShownMap() && PreferencesManager.getInstance().getMapFilterMine())
				{
					showBluePopup();
					PreferencesManager.getInstance().setInfoDialogShownMap(true);
				}
				else
				{
					rlInfoDialogOverlay.setVisibility(View.GONE);
				}
			}
		});
		
		ResponsiveButton btnInfoOK = (ResponsiveButton)viewGroup.findViewById(R.id.btnInfoOK);
		btnInfoOK.setTypeface(FontManager.getInstance(getActivity ()).getLunchboxBold());
		btnInfoOK.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if(!PreferencesManager.getInstance().getInfoDialogShownMap() && PreferencesManager.getInstance().getMapFilterMine())
				{
					showBluePopup();
					PreferencesManager.getInstance().setInfoDialogShownMap(true);
				}
				else
				{
					rlInfoDialogOverlay.setVisibility(View.GONE);
				}				
			}
		});
		
		TextView tvInfoTitle = (TextView)viewGroup.findViewById(R.id.tvInfoTitle);
		tvInfoTitle.setTypeface(FontManager.getInstance(getActivity ()).getLunchboxBold());
		tvInfoTitle.setText(R.string.hunt_detail_delete_hunt_dialog_title);
		
		TextView tvInfoDescription = (TextView)viewGroup.findViewById(R.id.tvInfoDescription);
		tvInfoDescription.setTypeface(FontManager.getInstance(getActivity ()).getLunchboxBold());		
		tvInfoDescription.setText(TranslationManager.getInstance().getTranslation("UserHaveNoHuntsMessage"));
		
		rlInfoDialogOverlay.setVisibility(View.VISIBLE);
		
		PreferencesManager.getInstance().setNoHuntsDialogShown();
	}
	
	/**
	 * The three popups share one overlay and its views. Each call replaces the listeners and
	 * texts, so the last popup shown sets what the buttons do.
	 */
	private void showBluePopup()
	{
		final RelativeLayout rlInfoDialogOverlay = (RelativeLayout)viewGroup.findViewById(R.id.rlInfoDialogOverlay);
		
		ImageView ivCloseInfoOverlay = (ImageView)viewGroup.findViewById(R.id.ivCloseInfoOverlay);
		ivCloseInfoOverlay.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				rlInfoDialogOverlay.setVisibility(View.GONE);
			}
		});
		
		ResponsiveButton btnInfoOK = (ResponsiveButton)viewGroup.findViewById(R.id.btnInfoOK);
		btnInfoOK.setTypeface(FontManager.getInstance(getActivity ()).getLunchboxBold());
		btnInfoOK.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				rlInfoDialogOverlay.setVisibility(View.GONE);
			}
		});
		
		TextView tvInfoTitle = (TextView)viewGroup.findViewById(R.id.tvInfoTitle);
		tvInfoTitle.setTypeface(FontManager.getInstance(getActivity ()).getLunchboxBold());
		tvInfoTitle.setText(TranslationManager.getInstance().getTranslation("PopupMapsTitle"));				
		
		TextView tvInfoDescription = (TextView)viewGroup.findViewById(R.id.tvInfoDescription);
		tvInfoDescription.setTypeface(FontManager.getInstance(getActivity ()).getLunchboxBold());
		tvInfoDescription.setText(TranslationManager.getInstance().getTranslation("PopupMapsText"));
		
		rlInfoDialogOverlay.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same overlay as the blue popup, filled with the super-hunt texts; the help button shows it
	 * when the "mine" filter is off.
	 */
	private void showPurplePopup ()
	{
		final RelativeLayout rlInfoDialogOverlay = (RelativeLayout)viewGroup.findViewById(R.id.rlInfoDialogOverlay);
		
		ImageView ivCloseInfoOverlay = (ImageView)viewGroup.findViewById(R.id.ivCloseInfoOverlay);
		ivCloseInfoOverlay.setOnClickListener(new View.OnClickListener() 
		{				
			@Override
			public void onClick(View v) 
			{
				rlInfoDialogOverlay.setVisibility(View.GONE);
			}
		});
		
		ResponsiveButton btnInfoOK = (ResponsiveButton)viewGroup.findViewById(R.id.btnInfoOK);
		btnInfoOK.setTypeface(FontManager.getInstance(getActivity ()).getLunchboxBold());
		btnInfoOK.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				rlInfoDialogOverlay.setVisibility(View.GONE);
			}
		});
		
		TextView tvInfoTitle = (TextView)viewGroup.findViewById(R.id.tvInfoTitle);
		tvInfoTitle.setTypeface(FontManager.getInstance(getActivity ()).getLunchboxBold());
		tvInfoTitle.setText(TranslationManager.getInstance().getTranslation("SUPERTROOVIEPOPUPTITLE"));				
		
		TextView tvInfoDescription = (TextView)viewGroup.findViewById(R.id.tvInfoDescription);
		tvInfoDescription.setTypeface(FontManager.getInstance(getActivity ()).getLunchboxBold());
		tvInfoDescription.setText(TranslationManager.getInstance().getTranslation("SUPERTROOVIEPOPUPDESC"));
		
		rlInfoDialogOverlay.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * No clears the saved progress and opens the same screen a normal marker tap would. Yes
	 * resumes the game from the stored state.
	 */
	private void showContinueStartedHuntDialog (final TreasureHunt hunt)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(TranslationManager.getInstance().getTranslation("ResumeInteruptedHuntMessage"));
		builder.setTitle(getResources().getString(R.string.question_title));
		builder.setNegativeButton(R.string.btnNoText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				PreferencesManager.getInstance().clearStartedHunt(hunt.getHuntId());
				
				String selectedHuntId = hunt.getHuntId();
				int huntTypeId = hunt.getHuntType();
				
				if (isDraftHunt(hunt))
				{
					Intent intent = new Intent (getActivity(), HuntDetailDraftActivity.class);
					intent.putExtra("hunt_id", hunt.getHuntId());
					startActivityForResult (intent, HUNT_DETAIL_DRAFT_REQUEST);
				}
				else
				{						
					if (huntTypeId != CalnetixConstants.HUNT_TYPE_PARTNER)
					{
						Bundle infoBundle = new Bundle();
						infoBundle.putString("huntId", selectedHuntId);
						
						Intent i = new Intent();
						i.setClass(getActivity(), HuntDetailActivity.class);
						i.putExtras(infoBundle);
						startActivityForResult(i, HUNT_DETAIL_REQUEST);								
					}
					else
					{
						Bundle infoBundle = new Bundle();
						infoBundle.putSerializable("partner_theme", PartnerThemeManager.getInstance().getCalnetixTheme());
						infoBundle.putSerializable("hunt", hunt);

						Intent i = new Intent ();
						i.setClass (getActivity(), PartnerHuntDetailActivity.class);
						i.putExtras (infoBundle);
						startActivity (i);
					}
				}
			}
		});
		builder.setPositiveButton(R.string.btnYesText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				
				resumeStartedHunt (hunt.getHuntId());
			}
		});
		AlertDialog alert = builder.create ();
		alert.show();	
	}
	
	/**
	 * Restores the stored progress, then parses that hunt's theme from the cached JSON. A failed
	 * parse leaves theme null and shows a toast instead of starting the game.
	 */
	private void resumeStartedHunt (String huntId)
	{
		InterruptedHuntInfo huntInfo = PreferencesManager.getInstance().restoreStartedHunt(huntId);
		
		FileBackupManager fileBackuoManager = new FileBackupManager(MainApplicationClass.getAppContext());
		String themeJSON = fileBackuoManager.loadThemeJSONFromCache(huntInfo.getCurrentHunt().getThemeId());

		Theme theme = null;
		try 
		{
			theme = new Theme(themeJSON);
		} catch (JSONException e) 
		{
			e.printStackTrace();
		} catch(Exception ex)
		{
			ex.printStackTrace ();
		}
		
		if(theme != null)
		{ 
			// The theme is installed in ThemeManager before GameMainActivity starts, and the
			// startedHuntId extra names the hunt to resume.
			ThemeManager.getInstance().setTheme(theme);
			
			Bundle extrasBundle = new Bundle ();
			extrasBundle.putBoolean("startedHuntAvailable", true);
			extrasBundle.putString("startedHuntId", huntInfo.getCurrentHunt().getHuntId());
			
			Intent i = new Intent();
			i.setClass(getActivity(), GameMainActivity.class);
			i.putExtras(extrasBundle);
			startActivity(i);
		}
		else
		{
			Toast.makeText(getActivity(), "Loading theme was not successful.", Toast.LENGTH_LONG).show();
		}
	}
		
	/**
	 * Redraws after a refresh, or after a detail screen reports a change.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case HUNTS_REFRESHED_REQUEST:
				{
					if(data != null)
					{
						Bundle extras = data.getExtras();
						if(extras != null)
						{
							// -1, the default when no error was put in the extras, means success
							// and leads to a redraw. The known error codes show a message and keep
							// the current markers.
							int error = extras.getInt("server_result_error", -1);
							if(error == ErrorManager.NO_NETWORK)
							{
								ErrorManager.getInstance(getActivity()).handleNoNetworkError(false);
							}
							else if(error == ErrorManager.SERVER_PROBLEM)
							{
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.server_error_message), Toast.LENGTH_SHORT).show();
							}
							else if(error == ErrorManager.SOCKET_TIMEOUT_ERROR)
							{								
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.server_timeout_error_message), Toast.LENGTH_SHORT).show();
							}
							else if(error == -1)
							{
								updateAllObjectsOnMap();
							}
							
							// Checked on its own, after the error codes, so the expiry dialog can
							// appear alongside an error message.
							boolean hasExpired = extras.getBoolean("has_expired", false);
							if(hasExpired)
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setMessage(R.string.getting_hunts_error_message)
									   .setCancelable(true)
									   .setPositiveButton(R.string.btnOkText, new DialogInterface.OnClickListener() 
									   {
										   public void onClick(DialogInterface dialog, int id)
										   {
										   }
									   });
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
						else
						{							
							updateAllObjectsOnMap();
						}
					}
					else
					{
						updateAllObjectsOnMap();
					}
				}
				break;
			}
		}
		else
		{		
			// Non-OK results land here. A draft screen returning RESULT_OK falls into the first
			// branch, where no case matches, so only its other results reach the redraw below.
			if (resultCode == HUNT_DELETED_CODE && requestCode == HUNT_DETAIL_REQUEST)
			{
				updateAllObjectsOnMap();
			}
			else if (resultCode == HUNT_EDITED_CODE && requestCode == HUNT_DETAIL_REQUEST)
			{
				updateAllObjectsOnMap();
			}
			else if (requestCode == HUNT_DETAIL_DRAFT_REQUEST)
			{
				updateAllObjectsOnMap ();
			}
		}
	}
	
	/**
	 * Static so the platform can recreate it. It reaches its host by looking up the fragment in
	 * R.id.content_frame, which works only when the activity is a BaseFragmentActivity or
	 * MainActivity.
	 */
	public static class CustomSupportMapFragment extends SupportMapFragment
	{
		private HuntsMapFragment parentHuntsMapFragment;
		
		@Override
		public void onActivityCreated (Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			
			Activity parentActivity = this.getActivity ();
			Fragment parentFragment = null;
			parentHuntsMapFragment = null;
			if (parentActivity != null)
			{
				if (parentActivity instanceof BaseFragmentActivity)
				{
					parentFragment = ((BaseFragmentActivity) parentActivity).getSupportFragmentManager().findFragmentById(R.id.content_frame);			
				}
				else if (parentActivity instanceof MainActivity)
				{
					parentFragment = ((MainActivity) parentActivity).getSupportFragmentManager().findFragmentById(R.id.content_frame);					
				}
			}			
			
			if ( (parentFragment != null) && (parentFragment instanceof HuntsMapFragment) )
			{
				parentHuntsMapFragment = (HuntsMapFragment) parentFragment;
			}
			
			// When no host is found, the map is never requested, so map stays null and the host
			// draws nothing.
			if (parentHuntsMapFragment == null)
			{
				Toast.makeText(getActivity(), "Unable to initialize map properly.", Toast.LENGTH_LONG).show();
			}
			else
			{
			      getMapAsync(new OnMapReadyCallback() {
			          @Override
			          public void onMapReady(GoogleMap googleMap) 
			          {
				         // Runs on the main thread once the map is ready, and is the only place
				         // map is assigned.
				         parentHuntsMapFragment.map = googleMap;
				         if (parentHuntsMapFragment.map != null)
				         {
					         parentHuntsMapFragment.map.setMyLocationEnabled(true);
					         // A top padding of 140 pixels keeps the map's controls clear of the
					         // header. The built-in location button is hidden because
					         // btnHeaderLocateMe replaces it.
					         parentHuntsMapFragment.map.setPadding(0, 140, 0, 0);
					         parentHuntsMapFragment.map.getUiSettings().setMyLocationButtonEnabled(false);
					         parentHuntsMapFragment.map.clear();
							 parentHuntsMapFragment.attachListeners ();
							
							 // -1 draws the general set; any other id draws only that partner
							 // theme's hunts.
							 if (parentHuntsMapFragment.partnerThemeId == -1)
							 {
								 parentHuntsMapFragment.updateAllObjectsOnMap ();
							 }
							 else
							 {
								 parentHuntsMapFragment.updatePartnerHuntsOnMap (parentHuntsMapFragment.partnerThemeId);
							 }
							 
							 zoomCameraToDefaultValue (CustomSupportMapFragment.this.getActivity(), parentHuntsMapFragment.map);
				         }
			          }
			      });
			}
		}
	}
	
	/**
	 * Takes the GPS manager's last location, falling back to LocationFinderManager. It animates to
	 * zoom 11 there, and does nothing when no location exists or map is null.
	 */
	private static void zoomCameraToDefaultValue (Activity activity, GoogleMap map)
	{
		CameraUpdate cameraUpdate = null;
		
		Location location = GPSLocationManager.getInstance(activity).getLastLocation();
		if(location == null)
		{
			location = LocationFinderManager.getInstance().getLastLocation(true);
		}
		
		if(location != null)
		{				
			cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()) , 11);
			if (map != null)
			{
				map.animateCamera(cameraUpdate);
			}
		}				
	}
	
	//MARK: Lifecycle methods
	@Override
	public void onResume() 
	{
		super.onResume();
		// Lifecycle calls are forwarded to the nested map fragment.
		mapFragment.onResume();
		
		// On the first resume map is usually still null, so this zoom does nothing; onMapReady
		// zooms once the map arrives.
		if(shouldZoomToDefault)
		{
			zoomCameraToDefaultValue(getActivity(), map);
		}
		
		shouldZoomToDefault = false;
	}
	
	@Override
	public void onPause() 
	{
		super.onPause();
		mapFragment.onPause();
	}

	@Override
	public void onStop() 
	{
		// The GPS manager is stopped and the receiver removed before super.onStop, the reverse of
		// the order used in onStart; a screen that took the updates over keeps them.
		GPSLocationManager.getInstance(getActivity()).onStop(this);
		unregisterReceiver();
		super.onStop();
	}

	/**
	 * Updates arrive here but are not used; zooming reads the last location from the GPS manager
	 * instead.
	 */
	@Override
	public void onGPSLocationReceive(Location location) 
	{
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView ();
	}
	
	/**
	 * Only HUNT_LIST_SUCCEED triggers a redraw; the cancel and error actions it also receives are
	 * left to the waiting screen and onActivityResult.
	 */
	private class UpdateReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent) 
		{
			if(intent.getAction().equals("HUNT_LIST_SUCCEED"))
	        {
				hRefresh.sendEmptyMessage(HREFRESH_UPDATE_ALL_LOCATIONS);
	        }			
		}
	}
}
