/*
 * Handles the save form's callbacks. After a save it shows the interstitial if one is loaded and
 * at least 40 seconds have passed since startTime, leaving the success toast to SaveAdListener;
 * otherwise it shows the toast at once. onClosed does nothing.
 */
package nu.welnovel.measurement;

import android.widget.Toast;

import nu.welnovel.measurement.fragment.SaveFragment;

class SaveFragmentListener implements SaveFragment.SaveListener {

    final SaveSnapshotCallback snapshotCallback;

    SaveFragmentListener(SaveSnapshotCallback snapshotCallback) {
        this.snapshotCallback = snapshotCallback;
    }

    @Override
    public void onSaved() {
        // The interstitial is shown at most once every 40 seconds
        if (snapshotCallback.saveListener.activity.interstitialAd != null && snapshotCallback.saveListener.activity.interstitialAd.isLoaded()) {
            long diff = System.currentTimeMillis() - snapshotCallback.saveListener.activity.startTime;
            // For example, startTime 5,000 ms and now 50,000 ms gives 45,000, so the ad is shown
            // and startTime is reset to now.
            if(diff >= 40000){
                snapshotCallback.saveListener.activity.interstitialAd.setAdListener(new SaveAdListener(this));
                snapshotCallback.saveListener.activity.interstitialAd.show();

                snapshotCallback.saveListener.activity.startTime = System.currentTimeMillis();
            } else {
                Toast.makeText(snapshotCallback.saveListener.activity, snapshotCallback.saveListener.activity.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(snapshotCallback.saveListener.activity, snapshotCallback.saveListener.activity.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClosed() {

    }
}
