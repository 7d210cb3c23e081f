/*
 * Base activity that asks for an in-app review and offers flexible updates through Play Core.
 * onCreate counts the launch with LaunchCounter; when the count passes getLaunchCountToShowReview,
 * it requests a ReviewInfo, which storeReviewInfo keeps. onBackPressed then launches the review
 * flow if that info is ready, resets the count when the flow completes and only then goes back.
 * onCreate also calls checkForUpdate, which starts a flexible update flow with request code 1103.
 * On RESULT_OK, onActivityResult shows an UpdateProgressDialog and registers a listener, so that
 * updateInstallState can show the download progress and complete the install.
 */
package nu.ixvolin.mylibrary.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import dialogs.UpdateProgressDialog;
import helper.LaunchCounter;

public abstract class NuKobAppCompatActivity extends AppCompatActivity {
    /**
     * Static, so a subclass that sets it to false turns update checks off for all activities of
     * this class in the process.
     */
    protected static boolean updateCheckEnabled = true;
    private ReviewInfo reviewInfo = null;
    private ReviewManager reviewManager = null;
    /**
     * Created in checkForUpdate and used again by onActivityResult and completeUpdate; it stays
     * null while update checks are off.
     */
    AppUpdateManager updateManager = null;

    private void startUpdate(AppUpdateInfo appUpdateInfo) {
        // request code 1103 is handled in onActivityResult
        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            try {
                updateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, 1103);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * DOWNLOADING updates the progress, DOWNLOADED completes the update, FAILED or CANCELED dismiss
     * the dialog. Each acts only while the dialog is showing; other states are ignored.
     */
    private void updateInstallState(UpdateProgressDialog dialog, InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADING) {
            long bytesDownloaded = state.bytesDownloaded();
            long totalBytes = state.totalBytesToDownload();
            if (dialog != null && dialog.isShowing()) {
                if (totalBytes > 0) {
                    // Percent downloaded, for example 512 of 2048 bytes gives 51200 / 2048 = 25;
                    // the totalBytes check avoids dividing by zero before the size is known.
                    dialog.updateProgress(bytesDownloaded * 100 / totalBytes);
                }
            }
        } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
            if (dialog != null && dialog.isShowing()) {
                completeUpdate();
            }
        } else if (state.installStatus() == InstallStatus.CANCELED || state.installStatus() == InstallStatus.FAILED) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Reads the manager into a local and does nothing if no update check has created it; any
     * exception from completing is printed and not rethrown.
     */
    private void completeUpdate() {
        AppUpdateManager manager = updateManager;
        if (manager != null) {
            try {
                manager.completeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Launch counts above this value enable the review; with the default of 10, that means a count
     * of 11 or more.
     */
    protected int getLaunchCountToShowReview() {
        /**
         * Override this to specify the count to show review.
         */
        return 10;
    }

    protected void checkForUpdate() {
        if (!updateCheckEnabled) {
            return;
        }

        // Each call creates a new manager that replaces the previous one.
        updateManager = AppUpdateManagerFactory.create(this);

        Task<AppUpdateInfo> appUpdateInfoTask = updateManager.getAppUpdateInfo();

        // startUpdate runs only if fetching the update info succeeds; a failed fetch has no
        // listener here.
        appUpdateInfoTask.addOnSuccessListener(s -> startUpdate(s));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 1103 matches the request code passed in startUpdate.
        if (requestCode == 1103) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    UpdateProgressDialog dialog = new UpdateProgressDialog(this);
                    dialog.show();
                    // The listener holds the dialog; states that arrive after the dialog has
                    // closed are ignored by updateInstallState.
                    InstallStateUpdatedListener listener = state -> this.updateInstallState(dialog, state);
                    this.updateManager.registerListener(listener);
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    private void storeReviewInfo(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            // We can get the ReviewInfo object
            Log.d("devlog", "task.isSuccessful");
            // Kept for onBackPressed; if the request fails, reviewInfo stays null and back works
            // as usual.
            reviewInfo = task.getResult();
        } else {
            Log.d("devlog", "error = " + task.getException());

        }

    }
    private void finishAfterReview(Task<Void> flow) {
        Log.d("devlog", "flow.addOnCompleteListener");
        // Runs whether the flow succeeded or not; the count is reset so the review waits for a new
        // round of launches, then the usual back action runs.
        LaunchCounter.resetLaunchCount(this);

        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Review is offered only when the count is over the threshold and the ReviewInfo requested
        // in onCreate has arrived; otherwise back works at once.
        if (LaunchCounter.getLaunchCount(this) > getLaunchCountToShowReview()) {
            if (reviewManager != null && reviewInfo != null) {

                // The back action waits until the review flow completes.
                Task<Void> flow = reviewManager.launchReviewFlow(this, reviewInfo);
                flow.addOnCompleteListener(task -> finishAfterReview(task));
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("devlog", "super.onCreate APP_LAUNCH_COUNT_TO_SHOW_REVIEW =" + getLaunchCountToShowReview());
        // countLaunch records this launch; reviewManager is created only when its result passes
        // the threshold, which is why onBackPressed checks it for null.
        if (LaunchCounter.countLaunch(this) > getLaunchCountToShowReview()) {

            reviewManager = ReviewManagerFactory.create(this);


            Task<ReviewInfo> request = reviewManager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                storeReviewInfo(task);
            });
        }

        checkForUpdate();
    }


}
