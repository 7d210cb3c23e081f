// Stand-in for Crashlytics (its crash-reporting service can't be reached here): logged
// exceptions are written to android.util.Log instead of being sent.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    /**
     * Throws IllegalStateException until Fabric.with(context, new Crashlytics()) has run.
     */
    public static void logException(Throwable throwable) {
        if (Fabric.getKit(Crashlytics.class) == null) {
            throw new IllegalStateException("Crashlytics is not started: call Fabric.with(context, new Crashlytics()) first");
        }
        Log.e(TAG, "Logged exception", throwable);
    }
}
