package nu.welnovel.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Screenshots of the map screen: from the top-left menu's FAB through the storage permission, the
 * shutter, the snapshot with its overlays and the save task, to the PNG, the toast and the
 * notification.
 */
public class ScreenshotTest extends ScreenTest {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /** The save tasks' background work, run when the test says, as a save slower than the shutter. */
    private final List<Runnable> saves = new ArrayList<>();

    private MainActivity measured() {
        // As on a device, Pictures lies in the external storage root that the FileProvider's
        // external-path names (Robolectric keeps the two apart).
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        ShadowPausedAsyncTask.overrideExecutor(saves::add);
        MainActivity a = launchMain();
        measure(a, R.id.fab_area, "0,0", "0,0.001", "0.001,0.001", "0.001,0");
        return a;
    }

    /** Opens the top-left menu, taps the screenshot FAB and answers the permission request. */
    private static void shoot(MainActivity a, boolean grant) {
        openMenu(a);
        a.findViewById(R.id.fab_take_screenshot).performClick();
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        if (grant) {
            shadowOf(a.getApplication()).grantPermissions(STORAGE);
        } else {
            shadowOf(a.getApplication()).denyPermissions(STORAGE);
        }
        a.onRequestPermissionsResult(2, new String[]{STORAGE},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle(0);
    }

    private static File folder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AreaMeasurement");
    }

    /** Whether the rows from top to bottom hold any pixel other than the map's own colour. */
    private static boolean inked(Bitmap png, int top, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < png.getWidth(); x++) {
                if (png.getPixel(x, y) != png.getPixel(0, 0)) return true;
            }
        }
        return false;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savesScreenshotWithOverlaysAndPostsNotification() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://nu.welnovel.measurement/" + R.raw.shutter),
                new ShadowMediaPlayer.MediaInfo(10000, 0));
        MainActivity a = measured();
        // the app times its interstitials by the wall clock, which idle() does not move
        a.startTime -= 40000;
        shoot(a, true);
        // the shutter sounded and the save outlasts the flash, so the progress dialog shows
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(a.mediaPlayer).getState());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        saves.remove(0).run();
        idle(1000);

        // 40 s after the start the loaded interstitial shows first; then the toast
        assertFalse(a.interstitialAd.isLoaded());
        assertEquals(a.getString(R.string.screenshot_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        File[] files = folder().listFiles();
        assertEquals(1, files.length);

        Notification n = shadowOf(a.getSystemService(NotificationManager.class)).getNotification(777);
        assertNotNull(a.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
        assertEquals(R.drawable.baseline_photo_white_24, n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/png", open.getType());
        assertEquals("content://nu.welnovel.measurement.provider/screenshots/" + files[0].getName(), open.getData().toString());

        // the PNG is the map with the result, perimeter and labels drawn on it
        Bitmap png;
        try (InputStream in = new FileInputStream(files[0])) {
            png = BitmapFactory.decodeStream(in);
        }
        View result = a.findViewById(R.id.llResult);
        View perimeter = a.findViewById(R.id.llPerimeter);
        assertTrue(inked(png, result.getTop(), result.getBottom()));
        assertTrue(inked(png, perimeter.getTop(), perimeter.getBottom()));
        assertTrue(inked(png, perimeter.getBottom(), png.getHeight()));
    }

    @Test
    public void refusedPermissionAndFailedSaveShowErrors() throws Exception {
        MainActivity a = measured();
        shoot(a, false);
        assertEquals(a.getString(R.string.grant_image_error), ShadowToast.getTextOfLatestToast());
        assertNull(a.findViewById(R.id.vEffect).getAnimation());
        assertTrue(saves.isEmpty());

        // a plain file stands where the folder should be, so the PNG cannot be written
        assertTrue(folder().createNewFile());
        shoot(a, true);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        saves.remove(0).run();
        idle(1000);
        assertEquals(a.getString(R.string.error_occur), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertNull(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(777));
    }
}
