package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for the Google Play services client interface with its two connection listeners.
 */
public interface GooglePlayServicesClient {

    void connect();

    void disconnect();

    boolean isConnected();

    interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }
}
