/*
 * Tracks the device location through two channels and tests it against per-theme polygons. A
 * single instance from getInstance connects a Play services client; once onConnected requests
 * fused updates, they go to the shared static current location and then to the main and grid
 * listeners. Alongside, a raw LocationManager listener records the latest GPS or network fix and
 * its time, and the GPS status listener uses that time to decide whether a fix is current. Callers
 * pair onStart and onStop with their lifecycle. setGeoGridInfo fills a polygon map,
 * checkIfGeoGridEntered records the first polygon holding a location in public fields, and
 * checkIfGeoGridExited clears them when the location leaves it.
 */
package com.calnetix.managers;

import android.Manifest;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.melletix.entities.GeoGrid;
import com.melletix.entities.GeoLocation;
import com.melletix.entities.Theme;
import com.calnetix.listeners.GPSDataListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Receives connection callbacks for whichever client currently sits in mGoogleApiClient, since
 * both init and setListener register this instance with the client they build.
 */
public class GPSLocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Minimum time between location updates, in milliseconds
     */
    private static final int MIN_TIME = 1000;
    private static final int MIN_DISTANCE = 1;
    /**
     * class' context
     */
    private Context context;
    /**
     * Debug tag
     */
    private static String TAG = "GPSLocationManager";
    /**
     * Interface for receiving the latest {@link Location} events
     */
    private GPSDataListener mListener;
    /**
     * {@link LocationRequest} instance
     * containing various geolocation service parameters
     */
    private LocationRequest mLocationRequest;
    /**
     * {@link GoogleApiClient} variable
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * {@link com.google.android.gms.location.LocationListener} implementation for receiving
     * {@link Location} from {@link com.google.android.gms.location.FusedLocationProviderApi}
     */
    private com.google.android.gms.location.LocationListener mLocationListener;
    /**
     * GPSLocationManager instance
     */
    private static GPSLocationManager instance = null;
    /**
     * Connection state flag variable
     */
    private boolean connected = false;
    /**
     * Default dummy {@link Location} instance
     */
    public static final Location hardFix;
    static {
        // The provider string is only a label; this fixed location is what getCurrentLocation
        // returns until the first fused update replaces it.
        hardFix = new Location("ATL");
        hardFix.setLatitude(39.931261);
        hardFix.setLongitude(-75.051267);
        hardFix.setAltitude(1.00000);
    }
    /**
     * Guards currentLocation, which is static, written from the fused listener callback and read
     * by any caller of getCurrentLocation.
     */
    private static final Object currentLocationLock = new Object();
    private static Location currentLocation = hardFix;
    /**
     * Store the last location received from {@link android.location.LocationListener}
     */
    private Location mLastLocation;
    /**
     * {@link android.location.LocationManager}
     */
    private LocationManager GPSStatusLocationManager;
    /**
     * The timestamp of the last reported location
     */
    private long mLastLocationTimestamp;
    /**
     * GPS status flag
     */
    private boolean GPSFix;
    /**
     * {@link android.location.GpsStatus.Listener}
     */
    private GpsStatus.Listener mGPSStatusListener;
    /**
     * Raw {@link android.location.LocationListener} registered with the LocationManager
     */
    private android.location.LocationListener mRawLocationListener;
    private HashMap<Integer, Boolean> geoGridEnteredMap = null;
    private ArrayList<GeoGrid> geoGrids = null;
    /**
     * Maps a theme id to that theme's polygons; it stays null until the first setGeoGridInfo call.
     */
    public HashMap<Integer, ArrayList<GeoGrid>> geoGridsMap = null;
    /**
     * Entry state written by checkIfGeoGridEntered and reset together by geoGridExited; a theme id
     * of -1 means no grid is entered.
     */
    public boolean geoGridDispayed = false;
    public GeoGrid enteredGeoGrid = null;
    public int enteredGeoGridThemeId = -1;
    public boolean enteredGeoGridIsExclusive = false;
    /**
     * Second receiver of fused updates, notified after mListener and set independently through
     * setGridListener.
     */
    private GPSDataListener mGridListener;

    /**
     * Private, so instances come only from getInstance; init runs here, which means the status
     * listener is registered and the first client connects at construction.
     */
    private GPSLocationManager(Context context){
        this.context = context;
        init();
    }

    /**
     * Builds a new client instead of reusing the one from init, so onConnected for this client
     * requests fused updates again, and later calls to onStart, onStop and getLastLocation act on
     * it. The new listener replaces any earlier one, which decides whether onStop(GPSDataListener)
     * still acts.
     */
    public void setListener(GPSDataListener listener){
        Log.d(TAG, "set listener");

        mListener = listener;

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        if(!mGoogleApiClient.isConnected()){
            mGoogleApiClient.connect();
        }
    }

    /**
     * The context given on the first call is kept for the life of the instance; contexts passed on
     * later calls are ignored.
     */
    public static GPSLocationManager getInstance(Context context){

        if(instance==null){
            instance = new GPSLocationManager(context);
        }

        return instance;
    }

    /**
     * Order matters: the request must exist before onConnected passes it to
     * requestLocationUpdates, and mLocationListener is assigned before connect, so a connection
     * that completes finds it set.
     */
    private void init(){

        Log.d(TAG, "init");

        createLocationRequest();

        registerGPSStatusListener();

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Each fused update goes first to the shared static location, then to the main listener,
        // then to the grid listener; either listener may be null and is then skipped.
        mLocationListener = new com.google.android.gms.location.LocationListener() {
            //when we get a location update, it will run this method
            @Override
            public void onLocationChanged(Location location) {

                setCurrentLocation(location);

                //send the location to the DataListener that is registered as listening
                if(mListener!=null)
                    mListener.onGPSLocationReceive(location);

                if(mGridListener!=null)
                    mGridListener.onGPSLocationReceive(location);

            }
        };

        // When Play services is not reported as SUCCESS, the client is built but not connected
        // here; onStart or setListener can connect it later.
        if(isGooglePlayServicesAvailable()) {
            //setup our listener for GPS Data
            mGoogleApiClient.connect();
        }

    }

    private boolean isGooglePlayServicesAvailable(){
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

        return (result == ConnectionResult.SUCCESS);
    }

    /**
     * Publishes the location to every getCurrentLocation caller; the write happens under
     * currentLocationLock.
     */
    public static void setCurrentLocation(Location location){

        if(currentLocation==null){
            throw new NullPointerException();
        }

        synchronized (currentLocationLock){
            GPSLocationManager.currentLocation = location;
        }

    }

    public static Location getCurrentLocation(){
        synchronized (currentLocationLock){
            return  GPSLocationManager.currentLocation;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
        connected = false;
    }

    @Override
    public void onConnected(Bundle arg0) {
        // This local variable is separate from the mLastLocation field that GPSFix depends on; it
        // is only logged. When the fused provider has nothing cached, the value comes from
        // LocationFinderManager instead.
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if(mLastLocation == null){
            mLastLocation = LocationFinderManager.getInstance().getLastLocation(true);
        }
        if(mLastLocation != null){
            Log.d(TAG , "onConnected: " + "lat: " +  mLastLocation.getLatitude() + " long: " + mLastLocation.getLongitude());
        }
        // Updates are requested only when fine location permission is granted, yet connected
        // becomes true either way, so isConnected can report true while no fused updates arrive.
        if(mGoogleApiClient.isConnected()) {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
            }
            connected = true;
            Log.d(TAG, "onConnected");
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // Clears the flag first, so isConnected reports false for the duration of the suspension.
        connected = false;
        Log.d(TAG, "onDisconnected");
        if(mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
        }
    }

    /**
     * Returns null while the client is not connected; otherwise it returns whatever the fused
     * provider has cached, which may itself be null.
     */
    public Location getLastLocation(){
        if(!mGoogleApiClient.isConnected()) {
            return null;
        }
        Location myLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        return myLocation;
    }

    /**
     * Pairs with onStop. It re-requests updates on a live client, or reconnects and lets
     * onConnected request them. Each call also adds another GPS status listener to the
     * LocationManager, and replaces the raw location listener.
     */
    public void onStart(){
        if(mGoogleApiClient.isConnected()) {
            if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mLocationListener);
            }
        }else {
            mGoogleApiClient.connect();
        }
        registerGPSStatusListener();
    }

    /**
     * Only the status listener and the fused updates are removed. The raw LocationManager location
     * listener added in registerGPSStatusListener stays registered.
     */
    public void onStop(){
        unregisterGPSStatusListener();
        if(mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
        }
    }

    /** As onStop, unless another listener has taken the updates over since (setListener). */
    public void onStop(GPSDataListener listener){
        if(listener == mListener)
            onStop();
    }

    /**
     * Disconnecting stops fused delivery only; the raw LocationManager listener and the GPS status
     * listener stay registered.
     */
    public void disconnectListener() {
        Log.d(TAG, "disconnect listener");
        mGoogleApiClient.disconnect();
    }
    /**
     * Passes the caller's context on to LocationFinderManager, not the context stored in this
     * instance.
     */
    public void addProximityAlert(Context context, double latitude, double longitude, int radius, String message){
        LocationFinderManager.getInstance().addProximityAlert(context, latitude, longitude, radius, message);
    }

    public void unregisterProximityReceiver(Context context){
        LocationFinderManager.getInstance().unregisterProximityReceiver(context);
    }

    /**
     * Precondition: geoGridsMap must already have been filled by setGeoGridInfo. HashMap iteration
     * order decides which theme is tried first, so when polygons overlap, the first match in that
     * order is the one recorded. enteredGeoGridIsExclusive is only ever set to true here;
     * geoGridExited returns it to false.
     */
    public boolean checkIfGeoGridEntered(Location loc) {
        //loop through all geogrids
        boolean geoGridsEntered = false;

        //iterate through Map
        Iterator it = geoGridsMap.entrySet().iterator();
        while (it.hasNext()) {
            boolean geoGridEntered = false;
            Map.Entry<Integer, ArrayList<GeoGrid>> pairs = (Map.Entry)it.next();
            int calnetixThemeId = pairs.getKey();
            ArrayList<GeoGrid> geoGrids = pairs.getValue();
            // Null lists are skipped; setGeoGridInfo never stores one, but the public map can be
            // changed directly.
            if(geoGrids!=null){
                for(GeoGrid gg: geoGrids) {
                    boolean inGrid = isLocInsideGrid(loc, gg);
                    if (inGrid) {
                        geoGridEntered = true;
                        geoGridDispayed = true;
                        enteredGeoGrid = gg;
                        enteredGeoGridThemeId = calnetixThemeId;
                        // Only grids whose type equals 1 set the exclusive flag.
                        if (gg.getGeoGridType() == 1) enteredGeoGridIsExclusive = true;
                        geoGridsEntered = true;
                        break;
                    }
                }
            }
            // Stops the outer loop once a grid matches, so the public fields describe a single
            // grid from a single theme.
            if(geoGridEntered) break;
        }
        return geoGridsEntered;
    }

    /**
     * Even-odd ray casting with latitude as y and longitude as x: it counts the edges crossed by a
     * ray from the location toward larger longitude. Example: a square with corners (0,0), (0,1),
     * (1,1), (1,0) as lat,long and the location (0.5,0.5). Only the edge from (0,1) to (1,1) both
     * straddles lat 0.5 and crosses at longitude 1 > 0.5, so there is one toggle and the result is
     * true. An empty list, one point or two points always give false.
     */
    private boolean isLocInsideGrid(Location loc, GeoGrid geoGrid){
        double lat1, long1, lat2, long2;
        boolean c = false;
        ArrayList<GeoLocation> points = geoGrid.getGeoLocations();

        // j starts at the last vertex, so the closing edge from the last vertex back to the first
        // is tested on the first pass.
        for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
            //i is the current vertex, j the previous one
            int yPos =  (i);
            int xPos =  (i);
            try {
                lat1 = Double.parseDouble(points.get(yPos).getLatitude());
                long1 = Double.parseDouble(points.get(xPos).getLongitude());
                lat2 = Double.parseDouble(points.get(j).getLatitude());
                long2 = Double.parseDouble(points.get(j).getLongitude());
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Any coordinate that fails to parse makes the whole grid count as not containing
                // the location.
                return false;
            }
            //ray casting: toggle each time an edge crosses the ray from the location
            if ((lat1 > loc.getLatitude() ^ lat2 > loc.getLatitude())
                && (loc.getLongitude() < (long2 - long1) * (loc.getLatitude() - lat1) / (lat2 - lat1) + long1) ) {
            if (!c) {
                c = true;
            } else {
                c = false;
            }
        }
        }
        return c;
    }

    /**
     * Even-odd test with the axes swapped: an edge must straddle the location's longitude, and the
     * crossing counts when the edge's latitude at that longitude is below the location's. Exit
     * detection uses this test while entry uses isLocInsideGrid, so a point lying exactly on an
     * edge or vertex can be judged differently by the two. A null location, grid or vertex list
     * gives false, and an unparsable coordinate throws NumberFormatException to the caller.
     */
    private boolean checkIfPointInGridArea(Location loc, GeoGrid geoGrid){
        double lat1, long1, lat2, long2;
        int i, j;
        boolean c = false;
        if(loc == null || geoGrid == null) return c;
        ArrayList<GeoLocation> locs = geoGrid.getGeoLocations();
        ArrayList<GeoLocation> templocs = geoGrid.getGeoLocations();
        if(locs!=null) {
            for (i = 0, j = locs.size() - 1; i < locs.size(); j = i++) {
                //i is the current vertex, j the previous one
                lat1 = Double.parseDouble(locs.get(i).getLatitude());
                long1 = Double.parseDouble(locs.get(i).getLongitude());
                lat2 = Double.parseDouble(templocs.get(j).getLatitude());
                long2 = Double.parseDouble(templocs.get(j).getLongitude());
                // One bound is strict and the other inclusive, so a vertex exactly on the
                // location's longitude counts for only one of its two edges, and long2 - long1
                // cannot be zero in the next line.
                if ((long1 < loc.getLongitude() && long2 >= loc.getLongitude()) || (long2 < loc.getLongitude() && long1 >= loc.getLongitude())) {
                    if (lat1 + (loc.getLongitude() - long1) / (long2 - long1) * (lat2 - lat1) < loc.getLatitude()) {
                        if (!c) {
                            c = true;
                        } else {
                            c = false;
                        }
                    }
                }
            }
        }
        return c;
    }

    /**
     * Returns false when no grid is entered. When the location is outside the entered grid, the
     * entry fields are reset before true is returned, so a second call with the same location
     * returns false.
     */
    public boolean checkIfGeoGridExited(Location loc) {
        boolean geoGridexited = false;
        if(enteredGeoGrid!=null){
            boolean inArea = checkIfPointInGridArea(loc, enteredGeoGrid);
            if(!inArea){
                geoGridexited = true;
            }else{
                geoGridexited = false;
            }
        }

        if(geoGridexited){
            geoGridExited();
        }

        return geoGridexited;
    }

    /**
     * Keyed by theme id: a theme with an id already present replaces the earlier list, and a null
     * list leaves any existing entry unchanged.
     */
    public void setGeoGridInfo(Theme calnetixPartnerTheme) {
        ArrayList<GeoGrid> ggList = calnetixPartnerTheme.getGeoGrids();

        if(geoGridsMap == null){
            geoGridsMap = new HashMap<>();
        }
        if(ggList!=null) {
            geoGridsMap.put(calnetixPartnerTheme.getId(), ggList);
        }
    }

    /**
     * Resets all four entry fields to their no-grid values; checkIfGeoGridExited calls it, and
     * callers may also call it directly.
     */
    public void geoGridExited() {
        enteredGeoGrid = null;
        geoGridDispayed = false;
        enteredGeoGridThemeId = -1;
        enteredGeoGridIsExclusive = false;
    }

    public void setGridListener(GPSDataListener gpsDataListener) {
        mGridListener = gpsDataListener;
    }

    /**
     * Returns the flag kept by the connection callbacks, not the client's own live state.
     */
    public boolean isConnected(){
        if(mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
        return connected;
    }

    /**
     * The normal and fastest intervals are both MIN_TIME, so fused updates arrive at most once a
     * second at high accuracy.
     */
    private void createLocationRequest() {
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setInterval(MIN_TIME);
        mLocationRequest.setFastestInterval(MIN_TIME);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Fetches the system LocationManager on each call and removes the previous raw listener before
     * creating a new one, so repeated onStart calls keep a single raw listener. The status
     * listener is not removed here. Without fine location permission, no raw listener is
     * registered and the field stays null.
     */
    private void registerGPSStatusListener() {

        //get the locationmanager
        GPSStatusLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(mRawLocationListener != null) {
            GPSStatusLocationManager.removeUpdates(mRawLocationListener);
            mRawLocationListener = null;
        }

        //create the gpsstatus listener
        mGPSStatusListener = new GpsStatus.Listener() {

            @Override
            public void onGpsStatusChanged(int event) {
                switch(event){
                    case GpsStatus.GPS_EVENT_FIRST_FIX:
                    {
                        GPSFix = true;
                        break;
                    }
                    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                    {
                        // GPSFix stays true only while the raw listener has delivered a location
                        // within the last 3000 ms. A satellite event 2500 ms after the last
                        // location keeps it true, and one at 3000 ms sets it false. Until a raw
                        // location arrives, these events leave GPSFix unchanged.
                        long deltaT = SystemClock.elapsedRealtime() - mLastLocationTimestamp;
                        if(mLastLocation != null)
                        {
                            GPSFix = deltaT >= 3000 ? false:true;
                        }
                        break;
                    }
                }
            }
        };

        //add the listener to the location manager
        GPSStatusLocationManager.addGpsStatusListener(mGPSStatusListener);

        //add a listener for GPS location updates

        if (PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PermissionChecker.PERMISSION_GRANTED) {
            try{
                // The minimum distance is 0, so raw updates are throttled by MIN_TIME alone.
                GPSStatusLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, 0,
                        mRawLocationListener = new android.location.LocationListener() {
                            public void onLocationChanged(android.location.Location location) {
                                if(location != null)
                                {
                                    mLastLocation = location;
                                    mLastLocationTimestamp = SystemClock.elapsedRealtime();
                                }
                            }

                            @Override
                            public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
                            }

                            @Override
                            public void onProviderEnabled(String arg0) {
                            }

                            @Override
                            public void onProviderDisabled(String arg0) {
                            }

                        }
                );
            }
            catch(IllegalArgumentException ex){
                // When the GPS provider request throws IllegalArgumentException, the network
                // provider is used with identical listener logic, so mLastLocation and GPSFix then
                // follow network fixes.
                ex.printStackTrace();
                // if we don't have GPS, use the network
                GPSStatusLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, 0,
                        mRawLocationListener = new android.location.LocationListener() {
                            public void onLocationChanged(android.location.Location location) {
                                if(location != null)
                                {
                                    mLastLocation = location;
                                    mLastLocationTimestamp = SystemClock.elapsedRealtime();
                                }
                            }

                            @Override
                            public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
                            }

                            @Override
                            public void onProviderEnabled(String arg0) {
                            }

                            @Override
                            public void onProviderDisabled(String arg0) {
                            }

                        }
                );
            }
        }
    }

    /**
     * Removes only the status listener; the null check covers a LocationManager that was never
     * fetched.
     */
    private void unregisterGPSStatusListener() {
        if(GPSStatusLocationManager != null)
        {
            GPSStatusLocationManager.removeGpsStatusListener(mGPSStatusListener);
        }
    }

    /**
     * Reads provider enablement directly from the system service, independently of the GPSFix
     * state.
     */
    public boolean isGPSTurnedOn() {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Maintained only by the GPS status listener; false until a first-fix event arrives or a
     * satellite event follows a recent raw location.
     */
    public boolean isGPSFix() {
        return GPSFix;
    }

}
