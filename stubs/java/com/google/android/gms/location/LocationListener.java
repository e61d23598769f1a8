/*
 * Stand-in for Google Play Services' LocationListener (no registry serves the old location API).
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
