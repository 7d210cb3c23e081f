package nu.ixvolin.mylibrary.activity;

import a5.a_2;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.install.InstallState;

import d4.j_2;
import dialogs.UpdateProgressDialog;
import helper.LaunchCounter;

/**
 * Base activity that checks for in-app updates on create and may show a review flow on back press
 * once the launch count passes getLaunchCountToShowReview().
 */
public abstract class NuKobAppCompatActivity extends AppCompatActivity {
    /**
     * Static, so one setting applies to every subclass; false makes checkForUpdate return at once.
     */
    protected static boolean updateCheckEnabled = true;
    private g5.b_2 reviewInfo = null;
    private g5.c_2 reviewManager = null;
    a5.b_2 updateManager = null;

    private void startUpdate(a_2 appUpdateInfo) {
        // request code 1103 is handled in onActivityResult
        if (appUpdateInfo.c() == 2
                && appUpdateInfo.a(0)) {
            try {
                // If sending fails, the trace is printed and no update starts.
                updateManager.d(appUpdateInfo, 0, this, 1103);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * State 2 updates the progress, 11 completes the update, 5 or 6 dismiss the dialog. Each acts
     * only while the dialog is showing; other states are ignored.
     */
    private void updateInstallState(UpdateProgressDialog dialog, InstallState state) {
        if (state.c() == 2) {
            long bytesDownloaded = state.a();
            long totalBytes = state.e();
            if (dialog != null && dialog.isShowing()) {
                // The guard avoids division by zero. Example: 512 of 2048 bytes gives 25.
                if (totalBytes > 0) {
                    dialog.updateProgress(bytesDownloaded * 100 / totalBytes);
                }
            }
        } else if (state.c() == 11) {
            if (dialog != null && dialog.isShowing()) {
                completeUpdate();
            }
        } else if (state.c() == 6 || state.c() == 5) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    private void completeUpdate() {
        // A null manager is skipped and any exception is only printed.
        a5.b_2 manager = updateManager;
        if (manager != null) {
            try {
                manager.b();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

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

        // Kept in the field because onActivityResult and completeUpdate use the same manager.
        updateManager = a5.c_2.a(this);

        j_2<a_2> appUpdateInfoTask = updateManager.c();

        appUpdateInfoTask.e(s -> startUpdate(s));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1103) {
            // The dialog and listener are set up only when the update flow returns RESULT_OK.
            // Failures here are swallowed.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    UpdateProgressDialog dialog = new UpdateProgressDialog(this);
                    dialog.show();
                    d5.b_2 listener = state -> this.updateInstallState(dialog, state);
                    this.updateManager.a(listener);
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    private void storeReviewInfo(j_2<g5.b_2> task) {
        if (task.o()) {
            // We can get the ReviewInfo object
            Log.d("devlog", "task.isSuccessful");
            reviewInfo = task.l();
        } else {
            Log.d("devlog", "error = " + task.k());

        }

    }
    /**
     * Resets the count so the review is not requested again until the threshold is passed again.
     * Back is handled only after the flow completes.
     */
    private void finishAfterReview(j_2<Void> flow) {
        Log.d("devlog", "flow.addOnCompleteListener");
        LaunchCounter.resetLaunchCount(this);

        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        if (LaunchCounter.getLaunchCount(this) > getLaunchCountToShowReview()) {
            // If review info has not arrived yet, back acts normally.
            if (reviewManager != null && reviewInfo != null) {

                j_2<Void> flow = reviewManager.b(this, reviewInfo);
                flow.b(task -> finishAfterReview(task));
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
        // The count is updated on every create; review info is requested only when it is above the
        // threshold (above 10 by default).
        if (LaunchCounter.countLaunch(this) > getLaunchCountToShowReview()) {

            reviewManager = g5.d_2.a(this);


            j_2<g5.b_2> request = reviewManager.a();
            request.b(task -> {
                storeReviewInfo(task);
            });
        }

        checkForUpdate();
    }


}
