/*
 * Shows the splash layout with an optional background, then leaves for the next screen. onCreate
 * starts a six-second countdown that ticks every 500 ms. Each tick calls tryShowAd, which opens
 * the next screen straight away, so the first tick moves on and finishes the activity, and onPause
 * then cancels the timer. onFinish opens the next screen only while adShown is false.
 */
package nu.ixvolin.mylibrary.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import helper.SplashLayouts;
import helper.SplashViewIds;

@SuppressLint("CustomSplashScreen")
public class SplashScreenOpenAdActivity extends android.app.Activity {
    public static String EXTRA_CALL_URI = "call_uri";
    public static String EXTRA_BACKGROUND_RES = "background_res";

    String callUri = null;

    CountDownTimer countDownTimer = null;
    private boolean adShown = false;

    private void tryShowAd() {
        openNextScreen();
    }

    private void startCountdown(long seconds) {
        // Seconds are turned into milliseconds, so the 6 passed from onCreate gives 6000 ms.
        countDownTimer = new CountDownTimer(seconds * 1000, 500) {
            @Override
            public void onTick(long l) {
                tryShowAd();
            }

            @Override
            public void onFinish() {
                // If there is no interstitial Ad show yet => then we continue to next screen
                if (!adShown)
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
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // -1 marks a missing background extra, in which case the layout's own background is kept.
        int backgroundResId = intent.getIntExtra(EXTRA_BACKGROUND_RES, -1);

        this.callUri = intent.getStringExtra(EXTRA_CALL_URI);

        // Create the layout
        setContentView(SplashLayouts.splashScreen);

        View backgroundView = findViewById(SplashViewIds.splashBackground);
        if (backgroundView != null && backgroundResId != -1) {
            backgroundView.setBackgroundResource(backgroundResId);
        }
        startCountdown(6);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops further ticks once the activity leaves the foreground, including after
        // openNextScreen has finished it.
        countDownTimer.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


}
