/*
 * Builds a round-trip walking route of roughly a requested length for the hunt creator. The
 * constructor places waypoints around the start on a triangle, square or octagon of random
 * orientation. doInBackground sends them to a directions service, prunes the returned polyline
 * with fixRoute, and appends each remaining point to the activity's map points as an arrow.
 * onPostExecute then reports failure or lets the activity finish generation, and re-enables the
 * generate button in both cases.
 */
package com.calnetix.directions;

import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.melletix.entities.TreasureLocation;
import com.calnetix.activities.CreateHuntActivity;
import com.calnetix.entities.MapPointItem;
import com.calnetix.entities.SerializableLocation;

import java.util.ArrayList;
import java.util.Random;

public class GetRoutesAsyncTask extends AsyncTask<String, Void, Void> 
{
	public enum Shape{
		TRIANGLE,
		SQUARE,
		OCTAGON,
	}
    
    CreateHuntActivity activity;
	
	/**
	 * Set in doInBackground and read in onPostExecute; null when directions returned no route.
	 */
	Route route;

	int counter;
	
	LatLng start;
	/**
	 * Equal to start, so the requested route ends where it begins.
	 */
	LatLng dest;
	ArrayList<LatLng> waypoints;
	
	float totalLength;
	float metersPerDegreeLat;
	float metersPerDegreeLng;
	
    // Constructor
    public GetRoutesAsyncTask(CreateHuntActivity activity, LatLng startAt, float totalLength, Shape shape){
        super();
        this.activity = activity;
        this.start = startAt;
        this.dest = this.start;
        this.totalLength = totalLength;
        counter = 0;
        // A degree of latitude is taken as about 111,111 m everywhere, while a degree of longitude
        // shrinks with the cosine of the start latitude: at 60° latitude the cosine is 0.5, giving
        // about 55,556 m.
        metersPerDegreeLat = (float) (111111.1);
        metersPerDegreeLng = (float) (111111.1 * Math.cos(Math.PI*start.latitude/180));
        switch (shape){
        	case TRIANGLE:
        		setTrianglePath();
        		break;
        	case SQUARE:
        		setSquarePath();
        		break;
        	case OCTAGON:
        		setOctagonPath();
        		break;
        	default:
        		setOctagonPath();
        }
    }

    /**
     * Spends three quarters of the length on an equilateral triangle: with 1200 m each side is 300
     * m, and both waypoints sit 300 m from the start at bearings alpha and alpha+60°
     * counterclockwise from east, so all three corners are one side apart.
     */
    private void setTrianglePath(){
    	float side = totalLength * 0.75f / (3.0f);
    	float latside = side/metersPerDegreeLat;
    	float lngside = side/metersPerDegreeLng;
    	int alpha = (new Random()).nextInt(360);
    	Log.d("LOC_DEBUG", alpha + "");
    	float y, x;
		y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints = new ArrayList<LatLng>();
		waypoints.add(new LatLng(start.latitude + y*latside, start.longitude + x*lngside));
    	alpha += 60;
    	y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints.add(new LatLng(start.latitude + y*latside, start.longitude + x*lngside));
    }
    
    /**
     * Square with the start as one corner and side totalLength*0.75/4: points at alpha and
     * alpha+90° lie one side away, and the opposite corner at alpha+45° lies about 1.41 sides away
     * along the diagonal.
     */
    private void setSquarePath(){
    	float side = totalLength * 0.75f / (4.0f);
    	float latside = side/metersPerDegreeLat;
    	float lngside = side/metersPerDegreeLng;
    	int alpha = (new Random()).nextInt(360);
    	float y, x;
		y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints = new ArrayList<LatLng>();
		waypoints.add(new LatLng(start.latitude + y*latside, start.longitude + x*lngside));
    	alpha += 45;
    	y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints.add(new LatLng(start.latitude + y*latside*1.41f, start.longitude + x*lngside*1.41f));
		alpha += 45;
    	y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints.add(new LatLng(start.latitude + y*latside, start.longitude + x*lngside));
    }
    
