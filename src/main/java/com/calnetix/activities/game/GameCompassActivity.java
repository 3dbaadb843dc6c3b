/*
 * Turns orientation-sensor azimuth readings into a smoothed heading and, once both a GPS fix and a
 * target location are known, reports the angle between that heading and the great-circle bearing
 * to the target. onCreate registers a GPS callback that stores each fix in currentLocation and
 * forwards it to mListener, and looks up the orientation sensor, which onResume and onPause
 * register and unregister. Each sensor event updates the heading, recomputes bearing through
 * setSearchedLocationBearing and hands the rotation angle to mListener. setSearchedLocation
 * supplies the target, and disableCompass or onDestroy stop deliveries by clearing the listener.
 */
package com.calnetix.activities.game;

import android.app.Activity;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.calnetix.listeners.CompassPositionListener;
import com.calnetix.listeners.GPSDataListener;
import com.calnetix.managers.GPSLocationManager;
import com.calnetix.utility.Utils;

public class GameCompassActivity extends Activity implements SensorEventListener
{
	public static final String TAG = "GameCompassActivity";
	private static final int MIN_TIME = 1000;
	private static final int MIN_DISTANCE = 1;
	private static final int RING_BUFFER_SIZE = 10;
	private int mNumAngles;

	
    private SensorManager mSensorManager;
	private TextView		mHeadingView;	
	private Sensor mOrientationSensor;
	private int defaultOrientation; 
	private float[][] mAngles;
	private float[][][] mAnglesRingBuffer;
	private int mRingBufferIndex;
	private float azimuth = 0;
	private float pitch = 0;
	private float roll = 0;
	public float currentDegree = 0.0f;
	public Location currentLocation = null;
	public Location searchedLocation = null;
	public CompassPositionListener mListener = null;
	public int bearing = 0;
	public float heading = 0;
	
	 private static LocationManager locationMgr = null;
	 
    public void setCompassPositionListener(CompassPositionListener mListener)
    {
    	Log.d(TAG, "Set listener.");
    	this.mListener = mListener;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);       
        defaultOrientation = Utils.getDefaultScreenOrientation(this);

        GPSInaccuracyCounter = 0;
        
        // A fix replaces currentLocation even when no listener is set, so rotation angles can flow
        // as soon as a target is chosen.
        GPSLocationManager.getInstance(getApplicationContext()).setListener(new GPSDataListener(){
			@Override
			public void onGPSLocationReceive(Location location) {
				if(location!=null)
				{
				    Log.d(TAG,"New location lat:"+location.getLatitude()+" long:"+location.getLongitude());		

					currentLocation = location;
					
					if(mListener!=null)
					{
						Log.d(TAG, "Listener is not null.");
						mListener.onNewLocation(location);
					}
					else
					{
						Log.d(TAG, "Listener is null.");
					}
				}
			}    
        });
        // Seeds currentLocation so rotation angles can be reported before the first callback
        // fires.
        currentLocation = GPSLocationManager.getCurrentLocation();
       mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
       mOrientationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        
        // Relies on the sensor manager and sensor looked up in onCreate; unregistering in onPause
        // keeps registration balanced across resume cycles.
        mSensorManager.registerListener(this, mOrientationSensor,SensorManager.SENSOR_DELAY_GAME);
        Log.d(TAG,"Compass resumed. Registered.");
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        
        mSensorManager.unregisterListener(this);
        Log.d(TAG,"Compass onpause. Unregistered.");
    }
    
	protected int GPSInaccuracyCounter = 0;

	/**
	 * Smoothed sine and cosine of the azimuth; starting at (0, 1) makes the filtered heading begin
	 * at 0 degrees.
	 */
	private double currentSin = 0;
	private double currentCos = 1;

    @Override
	public void onSensorChanged(SensorEvent event) 
    {
        if (event.sensor == mOrientationSensor)
        {
		        // Low-pass filter the azimuth on the unit circle so the 0/360 wrap does not cause jumps
		        final double alpha = 0.05;
				// Each event moves the stored value 5% toward the new reading, rounded to whole
				// degrees. From sin 0, cos 1 with a reading of 90, the pair becomes 0.05 and 0.95,
				// giving a heading of about 3 degrees; averaging sine and cosine keeps readings of
				// 359 and 1 near 0 rather than 180.
				currentSin += alpha * (Math.sin(Math.toRadians(((float)Math.round( event.values[0] )))) - currentSin);
				currentCos += alpha * (Math.cos(Math.toRadians(((float)Math.round( event.values[0] )))) - currentCos);
				
            	if(currentSin>9999 || currentSin<-9999 || currentCos>9999 || currentCos<-9999)
            	{
            		currentSin = currentSin/1000;
            		currentCos = currentCos/1000;
            	}

                // atan2 yields degrees between -180 and 180.
                heading = (float)Math.toDegrees(Math.atan2(currentSin, currentCos));

            	// When the default screen orientation is landscape the heading is shifted by a
            	// quarter turn, so it can range down to -270 here.
            	if(defaultOrientation==Configuration.ORIENTATION_LANDSCAPE)
            		heading -= 90;
            	
            	if(currentLocation!=null && searchedLocation!=null)
            	{
					setSearchedLocationBearing(searchedLocation);

					float myHeading = heading;

					// For example, a heading of -30 and a bearing of 45 give -75, which wraps to
					// 285.
					float rotationAngle = myHeading - bearing;
					
		        	if(rotationAngle<0)
		        		rotationAngle = rotationAngle+360;
		        	else if(rotationAngle>=360)
		        		rotationAngle = rotationAngle-360;

						if(mListener!=null)
						{
							mListener.onCompassReceiveData(rotationAngle);
						}
            	}
		}
	}

    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
    }
	
	/**
     * Stops delivering compass updates to the listener.
     */
    public void disableCompass()
    {
    	Log.d(TAG, "Disable compass.");

    	mListener = null;
    }	
	
	/**
	 * Requires a non-null currentLocation; onSensorChanged checks it before calling. latDiff holds
	 * the longitude difference in radians. From (0,0) to (0,1), y is sin(1°) and x is 0, so atan2
	 * gives 90, due east.
	 */
	public void setSearchedLocationBearing(Location searchedLocation)
	{
		// Initial great-circle bearing from the current location to the searched one
		double lat1 = Math.toRadians(currentLocation.getLatitude());
		double lon1 = Math.toRadians(currentLocation.getLongitude());
		double lat2 = Math.toRadians(searchedLocation.getLatitude());
		double lon2 = Math.toRadians(searchedLocation.getLongitude());
		double latDiff = Math.toRadians(searchedLocation.getLongitude()-currentLocation.getLongitude());
		double y = Math.sin(latDiff) * Math.cos(lat2);
		double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(latDiff);
		double brng = Math.atan2(y, x);

		brng = Math.toDegrees(brng);
		
		// Maps the -180 to 180 result into 0 to 360 before truncating to whole degrees, so 90.7
		// becomes 90.
		if(brng < 0)
			brng = brng+360;
		else if(brng>=360)
			brng = brng- 360;
		
		bearing = (int) brng;
	}
	
	public void setSearchedLocation(double lat, double lng)
	{
		Location loc= new Location("searchedLoc");
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		searchedLocation = loc;
		
	}
        @Override
        protected void onDestroy() 
        {
            Log.d(TAG,"onDestroy");
            
            // Both the GPS callback and onSensorChanged check mListener for null, so clearing it
            // stops every delivery to the listener.
            mListener = null;

            super.onDestroy();
        }	
}
