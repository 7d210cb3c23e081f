package nu.welnovel.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nu.ixvolin.mylibrary.activity.NewSplashScreenActivity;
import nu.ixvolin.mylibrary.activity.NewSplashScreenLayoutAdmobActivity;
import nu.ixvolin.mylibrary.activity.SplashScreenOpenAdActivity;

/**
 * The splash screens StartTest does not take, each from its intent to the next screen it opens.
 * Times are checked 100 ms either side: under Robolectric the countdowns tick from the first frame,
 * 15 ms after onCreate.
 */
public class SplashTest extends ScreenTest {
    private static final String UNIT = "ca-app-pub-0000000000000000/0000000000";
    private static final String MAIN_URI = "#Intent;component=nu.welnovel.measurement/.MainActivity;end";
    /** Intent.parseUri rejects it (an extra of no known type). */
    private static final String BAD_URI = "#Intent;x=1;end";

    private static Intent intent(Class<?> type, String callUri) {
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("call_uri", callUri);
    }

    /** The class of the activity that from started last, after checking that from is finishing. */
    private static String next(Activity from) {
        assertTrue(from.isFinishing());
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void newSplashRecordsTheAdOrWaitsOutTheCountdown() {
        // with an ad but no call URI: the ad shows 3 s in, is recorded, then the launch intent opens
        Activity splash = launch(NewSplashScreenActivity.class,
                intent(NewSplashScreenActivity.class, null).putExtra("interstitial_unit_id", UNIT));
        idle(2900);
        assertFalse(splash.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(splash).contains("last_millis"));
        idle(200);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getLong("last_millis", 0) > 0);
        assertEquals(MySplashScreenActivity.class.getName(), next(splash));

        // without an ad: MainActivity from the call URI when the 7 s countdown ends
        splash = launch(NewSplashScreenActivity.class, intent(NewSplashScreenActivity.class, MAIN_URI));
        idle(6900);
        assertFalse(splash.isFinishing());
        idle(200);
        assertEquals(MainActivity.class.getName(), next(splash));
    }

    @Test
    public void countdownsRunAgainAfterAPauseAndFailedLoadsStopWithTheScreen() {
        for (Class<? extends Activity> type : Arrays.asList(NewSplashScreenActivity.class, NewSplashScreenLayoutAdmobActivity.class)) {
            // left before an ad showed and then resumed: the whole countdown runs again
            ActivityController<? extends Activity> splash = control(type, intent(type, MAIN_URI)).setup();
            idle(1000);
            splash.pause();
            idle(10000);
            assertFalse(splash.get().isFinishing());
            splash.resume();
            idle(6900);
            assertFalse(splash.get().isFinishing());
            idle(200);
            assertEquals(MainActivity.class.getName(), next(splash.get()));
            splash.pause().stop().destroy();

            // an empty unit id fails every load: the retries end once the user has closed the screen
            splash = control(type, intent(type, MAIN_URI).putExtra("interstitial_unit_id", "")).setup();
            idle(2000);
            splash.get().onBackPressed();
            splash.pause().stop().destroy();
            idle(2000);
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
    }

    @Test
    public void splashScreenWaitsOnFirstLaunchAndShowsTheAdLater() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        Activity splash = launch(SplashScreenActivity.class, intent);
        idle(1400);
        assertFalse(splash.isFinishing());
        idle(200);
        assertEquals(MainActivity.class.getName(), next(splash));

        // later launches: the interstitial loads at once, shows after 1 s and MainActivity opens when it closes
        splash = launch(SplashScreenActivity.class, intent);
        idle(900);
        assertFalse(splash.isFinishing());
        idle(200);
        assertEquals(MainActivity.class.getName(), next(splash));
    }

    @Test
    public void layoutSplashRevealsItsProgressBarThenOpensTheNextScreen() {
        Activity splash = launch(NewSplashScreenLayoutAdmobActivity.class,
                intent(NewSplashScreenLayoutAdmobActivity.class, MAIN_URI)
                        .putExtra("interstitial_unit_id", UNIT)
                        .putExtra(NewSplashScreenLayoutAdmobActivity.EXTRA_LAYOUT_RES_ID, R.layout.splash_screen));
        View background = splash.findViewById(R.id.splashBackground);
        ProgressBar progress = (ProgressBar) ((android.view.ViewGroup) background.getParent()).getChildAt(2);
        idle(1900);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertFalse(splash.isFinishing());
        // the tick with 5 s left reveals the bar and shows the ad, whose dismissal opens the next screen
        idle(200);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(MainActivity.class.getName(), next(splash));
    }

    @Test
    public void openAdSplashTakesItsBackgroundAndLeavesOnTheFirstTick() {
        Activity splash = launch(SplashScreenOpenAdActivity.class, intent(SplashScreenOpenAdActivity.class, MAIN_URI)
                .putExtra("background_res", R.drawable.baseline_photo_white_24));
        assertEquals(splash.getDrawable(R.drawable.baseline_photo_white_24).getConstantState(),
                splash.findViewById(helper.SplashViewIds.splashBackground).getBackground().getConstantState());
        assertEquals(MainActivity.class.getName(), next(splash));

        // no call URI, or one that does not parse: the app's launch intent
        for (String uri : new String[] {null, BAD_URI}) {
            splash = launch(SplashScreenOpenAdActivity.class, intent(SplashScreenOpenAdActivity.class, uri));
            assertEquals(MySplashScreenActivity.class.getName(), next(splash));
        }
    }
}
