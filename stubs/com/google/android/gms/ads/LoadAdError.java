// Stand-in for Google Mobile Ads' LoadAdError (an ad service can't be reached here): the type a
// failed load reports; the stand-in fails only a load with an empty ad unit id, so it carries
// nothing.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
