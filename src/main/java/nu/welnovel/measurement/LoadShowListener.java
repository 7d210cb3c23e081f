/*
 * Once the loading progress dialog is on screen, schedules LoadAdDelay 700 ms later on a Handler
 * bound to the current thread's looper. The stored ProgressDialog, not the callback argument, is
 * the one that is later dismissed.
 */
package nu.welnovel.measurement;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

class LoadShowListener implements DialogInterface.OnShowListener {
    final LoadClickListener clickListener;
    final ProgressDialog dialog;

    LoadShowListener(LoadClickListener clickListener, ProgressDialog dialog){
        this.clickListener = clickListener;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        new Handler().postDelayed(new LoadAdDelay(this), 700L);
    }
}
