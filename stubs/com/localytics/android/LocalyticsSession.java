// Stand-in for the Localytics analytics library (it can't be had here): a session
// sends nothing; it logs what it is given, under its key.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;

public class LocalyticsSession {

    private static final String TAG = "Localytics";
    private final String key;

    public LocalyticsSession(Context context, String key) {
        this.key = key;
        Log.i(TAG, key + " session for " + context.getPackageName());
    }

    public void open() {
        Log.i(TAG, key + " open");
    }

    public void open(List<String> customDimensions) {
        Log.i(TAG, key + " open " + customDimensions);
    }

    public void close() {
        Log.i(TAG, key + " close");
    }

    public void close(List<String> customDimensions) {
        Log.i(TAG, key + " close " + customDimensions);
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        Log.i(TAG, key + " tagEvent " + event + " " + attributes);
    }

    public void tagEvent(String event, Map<String, String> attributes, List<String> customDimensions) {
        Log.i(TAG, key + " tagEvent " + event + " " + attributes + " " + customDimensions);
    }

    public void tagScreen(String screen) {
        Log.i(TAG, key + " tagScreen " + screen);
    }

    public void upload() {
        Log.i(TAG, key + " upload");
    }
}
