package com.drarorio.android.daylight_gradient;

import android.location.Location;

/**
 * Determines whether one Location reading is better than the current Location
 * fix
 */
public class LocationChecker {

	/**
	 * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
	 */
	private static final int TEN_MINUTES = 1000 * 60 * 10;

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
	    boolean isBetterLocation = false;
		if (currentBestLocation == null && location != null) {
	        // A new location is always better than no location
	        isBetterLocation = true;
	    }else{
	    	if(location == null){
	    		isBetterLocation = false;
	    	}else {
	    		// Check whether the new location fix is newer or older
				long timeDelta = location.getTime() - currentBestLocation.getTime();
				boolean isSignificantlyNewer = timeDelta > TEN_MINUTES;
				boolean isSignificantlyOlder = timeDelta < -TEN_MINUTES;
				boolean isNewer = timeDelta > 0;

				// If it's been more than ten minutes since the current location,
				// use the new location because the user has likely moved
				if (isSignificantlyNewer) {
					isBetterLocation = true;
					// If the new location is more than ten minutes older, it must be worse
				} else if (isSignificantlyOlder) {
					isBetterLocation = false;
				} else {
					// Check whether the new location fix is more or less accurate
					int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
					boolean isLessAccurate = accuracyDelta > 0;
					boolean isMoreAccurate = accuracyDelta < 0;
					// More than 200 m worse is rejected even from the same provider.
					boolean isSignificantlyLessAccurate = accuracyDelta > 200;

					// Check if the old and new location are from the same provider
					boolean isFromSameProvider = isSameProvider(location.getProvider(),
							currentBestLocation.getProvider());

					// Determine location quality using a combination of timeliness and accuracy
					if (isMoreAccurate) {
						isBetterLocation = true;
					} else if (isNewer && !isLessAccurate) {
						isBetterLocation = true;
					} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
						isBetterLocation = true;
					}
				}
	    	}
	    }
	    return isBetterLocation;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
	    // Two null providers count as the same.
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}
}
