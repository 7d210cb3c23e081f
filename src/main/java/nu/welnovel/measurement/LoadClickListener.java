/*
 * Dialog click handler for loading the saved measurement with a given row id. It starts the chain
 * of LoadShowListener, LoadAdDelay and LoadAdListener that ends with the row opened.
 */
package nu.welnovel.measurement;

import android.app.ProgressDialog;
import android.content.DialogInterface;

class LoadClickListener implements DialogInterface.OnClickListener {

    final MainActivity activity;
    final int rowId;

    LoadClickListener(MainActivity activity, int rowId){
        this.activity = activity;
        this.rowId = rowId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (activity.map != null) {
            // The dialog is indeterminate and cannot be cancelled, so it stays until a later step
            // in the chain dismisses it.
            final ProgressDialog progress = new ProgressDialog(activity);
            progress.setIndeterminate(true);
            progress.setMessage(activity.getString(R.string.loading_database));
            progress.setCancelable(false);
            progress.setOnShowListener(new LoadShowListener(this, progress));
            progress.show();
        } else {
            // The map is not ready yet; remember the row to load later
            activity.pendingRowId = rowId;
        }
    }
}
