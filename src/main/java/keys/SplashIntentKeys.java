package keys;

/**
 * Extra names of the splash screen intent, the same values NewSplashScreenActivity reads.
 */
public class SplashIntentKeys {
    public static final String INTERSTITIAL_UNIT_ID = "interstitial_unit_id";
    public static final String APP_NAME = "app_name";
    public static final String CALL_URI = "call_uri";
    public static final String BACKGROUND_RES = "background_res";
}
