// Stand-in for Google Mobile Ads' AdListener (an ad service can't be reached here): ad events
// of the old API, each a no-op until overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
