/*
 * Writes the finished screenshot off the main thread. Back on the main thread it either schedules
 * ScreenshotAdDelay 700 ms later or reports an error and closes the progress dialog.
 */
package nu.welnovel.measurement;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

class ScreenshotSaveTask extends AsyncTask<Bitmap, Void, Boolean> {
    final ScreenshotCallback screenshotCallback;
    final Bitmap bitmap;

    ScreenshotSaveTask(ScreenshotCallback screenshotCallback, Bitmap bitmap){
        this.screenshotCallback = screenshotCallback;
        this.bitmap = bitmap;
    }

    @Override
    protected Boolean doInBackground(Bitmap... bitmaps) {
        boolean result = MainActivity.writeScreenshot(screenshotCallback.shutterListener.activity, bitmaps[0]);
        // screenshotReady is set whether or not the write succeeded; ShutterAnimationListener
        // reads it to decide whether the progress dialog must appear when the shutter animation
        // ends.
        screenshotCallback.shutterListener.activity.screenshotReady = true;
        return result;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        try {
            if (success) {

                new Handler().postDelayed(new ScreenshotAdDelay(this), 700L);

            } else {
                Toast.makeText(screenshotCallback.shutterListener.activity, R.string.error_occur, Toast.LENGTH_SHORT).show();
                if (screenshotCallback.shutterListener.dialog.isShowing()) {
                    screenshotCallback.shutterListener.dialog.dismiss();
                }
            }
        } catch (Exception exception) {
            Toast.makeText(screenshotCallback.shutterListener.activity, R.string.error_occur, Toast.LENGTH_SHORT).show();
            if (screenshotCallback.shutterListener.dialog.isShowing()) {
                screenshotCallback.shutterListener.dialog.dismiss();
            }
        }
    }
}
