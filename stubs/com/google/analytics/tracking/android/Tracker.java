package com.google.analytics.tracking.android;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker: it records nothing and sends nothing.
 */
public class Tracker {

    public void set(String key, String value) {
    }

    public void send(Map<String, String> params) {
    }
}
