package com.facebook;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/** Stand-in for the Facebook SDK's app events logger: records app activations and events with their parameters. */
public class AppEventsLogger {
    public static final List<String> logged = Collections.synchronizedList(new ArrayList<String>());

    private static void record(String line) {
        Log.i("AppEventsLogger", line);
        logged.add(line);
    }

    /**
     * Only logged and recorded here, unlike the real SDK, which sends activations and events to
     * Facebook.
     */
    public static void activateApp(Context context) {
        record("activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        record(eventName);
    }

    public void logEvent(String eventName, Bundle parameters) {
        TreeMap<String, Object> params = new TreeMap<String, Object>();
        for (String key : parameters.keySet()) {
            params.put(key, parameters.get(key));
        }
        record(eventName + " " + params);
    }
}
