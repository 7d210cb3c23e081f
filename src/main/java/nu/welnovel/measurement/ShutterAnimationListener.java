/*
 * Drives the screenshot shutter effect. When the animation starts it clears screenshotReady,
 * requests a map snapshot that ScreenshotCallback handles, shows the flash view and plays the
 * shutter sound. When it ends it hides the view and shows the progress dialog only if the
 * screenshot has not yet been written.
 */
package nu.welnovel.measurement;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.Animation;

class ShutterAnimationListener implements Animation.AnimationListener {
    final MainActivity activity;
    final ProgressDialog dialog;
    final View view;

    ShutterAnimationListener(MainActivity activity, ProgressDialog dialog, View view){
        this.activity = activity;
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        activity.screenshotReady = false;
        if (activity.map != null) {
            activity.map.snapshot(new ScreenshotCallback(this));
        }

        view.setAlpha(1.0f);
        // The MediaPlayer is created once and kept on the activity. MediaPlayer.create can return
        // null, in which case playback is skipped; a sound that is still playing is rewound to the
        // start.
        if (activity.mediaPlayer == null) {
            activity.mediaPlayer = MediaPlayer.create(activity, R.raw.shutter);
        }
        if (activity.mediaPlayer != null) {
            if (activity.mediaPlayer.isPlaying()) {
                activity.mediaPlayer.seekTo(0);
            }
            activity.mediaPlayer.start();
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setAlpha(0.0f);

        if (!activity.screenshotReady) {
            dialog.show();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
