package helper;

import android.app.Activity;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.ads.AdHelper;

/**
 * Loads one interstitial for the splash screens with the app's shared ad request.
 */
public class InterstitialLoader {

    public static void load(Activity activity, String unitId, InterstitialAdLoadCallback callback) {
        InterstitialAd.load(activity, unitId, AdHelper.buildRequest(), callback);
    }
}
