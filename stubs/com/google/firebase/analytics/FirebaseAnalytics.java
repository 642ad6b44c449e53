// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (Firebase Analytics):
// logs each event and user property and keeps them in this process.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<String> events = new ArrayList<>();
    private final Map<String, String> userProperties = new HashMap<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * No name or parameter checks are made here; Firebase Analytics drops events with invalid
     * names.
     */
    public synchronized void logEvent(String name, Bundle params) {
        events.add(name);
        Log.i("FirebaseAnalytics", "event " + name + " " + params);
    }

    public synchronized void setUserProperty(String name, String value) {
        userProperties.put(name, value);
        Log.i("FirebaseAnalytics", "user property " + name + " = " + value);
    }
}
