package com.mobileapptracker;

import android.app.Activity;

/**
 * Stand-in for the MobileAppTracker attribution client: it records nothing and sends nothing.
 */
public final class MobileAppTracker {

    private static MobileAppTracker instance;

    private MobileAppTracker() {
    }

    public static synchronized MobileAppTracker getInstance() {
        if (instance == null) {
            instance = new MobileAppTracker();
        }
        return instance;
    }

    public void setReferralSources(Activity activity) {
    }

    public void setExistingUser(boolean existingUser) {
    }

    public void setGoogleAdvertisingId(String advertisingId, boolean limitAdTrackingEnabled) {
    }

    public void measureSession() {
    }

    public void measureAction(String eventName) {
    }
}
