/*
 * Entry activity that starts NewSplashScreenActivity with extras for the ad unit id, the app name,
 * an intent URI for MainActivity and a background drawable, then finishes. If that activity cannot
 * be found, it opens MainActivity directly with no transition animation.
 */
package nu.welnovel.measurement;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import nu.ixvolin.mylibrary.activity.NewSplashScreenActivity;

import keys.SplashIntentKeys;

public class MySplashScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            Intent intent = new Intent(this, NewSplashScreenActivity.class);
            intent.putExtra(SplashIntentKeys.INTERSTITIAL_UNIT_ID, "ca-app-pub-0000000000000000/0000000000");
            intent.putExtra(SplashIntentKeys.APP_NAME, getString(R.string.app_name));
            // MainActivity's intent is encoded with toUri(0) so it can travel as a string and be
            // rebuilt with Intent.parseUri(uri, 0).
            intent.putExtra(SplashIntentKeys.CALL_URI, new Intent(this, MainActivity.class).toUri(0));
            intent.putExtra(SplashIntentKeys.BACKGROUND_RES, R.drawable.launch_screen2);
            this.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            // Splash screen not available: go straight to the main screen
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            this.startActivity(intent);
        }
        // Finishing in both branches keeps this entry activity off the back stack.
        this.finish();
    }

}