    /**
     * Seven waypoints stepped 22° apart from a random alpha, at 1, 1.41, 2, 2, 2, 1.41 and 1 times
     * side = totalLength*0.75/8; with 1600 m the side is 150 m, so the farthest points are 300 m
     * out.
     */
    private void setOctagonPath(){
    	float side = totalLength * 0.75f / (8.0f);
    	float latside = side/metersPerDegreeLat;
    	float lngside = side/metersPerDegreeLng;
    	int d = 22;
    	int alpha = (new Random()).nextInt(360);
    	float y, x;
		y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints = new ArrayList<LatLng>();
		waypoints.add(new LatLng(start.latitude + y*latside, start.longitude + x*lngside));
    	
    	alpha += d;
    	y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints.add(new LatLng(start.latitude + y*latside*1.41f, start.longitude + x*lngside*1.41f));
		
		alpha += d;
    	y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints.add(new LatLng(start.latitude + y*latside*2.0f, start.longitude + x*lngside*2.0f));
		
		alpha += d;
    	y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints.add(new LatLng(start.latitude + y*latside*2.0f, start.longitude + x*lngside*2.0f));
		
		alpha += d;
    	y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints.add(new LatLng(start.latitude + y*latside*2.0f, start.longitude + x*lngside*2.0f));
		
		alpha += d;
    	y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints.add(new LatLng(start.latitude + y*latside*1.41f, start.longitude + x*lngside*1.41f));
		
		alpha += d;
    	y = (float) Math.sin(2*Math.PI*alpha/360);
		x = (float) Math.cos(2*Math.PI*alpha/360);
		waypoints.add(new LatLng(start.latitude + y*latside, start.longitude + x*lngside));
    }
    
    @Override
    protected void onPreExecute(){ 
    }
    
    @Override
	protected Void doInBackground(String... urlStrings) 
    {        
    	
    	activity.getMapPoints().clear();

    	route = new Route();
    	route = directions(start, dest);
    	// With no parsed route the task stops here, and onPostExecute shows the error toast.
    	if (route == null)
    		return null;
    	
    	fixRoute(route);
    	
    	counter ++;

    	Log.i("HUNT_DEBUG", route.toString());
    	 
        for (LatLng latLng : route.getLatLngPoints())
        {
        	activity.getMapPoints().add(
        			activity.getMapPoints().size(), 
        			new MapPointItem(new SerializableLocation(latLng.latitude, latLng.longitude), TreasureLocation.LOCATION_TYPE_ARROW));
        }
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
    	// An empty point list also counts as a failure.
    	if (route==null || route.getLatLngPoints().size()==0)
    		Toast.makeText(activity, "Error while generating route. Please, try again.", Toast.LENGTH_LONG).show();
    	else
    		activity.finishRouteGeneration();
    	
    	activity.setBtnGenEnabled(true);
    	
	}
    
