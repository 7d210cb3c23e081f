/*
 * Runs shortly after the loading dialog appears and either shows the interstitial or opens the
 * chosen saved measurement straight away. It reaches the activity, row and dialog through
 * LoadShowListener and LoadClickListener. When the ad is shown, opening the measurement is left to
 * LoadAdListener, which acts once the ad closes.
 */
package nu.welnovel.measurement;

import android.widget.Toast;

class LoadAdDelay implements Runnable {

    final LoadShowListener showListener;

    LoadAdDelay(LoadShowListener showListener){
        this.showListener = showListener;
    }

    @Override
    public void run() {
        // The interstitial is shown at most once every 40 seconds
        if (showListener.clickListener.activity.interstitialAd != null && showListener.clickListener.activity.interstitialAd.isLoaded()) {
            long diff = System.currentTimeMillis() - showListener.clickListener.activity.startTime;
            // startTime holds when the last interstitial was shown; for example, shown at 10,000
            // ms and run at 45,000 ms gives 35,000, so the measurement opens without an ad.
            if(diff >= 40000){
                showListener.clickListener.activity.interstitialAd.setAdListener(new LoadAdListener(this));
                showListener.clickListener.activity.interstitialAd.show();

                // Resetting startTime right after showing the ad starts the next 40-second wait.
                showListener.clickListener.activity.startTime = System.currentTimeMillis();
            } else {
                MainActivity.openSavedMeasurement(showListener.clickListener.activity, showListener.clickListener.rowId);
                if (showListener.dialog.isShowing()) {
                    showListener.dialog.dismiss();
                }
                Toast.makeText(showListener.clickListener.activity, showListener.clickListener.activity.getString(R.string.load_success), Toast.LENGTH_SHORT).show();
            }
        } else {
            MainActivity.openSavedMeasurement(showListener.clickListener.activity, showListener.clickListener.rowId);
            if (showListener.dialog.isShowing()) {
                showListener.dialog.dismiss();
            }
            Toast.makeText(showListener.clickListener.activity, showListener.clickListener.activity.getString(R.string.load_success), Toast.LENGTH_SHORT).show();
        }
    }
}
