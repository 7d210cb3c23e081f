// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (an ad service can't be reached
// here): the result of InterstitialAd.load, each a no-op until overridden.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }
}