    /**
     * Scans the interior points and removes at most one local defect per pass, then restarts the
     * scan, until a pass changes nothing or seven or fewer points remain. For each point i it
     * measures preDist to i-1, postDist to i+1, and the corner between the directions to both
     * neighbours in a local metre frame.
     */
    private boolean fixRoute(Route route){
    	boolean changeFlag = true;
    	float[] preDist = new float[1];
		float[] postDist = new float[1];
		postDist[0] = 0;
		ArrayList<Double> angles = new ArrayList<Double>();
		while(changeFlag && route.getLatLngPoints().size() > 7){
			changeFlag = false;
			angles.clear();
			angles.add(0.0);			
			if (route.getLatLngPoints().size()<3) break;
			for (int i = 1; i < route.getLatLngPoints().size()-1; i++){
				Location.distanceBetween(route.getLatLngPoints().get(i).latitude, route.getLatLngPoints().get(i).longitude, route.getLatLngPoints().get(i-1).latitude, route.getLatLngPoints().get(i-1).longitude, preDist);
				Location.distanceBetween(route.getLatLngPoints().get(i).latitude, route.getLatLngPoints().get(i).longitude, route.getLatLngPoints().get(i+1).latitude, route.getLatLngPoints().get(i+1).longitude, postDist);
				double alpha1, alpha2;
				alpha1 = Math.atan2(metersPerDegreeLat*(route.getLatLngPoints().get(i-1).latitude - route.getLatLngPoints().get(i).latitude), metersPerDegreeLng*(route.getLatLngPoints().get(i-1).longitude - route.getLatLngPoints().get(i).longitude));
				alpha2 = Math.atan2(metersPerDegreeLat*(route.getLatLngPoints().get(i+1).latitude - route.getLatLngPoints().get(i).latitude), metersPerDegreeLng*(route.getLatLngPoints().get(i+1).longitude - route.getLatLngPoints().get(i).longitude));
				// The corner at i in degrees, 0 to 360: 180 is a straight pass, while near 0 or
				// 360 the path doubles back. For example, the previous point due west (alpha1 =
				// 180°) and the next due east (alpha2 = 0°) give 180.
				double angle = Math.abs(alpha1 - alpha2)/Math.PI*180;
				// The signed corner is stored so that angles index i matches point i; index 0 is a
				// placeholder for the first point.
				angles.add((alpha1 - alpha2)/Math.PI*180);
				
				// Final decision if we have some angles that are too sharp or two points are almost the same
				if (preDist[0]<1)
				{
					route.getLatLngPoints().remove(i);
					changeFlag = true;
					break;
				}
				else if (angle < 15 || angle > 345){
					// On a sharp reversal the point goes if it is under 10 m from the previous
					// one, or at any distance when the corner is within 8° of a full turn-back.
					if (preDist[0]<10)
					{
						route.getLatLngPoints().remove(i);
						changeFlag = true;
						break;
					}
					if (angle < 8 || angle > 352){
						route.getLatLngPoints().remove(i);
						changeFlag = true;
						break;
					}
				}else if (angle > 171 && angle < 189){
					// Near-straight corners are removed when the step before is under 20 m. For
					// longer steps the tolerance narrows to within 7° under 50 m, 5° under 100 m,
					// and 3° when both adjoining steps together stay under 400 m.
					if (preDist[0] < 20)
					{
						route.getLatLngPoints().remove(i);
						changeFlag = true;
						break;
					}
					if (preDist[0] < 50){
						if (angle > 173 && angle < 187){
							route.getLatLngPoints().remove(i);
							changeFlag = true;
							break;
						};
					}else if (preDist[0] < 100){
						if (angle > 175 && angle < 185){
							route.getLatLngPoints().remove(i);
							changeFlag = true;
							break;
						};
					}else if (preDist[0] + postDist[0] < 400){
						if (angle > 177 && angle < 183){
							route.getLatLngPoints().remove(i);
							changeFlag = true;
							break;
						};
					}
				}
				
				// If the signed corners at i-1 and i add up to a magnitude between 175° and 185°,
				// and i is under 20 m from i-1, both points are removed.
				if (angles.size()>1 && (Math.abs(angles.get(i-1) + angles.get(i))<185 && Math.abs(angles.get(i-1) + angles.get(i))>175 ||
										Math.abs(angles.get(i-1) + angles.get(i))>-185 && Math.abs(angles.get(i-1) + angles.get(i))<-175)){
					if (preDist[0]<20)
					{
						route.getLatLngPoints().remove(i);
						route.getLatLngPoints().remove(i-1);
						changeFlag = true;
						break;
					}
				}
				
				// Checking for other point which is close enough that in circle with d = distance to my current point
				// there are points which are on the way between us 
				int t = i+1;
				// Looks ahead up to a quarter of the route's size for a point t within 20 m of i.
				// If at least two points lie between them, all of those points are removed, back
				// to front: i = 5 and t = 9 remove 8, 7 and 6 in that order. preDist is reused
				// here and is recomputed for the next i.
				while (t < Math.min(route.getLatLngPoints().size(), i+route.getLatLngPoints().size()/4)){
					Location.distanceBetween(route.getLatLngPoints().get(i).latitude, route.getLatLngPoints().get(i).longitude, route.getLatLngPoints().get(t).latitude, route.getLatLngPoints().get(t).longitude, preDist);
					if (preDist[0] < 20f && t > i+2){
						for (int k = 1; k < t-i; k ++){
							route.getLatLngPoints().remove(t-k);
							// In case of not ideal routing with repeating points and weird loops
							changeFlag = true;
						}
						if (changeFlag)
							break;
					}
					t += 1;
				}
				if (changeFlag)
					break;
			}
		}
    	return true;
	}
    
	private Route directions(LatLng start, LatLng dest) 
	{
		// The query is appended straight onto the preference URL, so a custom service URL must
		// already end ready for parameters.
		String jsonURL = android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("ActiveRouteServiceUrl", "http://maps.googleapis.com/maps/api/directions/json?");
		StringBuffer sBuf = new StringBuffer(jsonURL);
		
		// API call to get directions with points. Travel walking mode
		sBuf.append("origin=");
		sBuf.append(start.latitude);
		sBuf.append(',');
		sBuf.append(start.longitude);
		sBuf.append("&destination=");
		sBuf.append(dest.latitude);
		sBuf.append(',');
		sBuf.append(dest.longitude);
		// optimize:false keeps the waypoints in the given order, and each via: prefix makes a
		// point pass-through rather than a stop; the points are separated by |.
		sBuf.append("&waypoints=optimize:false|via:");
		for (int i = 0; i < waypoints.size(); i ++){
			sBuf.append(waypoints.get(i).latitude + "," + waypoints.get(i).longitude);
			if (i < waypoints.size()-1)
				sBuf.append("|via:");
		}
		sBuf.append("&sensor=true&mode=walking&avoid=highways");
        
		// Create a new DirectionsParser which will parse the response
		DirectionsParser dp = new DirectionsParser(sBuf.toString());
		
		Route r = dp.parse();
		return r;
	}
}
