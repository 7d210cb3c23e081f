// Stand-in for Google Mobile Ads' AdError (an ad service can't be reached here): the type a
// failed show reports; the stand-in's ads never fail, so it carries nothing.
package com.google.android.gms.ads;

public class AdError {
}
