package helper;

import nu.welnovel.measurement.R;

/**
 * The layout the splash screens show.
 */
public class SplashLayouts {
    public static final int splashScreen = R.layout.splash_screen;
}
