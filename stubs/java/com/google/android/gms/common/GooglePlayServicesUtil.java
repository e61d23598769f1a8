/*
 * Stand-in for Google Play Services' GooglePlayServicesUtil (no registry serves the old location
 * API): the services count as available where the device has a location service.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        // No installed package or version is checked, unlike Play Services' own check.
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
