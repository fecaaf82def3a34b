package com.google.android.gms.common;

/**
 * Stand-in for the Google Play services connection result; the stand-in services always connect,
 * so only the success code is used.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
