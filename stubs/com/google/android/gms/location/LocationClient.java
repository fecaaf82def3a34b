package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play services location client. It works through the platform
 * LocationManager: the last fix is the newest last-known fix of the enabled providers, and updates
 * come from platform listeners on its providers.
 */
public class LocationClient implements GooglePlayServicesClient {

    private final LocationManager locationManager;
    private final ConnectionCallbacks connectionCallbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The platform listeners registered for each gms listener, one per provider.
     */
    private final Map<LocationListener, List<android.location.LocationListener>> listeners =
            new HashMap<LocationListener, List<android.location.LocationListener>>();
    private boolean connected;
    private boolean connecting;

    private final Runnable connectTask = new Runnable() {
        @Override
        public void run() {
            connecting = false;
            connected = true;
            connectionCallbacks.onConnected(null);
        }
    };

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener connectionFailedListener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The failure listener is not kept. This stub never reports a failed connect, which the
        // library can.
        this.connectionCallbacks = connectionCallbacks;
    }

    /**
     * Connects asynchronously: onConnected comes later on the main looper.
     */
    @Override
    public void connect() {
        if (!connected && !connecting) {
            connecting = true;
            handler.post(connectTask);
        }
    }

    @Override
    public void disconnect() {
        handler.removeCallbacks(connectTask);
        for (List<android.location.LocationListener> each : listeners.values()) {
            for (android.location.LocationListener platformListener : each) {
                locationManager.removeUpdates(platformListener);
            }
        }
        listeners.clear();
        connecting = false;
        connected = false;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    public Location getLastLocation() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
        }
        Location result = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (result == null || location.getTime() > result.getTime())) {
                result = location;
            }
        }
        return result;
    }

    /**
     * Each fix of every provider but the passive one (which repeats the others) is passed on to
     * the listener on the main looper, no more often than the request's interval; the platform
     * sends fixes only while a provider is enabled.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(listener);
        List<android.location.LocationListener> platformListeners =
                new ArrayList<android.location.LocationListener>();
        for (String provider : locationManager.getAllProviders()) {
            if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                continue;
            }
            android.location.LocationListener platformListener = new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            };
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0f,
                    platformListener, Looper.getMainLooper());
            platformListeners.add(platformListener);
        }
        listeners.put(listener, platformListeners);
    }

    public void removeLocationUpdates(LocationListener listener) {
        List<android.location.LocationListener> platformListeners = listeners.remove(listener);
        if (platformListeners != null) {
            for (android.location.LocationListener each : platformListeners) {
                locationManager.removeUpdates(each);
            }
        }
    }
}
