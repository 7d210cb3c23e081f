/*
 * Shows the save success toast once the interstitial is closed; this listener is attached from
 * SaveFragmentListener.onSaved. It reaches the activity through SaveFragmentListener,
 * SaveSnapshotCallback and SaveCameraCallback.
 */
package nu.welnovel.measurement;

import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

class SaveAdListener extends AdListener {
    final SaveFragmentListener fragmentListener;

    SaveAdListener(SaveFragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        Toast.makeText(fragmentListener.snapshotCallback.saveListener.activity, fragmentListener.snapshotCallback.saveListener.activity.getString(R.string.save_success), Toast.LENGTH_SHORT).show();
    }
}
