/*
 * Shows a layout supplied by the caller while an interstitial ad loads, then opens the next
 * screen. onCreate reads the extras and starts loading the ad with a callback that retries every
 * second on failure. It then inflates the layout, remembers the first ProgressBar inside it and
 * starts a seven-second countdown. From about two seconds in, one tick reveals that progress bar,
 * and each half-second tick calls showAd, which does nothing until an ad has loaded. Showing the
 * ad cancels the countdown so the ad callbacks open the next screen; if no ad has been shown by
 * the end, onFinish opens it. The flags are shared by the timer, the load callback and the
 * lifecycle methods.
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
import android.view.ViewGroup;
import android.widget.ProgressBar;

import helper.InterstitialLoader;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

import java.util.Calendar;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

@SuppressLint("CustomSplashScreen")
public class NewSplashScreenLayoutAdmobActivity extends android.app.Activity {
    public static String EXTRA_INTERSTITIAL_UNIT_ID = "interstitial_unit_id";
    public static String EXTRA_CALL_URI = "call_uri";
   /**
    * Resource id of the layout to inflate; when the extra is missing, no content view is set.
    */
   public static String EXTRA_LAYOUT_RES_ID = "layout_res_id";

    String callUri = null;

    private InterstitialAd interstitialAd = null;
    CountDownTimer countDownTimer = null;
    private boolean adShowing = false;
    private boolean timedOut = false;
    private boolean paused = false;
    /**
     * Never reset, so the progress bar is made visible at most once, even when the countdown
     * restarts after a pause.
     */
    private boolean progressShown = false;
    /**
     * First ProgressBar found in the inflated layout, or null if there is none or no layout was
     * given; the countdown makes it visible.
     */
    View loadingView = null;
    /**
     * No-op until an ad has loaded; once shown, its dismissal or failure to show opens the next
     * screen and the timer is cancelled.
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

        // Cancelling means onFinish never runs, so the next screen opens only from the ad
        // callbacks above.
        countDownTimer.cancel();
        // save last showing in default preference
        Calendar calendar = Calendar.getInstance();
        // The show time is stored as epoch milliseconds under last_millis in the app's default
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putLong("last_millis", calendar.getTimeInMillis())
                .apply();

    }

    private void startCountdown() {
        // Seven seconds in half-second ticks, with the first tick right after start at about 7000
        // ms left.
        countDownTimer = new CountDownTimer(7000, 500) {
            @Override
            public void onTick(long l) {
                Log.d("devlog", "a = " + l);
                // Ticks with more than 5000 ms left are skipped, so the first active tick comes
                // about two seconds in.
                if (l > 5000) {
                    return;
                }
                // Only a tick with more than 4000 and at most 5000 ms left can reveal the progress
                // bar, normally the one at about 5000 ms; showAd is called on that tick and every
                // later one.
                if (!progressShown && l > 4000) {
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    progressShown = true;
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

    /**
     * Searches depth-first in child order: it returns the view itself if it is a ProgressBar, else
     * the first match among its descendants, or null when there is none or parent is null.
     */
    private ProgressBar findProgressBar(View parent) {
        if (parent instanceof ProgressBar) {
            return (ProgressBar) parent;
        }

        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int numChildren = group.getChildCount();

            for (int i = 0; i < numChildren; i++) {
                View child = group.getChildAt(i);
                ProgressBar result = findProgressBar(child);

                if (result != null) {
                    return result;
                }
            }
        }

        return null;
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
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // -1 marks a missing layout extra.
        int layoutId = intent.getIntExtra(EXTRA_LAYOUT_RES_ID, -1);

        this.callUri = intent.getStringExtra(EXTRA_CALL_URI);
        String interstitialUnitId = intent.getStringExtra(EXTRA_INTERSTITIAL_UNIT_ID);

        if (interstitialUnitId != null) {

            InterstitialLoader.load(this, interstitialUnitId, new InterstitialAdLoadCallback() {
                private void reloadAd(String unitId) {
                    Log.d("devlog", "try loading ads again");
                    // Passes this same callback, so each failed reload schedules the next one.
                    InterstitialLoader.load(NewSplashScreenLayoutAdmobActivity.this, unitId, this);
                }
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    // Once the countdown has ended, or this activity is destroyed, failed loads are
                    // not retried.
                    if (timedOut || isDestroyed()) return;

                    Log.d("devlog", "onAdFailedToLoad");
                    interstitialAd = null;
                    // retry loading after one second
                    new Handler().postDelayed(() -> reloadAd(interstitialUnitId) ,  1000);
                }

                @Override
                public void onAdLoaded(InterstitialAd loadedInterstitialAd) {
                    super.onAdLoaded(loadedInterstitialAd);
                    // The ad is not shown here; the next tick with 5000 ms or less left shows it
                    // through showAd.
                    interstitialAd = loadedInterstitialAd;
                }

            });
        }

        // Create the layout
        if (layoutId != -1) {
            // The view is inflated first so findProgressBar can search it before it becomes the
            // content view; when layoutId is -1, loadingView stays null.
            View view = getLayoutInflater().inflate(layoutId, null);
            loadingView = findProgressBar(view);
            setContentView(view);
        }

        startCountdown();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops the countdown while in the background; paused tells onResume to restart it.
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
