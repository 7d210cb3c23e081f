// Stand-in for Fabric (its crash-reporting service can't be reached here): Fabric.with
// records the kits it is started with, once per process.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    private static Fabric instance;

    private final Crashlytics[] kits;

    private Fabric(Crashlytics[] kits) {
        this.kits = kits.clone();
    }

    /**
     * The first call starts Fabric with the given kits; later calls return the same instance
     * and ignore their kits.
     */
    public static synchronized Fabric with(Context context, Crashlytics... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        if (instance == null) {
            instance = new Fabric(kits);
        }
        return instance;
    }

    /**
     * Returns the started kit of the given type, or null when Fabric has not been started
     * with one.
     */
    public static synchronized <T> T getKit(Class<T> type) {
        if (instance == null) {
            return null;
        }
        for (Crashlytics kit : instance.kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
