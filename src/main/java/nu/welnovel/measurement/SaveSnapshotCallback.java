/*
 * Receives the map snapshot, stores a 200 by 200 copy as tmp.png in the cache directory, then
 * opens the save form over the content area with the activity's mode, points, distance and area.
 * The form gets a SaveFragmentListener, so the save result moves on to the ad and toast step.
 */
package nu.welnovel.measurement;

import android.graphics.Bitmap;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.GoogleMap;

import nu.welnovel.measurement.fragment.SaveFragment;

import java.io.File;
import java.io.FileOutputStream;

class SaveSnapshotCallback implements GoogleMap.SnapshotReadyCallback {
     final SaveCameraCallback saveListener;

    Bitmap scaledBitmap;

    SaveSnapshotCallback(SaveCameraCallback listener){
        this.saveListener = listener;
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        // A null bitmap means the snapshot failed: the user sees an error, the progress dialog is
        // closed and no save form opens.
        if (bitmap == null) {
            Toast.makeText(saveListener.activity, R.string.error_occur, Toast.LENGTH_SHORT).show();
            saveListener.dialog.dismiss();
            return;
        }
        // The snapshot is scaled to exactly 200 by 200 pixels, so a map image that is not square
        // is stretched; the scaled copy is kept in the field.
        scaledBitmap = Bitmap.createScaledBitmap(bitmap, 200, 200, true);

        try {

            File file = new File(saveListener.activity.getCacheDir(), "tmp.png");

            if (file.exists()) {
                file.delete();
            }

            try (FileOutputStream ostream = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
            }
        } catch (Exception exception){
            exception.printStackTrace();
        }

        saveListener.activity.saveFragment = SaveFragment.newInstance(saveListener.activity.mode, saveListener.activity.points, saveListener.activity.distanceValue, saveListener.activity.areaValue);
        saveListener.activity.saveFragment.setListener(new SaveFragmentListener(this));
        if (saveListener.dialog.isShowing()) {
            saveListener.dialog.dismiss();
        }
        FragmentTransaction trans = saveListener.activity.getSupportFragmentManager().beginTransaction();
        trans.setCustomAnimations(R.anim.enter_from_top, R.anim.enter_from_top);
        trans.add(R.id.contentContainer, saveListener.activity.saveFragment);
        // The form goes on the back stack under "save", so Back removes it.
        trans.addToBackStack("save");
        trans.commit();
    }

}
