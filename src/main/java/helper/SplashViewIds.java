package helper;

import nu.welnovel.measurement.R;

/**
 * Views of the splash layout: the full-screen background image.
 */
public class SplashViewIds {
    public static final int splashBackground = R.id.splashBackground;
}
