/*
 * Stand-in for Google Play Services' GooglePlayServicesClient (no registry serves the old
 * location API): the callbacks a client reports its connection to.
 */
package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Declares none of the library interface's own methods, such as connect and disconnect.
 */
public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
