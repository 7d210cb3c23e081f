// Stand-in for Google Mobile Ads' AdRequest (an ad service can't be reached here): a request
// carries nothing, because every request is filled at once with a blank ad.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        /**
         * Accepted and ignored: the blank ad is the same on every device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
