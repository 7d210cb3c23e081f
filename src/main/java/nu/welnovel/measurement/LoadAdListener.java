/*
 * Finishes loading a saved measurement once the interstitial shown by LoadAdDelay is closed: it
 * dismisses the progress dialog, opens the row and shows a success toast.
 */
package nu.welnovel.measurement;

import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

class LoadAdListener extends AdListener {
    final LoadAdDelay adDelay;

    LoadAdListener(LoadAdDelay adDelay){
        this.adDelay = adDelay;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        if (adDelay.showListener.dialog.isShowing()) {
            adDelay.showListener.dialog.dismiss();
        }
        MainActivity.openSavedMeasurement(adDelay.showListener.clickListener.activity, adDelay.showListener.clickListener.rowId);
        Toast.makeText(adDelay.showListener.clickListener.activity, adDelay.showListener.clickListener.activity.getString(R.string.load_success), Toast.LENGTH_SHORT).show();
    }
}
