/*
 * Turns the map snapshot into the screenshot: the result panel is painted onto the snapshot, and
 * so are the perimeter and point-to-point overlays when they are enabled; ScreenshotSaveTask then
 * writes the result. A null snapshot ends the flow with an error toast and closes the progress
 * dialog if it is showing.
 */
package nu.welnovel.measurement;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;

class ScreenshotCallback implements GoogleMap.SnapshotReadyCallback {
    final ShutterAnimationListener shutterListener;

    ScreenshotCallback(ShutterAnimationListener shutterListener){
        this.shutterListener = shutterListener;
    }

    @Override
    public void onSnapshotReady(Bitmap bitmap) {
        if (bitmap != null) {
            // The Canvas draws straight into the snapshot bitmap, so the overlays become part of
            // the same object that is written and later used for the notification.
            Canvas canvas = new Canvas(bitmap);

            // Draw the visible overlays on top of the map snapshot
            if (shutterListener.activity.resultLayout != null) {
                // Destroying the drawing cache before building it makes getDrawingCache return the
                // view's current content instead of an older cached image.
                shutterListener.activity.resultLayout.destroyDrawingCache();
                shutterListener.activity.resultLayout.buildDrawingCache();
                Bitmap bitmapInfo = shutterListener.activity.resultLayout.getDrawingCache();
                if (bitmapInfo != null) {
                    // Each overlay is drawn at its view's left and top, which are relative to the
                    // view's parent.
                    canvas.drawBitmap(bitmapInfo, shutterListener.activity.resultLayout.getLeft(), shutterListener.activity.resultLayout.getTop(), null);
                }
            }
            if (shutterListener.activity.showPerimeter && shutterListener.activity.perimeterLayout != null) {
                shutterListener.activity.perimeterLayout.destroyDrawingCache();
                shutterListener.activity.perimeterLayout.buildDrawingCache();
                Bitmap bitmapPerimeter = shutterListener.activity.perimeterLayout.getDrawingCache();
                if (bitmapPerimeter != null) {
                    canvas.drawBitmap(bitmapPerimeter, shutterListener.activity.perimeterLayout.getLeft(), shutterListener.activity.perimeterLayout.getTop(), null);
                }
            }
            if (shutterListener.activity.showPointToPoint && shutterListener.activity.textOverlay != null) {
                shutterListener.activity.textOverlay.destroyDrawingCache();
                shutterListener.activity.textOverlay.buildDrawingCache();
                Bitmap bitmapOverlay = shutterListener.activity.textOverlay.getDrawingCache();
                if (bitmapOverlay != null) {
                    canvas.drawBitmap(bitmapOverlay, shutterListener.activity.textOverlay.getLeft(), shutterListener.activity.textOverlay.getTop(), null);
                }
            }

            // The same bitmap is kept in the task for the notification and also passed to execute
            // for writing.
            new ScreenshotSaveTask(this, bitmap).execute(bitmap);


        } else {
            Toast.makeText(shutterListener.activity, R.string.error_occur, Toast.LENGTH_SHORT).show();
            if (shutterListener.dialog.isShowing()) {
                shutterListener.dialog.dismiss();
            }
        }
    }
}
