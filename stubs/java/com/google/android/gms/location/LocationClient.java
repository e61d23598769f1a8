/*
 * Stand-in for Google Play Services' LocationClient (no registry serves the old location API),
 * over android.location.LocationManager: the last known fix of the device's providers and
 * updates from the provider that fits a request's priority.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

    private final LocationManager manager;
    private final ConnectionCallbacks callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<LocationListener, android.location.LocationListener> listeners =
            new HashMap<LocationListener, android.location.LocationListener>();

    /**
     * The failure listener is dropped, so a failed connection is never reported; Play Services'
     * client calls it when it cannot connect.
     */
    public LocationClient(Context context, ConnectionCallbacks callbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.callbacks = callbacks;
    }

    /**
     * Reports the connection on the main thread, as the real client does.
     */
    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        for (android.location.LocationListener listener : listeners.values()) {
            manager.removeUpdates(listener);
        }
        listeners.clear();
    }

    /**
     * The freshest last known fix of all providers, or null when there is none.
     */
    public Location getLastLocation() {
        Location last = null;
        for (String provider : manager.getAllProviders()) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    public void requestLocationUpdates(final LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        // Only no-power maps to passive. Every other priority takes network when it is enabled and
        // GPS otherwise, where Play Services fuses sources to suit the priority.
        String provider = LocationManager.PASSIVE_PROVIDER;
        if (request.priority != LocationRequest.PRIORITY_NO_POWER) {
            provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        }
        android.location.LocationListener forward = new android.location.LocationListener() {
            private int updates = 0;

            @Override
            public void onLocationChanged(Location location) {
                if (++updates >= request.numUpdates) {
                    removeLocationUpdates(listener);
                }
                listener.onLocationChanged(location);
            }
        };
        listeners.put(listener, forward);
        manager.requestLocationUpdates(provider, request.interval, 0, forward, Looper.getMainLooper());
    }

    public void removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            manager.removeUpdates(forward);
        }
    }
}
