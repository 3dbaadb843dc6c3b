package com.calnetix.utility;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class GeoFunctions {
	
	/**
	 * Two minutes in milliseconds, matching Location.getTime() units.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	public static LatLng ConvertToLatLng(Location toConvert) {
		LatLng retVal = null;
		if (toConvert != null) {
			retVal = new LatLng(toConvert.getLatitude(), toConvert.getLongitude());
		}
		return retVal;
	}
	
	public static LatLng GetLatLng(double lat, double lon) {
		LatLng retVal = new LatLng(lat, lon);
		return retVal;		
	}
	
	/**
	 * lTwo must not be null; lOne may be, and is then treated as 0,0.
	 */
	public static double DistanceCalculator(Location lOne, Location lTwo) {
		return DistanceCalculator(lOne, lTwo.getLatitude(), lTwo.getLongitude());
	}
	
	// Haversine distance in kilometres
	public static double DistanceCalculator(Location lOne, double lat2, double lon2)
	{
		double latitude = 0;
		double longitude = 0;
		// Mean Earth radius in km, so the result is in km; e.g. one degree of latitude gives about
		// 111.1.
		double EARTH_RADIUS = 6367.45;
		// A null lOne measures from latitude 0, longitude 0 rather than failing.
		if (lOne != null) {
			latitude = lOne.getLatitude();
			longitude = lOne.getLongitude();
		}

        double deltalat = Math.toRadians(lat2 - latitude);
        double deltalon = Math.toRadians(lon2 - longitude);

        double a = Math.sin(deltalat/2) * Math.sin(deltalat/2) +
                Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(deltalon/2) * Math.sin(deltalon/2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double distance = EARTH_RADIUS * c;
        double retVal = distance;
		return retVal;
	}
    
	/** Determines whether one Location reading is better than the current Location fix
	  * @param location  The new Location that you want to evaluate
	  * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	  * @return true if the new location should be preferred
	  */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean retVal = false;
		if (currentBestLocation == null) {
	        // A new location is always better than no location
	        retVal = true;
	    } else {
		    // Check whether the new location fix is newer or older
		    long timeDelta = location.getTime() - currentBestLocation.getTime();
		    boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
		    boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
		    boolean isNewer = timeDelta > 0;
		
		    // If it's been more than two minutes since the current location, use the new location
		    // because the user has likely moved
		    if (isSignificantlyNewer) {
		        retVal = true;
		    // If the new location is more than two minutes older, it must be worse
		    } else if (isSignificantlyOlder) {
		        retVal = false;
		    } else {
			    // Check whether the new location fix is more or less accurate
			    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			    boolean isLessAccurate = accuracyDelta > 0;
			    boolean isMoreAccurate = accuracyDelta < 0;
			    // A newer fix up to 200 m less accurate is still taken, but only from the same
			    // provider.
			    boolean isSignificantlyLessAccurate = accuracyDelta > 200;
			    // Check if the old and new location are from the same provider
			    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
			    // Determine location quality using a combination of timeliness and accuracy
			    if (isMoreAccurate) {
			        retVal = true;
			    } else if (isNewer && !isLessAccurate) {
			        retVal = true;
			    } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
			        retVal = true;
			    }			
			}
		}
		return retVal;
	}
	
    /** Checks whether two providers are the same */
    public static boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }	
    
}
