/*
 * Runs after a screenshot has been written and either shows the interstitial or finishes the
 * screenshot flow at once: a saved toast, a notification built from the screenshot bitmap and
 * dismissal of the progress dialog. It reaches the activity and dialog through ScreenshotSaveTask,
 * ScreenshotCallback and ShutterAnimationListener. When the ad is shown, ScreenshotAdListener does
 * the finishing steps after the ad closes.
 */
package nu.welnovel.measurement;

import android.widget.Toast;

class ScreenshotAdDelay implements Runnable {
    final ScreenshotSaveTask saveTask;

    ScreenshotAdDelay(ScreenshotSaveTask saveTask){
        this.saveTask = saveTask;
    }

    @Override
    public void run() {
        // The interstitial is shown at most once every 40 seconds
        if (saveTask.screenshotCallback.shutterListener.activity.interstitialAd != null && saveTask.screenshotCallback.shutterListener.activity.interstitialAd.isLoaded()) {
            long diff = System.currentTimeMillis() - saveTask.screenshotCallback.shutterListener.activity.startTime;
            // For example, the last ad at 20,000 ms and now 70,000 ms gives 50,000, which is at
            // least 40,000, so the ad is shown and startTime moves to now.
            if(diff >= 40000){
                saveTask.screenshotCallback.shutterListener.activity.interstitialAd.setAdListener(new ScreenshotAdListener(this));
                saveTask.screenshotCallback.shutterListener.activity.interstitialAd.show();

                saveTask.screenshotCallback.shutterListener.activity.startTime = System.currentTimeMillis();
            } else {
                Toast.makeText(saveTask.screenshotCallback.shutterListener.activity, R.string.screenshot_saved, Toast.LENGTH_SHORT).show();
                MainActivity.postScreenshotNotification(saveTask.screenshotCallback.shutterListener.activity, saveTask.screenshotCallback.shutterListener.activity, saveTask.bitmap);
                if (saveTask.screenshotCallback.shutterListener.dialog.isShowing()) {
                    saveTask.screenshotCallback.shutterListener.dialog.dismiss();
                }
            }
        } else {
            Toast.makeText(saveTask.screenshotCallback.shutterListener.activity, R.string.screenshot_saved, Toast.LENGTH_SHORT).show();
            MainActivity.postScreenshotNotification(saveTask.screenshotCallback.shutterListener.activity, saveTask.screenshotCallback.shutterListener.activity, saveTask.bitmap);
            if (saveTask.screenshotCallback.shutterListener.dialog.isShowing()) {
                saveTask.screenshotCallback.shutterListener.dialog.dismiss();
            }
        }
    }


}
