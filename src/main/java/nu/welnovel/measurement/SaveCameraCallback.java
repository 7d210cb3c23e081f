package nu.welnovel.measurement;

import android.app.ProgressDialog;

import com.google.android.gms.maps.GoogleMap;

class SaveCameraCallback implements GoogleMap.CancelableCallback {
    final MainActivity activity;
    final ProgressDialog dialog;

    SaveCameraCallback(MainActivity activity, ProgressDialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onFinish() {
        // The snapshot is taken only after the camera move finishes, so it shows the final
        // framing. A cancelled move takes no snapshot.
        activity.map.snapshot(new SaveSnapshotCallback(this));

        activity.dragSelection();
        activity.savePreferences(true, true);
    }

    @Override
    public void onCancel() {
        // No save form follows a cancelled move, so the progress dialog is closed here.
        dialog.dismiss();
    }
}
