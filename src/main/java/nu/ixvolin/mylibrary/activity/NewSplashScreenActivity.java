/*
 * Shows a splash screen while an interstitial ad loads, then opens the next screen. onCreate reads
 * the extras and starts loading the ad through InterstitialLoader. The load callback retries every
 * second on failure. onCreate then sets the layout and starts a seven-second countdown. From about
 * three seconds in, each half-second tick calls showAd, which does nothing until the load callback
 * has stored an ad. Showing the ad cancels the countdown, so the ad callbacks open the next screen
 * instead; if no ad has been shown by the end, onFinish opens it. The flags adShowing, timedOut
 * and paused are shared by the timer, the load callback and the lifecycle methods.
 */
package nu.ixvolin.mylibrary.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import helper.InterstitialLoader;
import helper.SplashLayouts;
import helper.SplashViewIds;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.util.Calendar;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

@SuppressLint("CustomSplashScreen")
public class NewSplashScreenActivity extends android.app.Activity {
    /**
     * Extra keys read in onCreate: the ad unit id, an intent URI for the next screen and a
     * drawable resource id for the background.
     */
    public static String EXTRA_INTERSTITIAL_UNIT_ID = "interstitial_unit_id";
    public static String EXTRA_CALL_URI = "call_uri";
    public static String EXTRA_BACKGROUND_RES = "background_res";

    String callUri = null;

    private InterstitialAd interstitialAd = null;
    CountDownTimer countDownTimer = null;
    /**
     * Set once an ad is shown; it stops onFinish from opening the next screen a second time and
     * stops onResume from restarting the countdown after the ad.
     */
    private boolean adShowing = false;
    /**
     * Set when the countdown ends; from then on a failed load is not retried.
     */
    private boolean timedOut = false;
    private boolean paused = false;

    /**
     * Returns until an ad has loaded, so the countdown keeps calling this on each tick. Once
     * shown, the next screen opens when the ad is dismissed or fails to show, not from onFinish.
     */
    private void showAd() {
        if (interstitialAd == null) {
            return;
        }
        adShowing = true;

        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();
                openNextScreen();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                openNextScreen();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
            }
        });
        interstitialAd.show(this);

        // Cancelling means onFinish never runs, so after this the next screen opens only from the
        // dismiss or failed-to-show callbacks above.
        countDownTimer.cancel();
        // save last showing in default preference
        Calendar calendar = Calendar.getInstance();
        // The show time is stored as epoch milliseconds under the key last_millis in the app's
        // default preferences.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putLong("last_millis", calendar.getTimeInMillis())
                .apply();

    }

    private void startCountdown() {
        // Seven seconds in half-second ticks; the first tick comes right after start with about
        // 7000 ms left.
        countDownTimer = new CountDownTimer(7000, 500) {
            @Override
            public void onTick(long l) {
                Log.d("devlog", "a = " + l);
                // Ticks with more than 4000 ms left are skipped, so showAd is first tried about
                // three seconds in and then every 500 ms until an ad shows or time runs out.
                if (l > 4000) {
                    return;
                }

                showAd();
            }

            @Override
            public void onFinish() {
                timedOut = true;
                // If there is no interstitial Ad show yet => then we continue to next screen
                if (!adShowing)
                    openNextScreen();
            }
        }.start();
    }

    private void openNextScreen() {

        // With no call URI, or one that Intent.parseUri rejects, the app's own launch intent is
        // started instead.
        if (callUri == null) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName));
        } else {
            try {
                startActivity(Intent.parseUri(callUri, 0));
            } catch (java.net.URISyntaxException e) {
                startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName));
            }
        }
        // Finishing takes the splash off the back stack, so pressing back from the next screen
        // does not return to it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // -1 marks a missing background extra, in which case the layout's own background is kept.
        int backgroundResId = intent.getIntExtra(EXTRA_BACKGROUND_RES, -1);

        this.callUri = intent.getStringExtra(EXTRA_CALL_URI);
        String interstitialUnitId = intent.getStringExtra(EXTRA_INTERSTITIAL_UNIT_ID);

        // Without a unit id no ad is loaded, so showAd stays a no-op and the screen leaves when
        // the countdown ends.
        if (interstitialUnitId != null) {

            InterstitialLoader.load(this, interstitialUnitId, new InterstitialAdLoadCallback() {
                private void reloadAd(String unitId) {
                    Log.d("devlog", "try loading ads again");
                    // Passes this same callback, so each failed reload schedules the next one one
                    // second later.
                    InterstitialLoader.load(NewSplashScreenActivity.this, unitId, this);
                }
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    // After the countdown ends, or once this activity is destroyed, failed loads
                    // are not retried.
                    if (timedOut || isDestroyed()) return;

                    Log.d("devlog", "onAdFailedToLoad");
                    interstitialAd = null;
                    // retry loading after one second
                    new Handler().postDelayed(() -> reloadAd(interstitialUnitId) ,  1000);
                }

                @Override
                public void onAdLoaded(InterstitialAd loadedInterstitialAd) {
                    super.onAdLoaded(loadedInterstitialAd);
                    // The ad is not shown here; the next countdown tick with 4000 ms or less left
                    // picks it up through showAd.
                    interstitialAd = loadedInterstitialAd;
                }

            });
        }

        // Create the layout
        setContentView(SplashLayouts.splashScreen);

        View backgroundView = findViewById(SplashViewIds.splashBackground);
        if (backgroundView != null && backgroundResId != -1) {
            backgroundView.setBackgroundResource(backgroundResId);
        }
        startCountdown();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the countdown so onFinish cannot open the next screen while the activity is in the
        // background; paused lets onResume tell a return from a pause apart from the first resume.
        countDownTimer.cancel();
        paused = true;
    }

    @Override
    protected void onResume() {
        // CountDownTimer.start runs the full seven seconds again, not just the time that was left.
        super.onResume();
        // The countdown a pause cancelled starts again, unless an ad is already showing.
        if (paused && !adShowing) countDownTimer.start();
    }


}
