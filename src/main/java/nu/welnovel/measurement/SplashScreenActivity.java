package nu.welnovel.measurement;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.ads.InterstitialAd;

import app.ads.AdHelper;

/**
 * Splash screen that always ends in MainActivity: after a fixed delay on the first launch,
 * otherwise once the ad listener or the polling loop below settles.
 */
public class SplashScreenActivity extends Activity {

    private InterstitialAd interstitialAd = null;
    /**
     * Set in onCreate before any runnable is posted, so every elapsed time below is measured from
     * that moment.
     */
    private long startTime = Long.MAX_VALUE;
    private boolean adLoaded = false;
    private boolean adFailed = false;

    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        startTime = SystemClock.uptimeMillis();
        // "count" is written only while it is below 1, so only the very first launch takes the
        // no-ad path.
        int count = settings.getInt("count", 0);

        if (count < 1) {
            settings.edit().putInt("count", count + 1).apply();

            // La prima rulare nu afișăm reclama
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                    finish();
                }
            }, 1500);
            // Returning here keeps the ad path from starting on the first launch, which always
            // waits 1500 ms.
            return;
        }

        // Încărcăm reclama
        interstitialAd = AdHelper.createAdView(this, "ca-app-pub-0000000000000000/0000000000");
        // post() runs after onCreate returns, so the listener registered below is already attached
        // when the first check runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adLoaded) {
                    // 1) Reclama s-a încărcat: o afișăm după cel puțin 1 secundă de splash.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        long elapsed = SystemClock.uptimeMillis() - startTime;
                        // Keeps the splash visible for at least 1000 ms: a load seen at 400 ms
                        // waits the remaining 600 ms.
                        if (elapsed < 1000) {
                            // Așteptăm restul
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    interstitialAd.show();
                                }
                            }, 1000 - elapsed);
                        } else {
                            interstitialAd.show();
                        }
                    }
                } else if (adFailed) {
                    // 2) Dacă reclama eșuează, navigăm imediat
                    startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                    finish();
                } else {
                    // 3) Nu a dat eșec, dar nici load event => verificăm dacă am depășit 6s
                    long elapsed = SystemClock.uptimeMillis() - startTime;
                    // Rechecks every 300 ms until 6000 ms have passed, about 20 checks, then
                    // leaves without the ad.
                    if (elapsed < 6000) {
                        // Mai așteptăm. Repost pentru a verifica din nou după 300ms
                        handler.postDelayed(this, 300);
                    } else {
                        // Au trecut 6s, navigăm
                        startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                        finish();
                    }
                }
            }
        });

        // This branch only calls show(). Moving on to MainActivity after a loaded ad happens only in
        // the listener's onAdClosed().
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdClosed() {
                // Când se închide ad-ul, mergem în MainActivity
                startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                finish();
            }

            @Override
            public void onAdLoaded() {
                // Reclama s-a încărcat
                adLoaded = true;
            }

            @Override
            public void onAdFailedToLoad(int i) {
                // Nu s-a încărcat cu succes
                adFailed = true;
            }
        });
    }

}
