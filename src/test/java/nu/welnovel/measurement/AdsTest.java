package nu.welnovel.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import java.lang.reflect.Field;
import java.util.List;

import io.fabric.sdk.android.Fabric;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.ads.AdHelper;

/**
 * SecondActivity's banner, the old-API interstitial and crash reporting of its failures.
 */
public class AdsTest extends ScreenTest {
    private static final String UNIT = "ca-app-pub-0000000000000000/0000000000";

    @Test
    public void secondActivityShowsTheBannerOnceLoaded() {
        SecondActivity a = launch(SecondActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SecondActivity.class).putExtra("fragment", "group"));
        FrameLayout ads = a.findViewById(R.id.flAds);
        assertEquals(View.VISIBLE, ads.getVisibility());
        assertEquals(1, ads.getChildCount());
        assertTrue(ads.getChildAt(0) instanceof AdView);
        // any type but BANNER throws, after clearing the container
        try {
            AdHelper.loadBanner(null, ads, UNIT, a.getWindowManager());
            fail();
        } catch (Exception expected) {
            assertEquals(0, ads.getChildCount());
        }
    }

    @Test
    public void failedInterstitialIsReportedAfterStartingFabric() throws Exception {
        // Fabric is started once per process; each run of this test starts from a stopped one
        Field instance = Fabric.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AdHelper.createAdView(app, UNIT).isLoading());
        // without a unit id loadAd throws: createAdView reports it and gives null
        assertNull(AdHelper.createAdView(app, null));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Crashlytics");
        assertEquals(1, logs.size());
        assertTrue(logs.get(0).throwable instanceof IllegalStateException);
    }
}
