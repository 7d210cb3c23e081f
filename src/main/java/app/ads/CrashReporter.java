package app.ads;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class CrashReporter {
    /**
     * If the first log call throws an Exception, Crashlytics is initialised through Fabric and the
     * log is retried once. An Error from the first call is not caught.
     */
    public static void reportError(Context context, Throwable e){
        try {
            Crashlytics.logException(e);
        } catch(Exception notStarted) {
            // Initialize crash reporting and try once more
            try {
                Fabric.with(context, new Crashlytics());
                Crashlytics.logException(e);
            } catch(Exception ignored) {
                // failures while reporting are ignored
            } catch(Error ignoredError) {
                // failures while reporting are ignored
            }
        }
    }
}
