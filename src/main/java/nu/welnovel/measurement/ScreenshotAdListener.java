/*
 * Completes the screenshot flow once the interstitial shown by ScreenshotAdDelay closes. It does
 * the same three steps that ScreenshotAdDelay does when no ad is shown: a toast, a notification
 * with the saved bitmap and dismissal of the progress dialog.
 */
package nu.welnovel.measurement;

import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

class ScreenshotAdListener extends AdListener {
    final ScreenshotAdDelay adDelay;

    ScreenshotAdListener(ScreenshotAdDelay adDelay){
        this.adDelay = adDelay;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        Toast.makeText(adDelay.saveTask.screenshotCallback.shutterListener.activity, R.string.screenshot_saved, Toast.LENGTH_SHORT).show();
        MainActivity.postScreenshotNotification(adDelay.saveTask.screenshotCallback.shutterListener.activity, adDelay.saveTask.screenshotCallback.shutterListener.activity, adDelay.saveTask.bitmap);
        if (adDelay.saveTask.screenshotCallback.shutterListener.dialog.isShowing()) {
            adDelay.saveTask.screenshotCallback.shutterListener.dialog.dismiss();
        }
    }
}
