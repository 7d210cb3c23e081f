/*
 * Builds AdMob requests and ad objects: buildRequest makes the request used by every load here,
 * createAdView starts loading an interstitial, and loadBanner fills a container with an adaptive
 * banner that keeps retrying after failures. computeAdWidth turns the default display's pixel
 * width into dp for the banner size.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper {
    /**
     * Each call builds a fresh request, and the fixed device IDs are registered with
     * addTestDevice, so the ad library serves test ads to those devices.
     */
    public static AdRequest buildRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder.addTestDevice("D0829D501CFFA215DA992EE29EA9AF38");
        builder.addTestDevice("54DD383BF626D48E14D6828A5AE38F5B");
        builder.addTestDevice("154929F12351B18557E3F901FA9CA521");
        builder.addTestDevice("8F35FAAC27C4E89B6A88D3CFCCA262FE");
        builder.addTestDevice("D70948C8D91F7D6D58D26776423BE676");
        builder.addTestDevice("17E2D063546A141D65EEF634D17E7980");
        builder.addTestDevice("D6C6739C2782E89C51BE727E470C6935");
        builder.addTestDevice("3F30CB42FDBBF89E8D7C38C3814B7A71");
        builder.addTestDevice("580863D763A5F118B1D346A0A3875B8B");
        builder.addTestDevice("D2890D6A35A2F0D9F295EFA541C1DBE3");
        builder.addTestDevice("72322BCFFBC3067DB63FE616DD4F52F6");
        builder.addTestDevice("43C599415AB281137A311F00953CB32B");

        return builder.build();
    }

    /**
     * Creates the interstitial and starts loading it at once, so the caller must check isLoaded
     * before showing it. Any Exception or Error thrown while creating or loading goes to
     * CrashReporter and null is returned, so callers must handle null.
     */
    public static InterstitialAd createAdView(Context context, String adUnitId) {
        try {
            InterstitialAd result = new InterstitialAd(context);
            result.setAdUnitId(adUnitId);
            result.loadAd(buildRequest());
            return result;
        } catch (Exception e) {
            CrashReporter.reportError(context,e);
        } catch (Error e) {
            CrashReporter.reportError(context, e);
        }
        return null;
    }

    /**
     * Clears the container first so that repeated calls leave only one banner. Only AdType.BANNER
     * is handled; any other value, including null, throws after the container has already been
     * emptied.
     */
    public static void loadBanner(AdType type, final FrameLayout container, String adUnitId, WindowManager wm) throws Exception{
        container.removeAllViews();
        final Context context = container.getContext();
        if(type == AdType.BANNER) {
            final AdView adView = new AdView(context);
            // The width passed is the screen width in dp. If the returned size equals AdSize.INVALID,
            // AdSize.BANNER is set instead.
            AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, computeAdWidth(wm));
            if(adSize == AdSize.INVALID) {
                adView.setAdSize(AdSize.BANNER);
            } else {
                adView.setAdSize(adSize);
            }
            adView.setAdUnitId(adUnitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The container is only made visible here, after a load succeeds; this method
                    // never hides it.
                    container.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Retry loading the banner after five seconds
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            adView.loadAd(buildRequest());
                        }
                    }, 5000L);

                }
            });

            container.addView(adView);
            adView.loadAd(buildRequest());
        } else {
            throw new Exception("Not implement ad type");
        }
    }

    // Screen width in density-independent pixels
    private static int computeAdWidth(WindowManager wm){
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The int cast truncates: for example, 1080 px at density 2.75 gives 392.7, so 392 dp.
        return (int) (metrics.widthPixels / metrics.density);
    }
}
