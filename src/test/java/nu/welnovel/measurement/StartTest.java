package nu.welnovel.measurement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import nu.ixvolin.mylibrary.activity.NewSplashScreenActivity;

/**
 * The start job, and the README's start command: the launcher, its splash screen and its ad,
 * then MainActivity with its map ready, written to target/screenshots/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends ScreenTest {

    @Test
    public void launcherLeadsThroughTheSplashAdToTheMap() throws Exception {
        Activity launcher = launch(MySplashScreenActivity.class, null);
        assertTrue(launcher.isFinishing());
        Activity splash = follow(launcher, NewSplashScreenActivity.class);
        // the ad is shown on the first tick with 4 s or less left, and dismissed at once
        idle(3600);
        assertTrue(splash.isFinishing());
        MainActivity main = follow(splash, MainActivity.class);
        idle(0);
        assertNotNull(main.map);
        assertEquals(View.VISIBLE, main.findViewById(R.id.famMenu).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fab_add_point).getVisibility());

        View decor = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        decor.draw(canvas);
        // Play services' error dialog (this host has none) stands over the map in its own window
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogDecor = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - dialogDecor.getWidth()) / 2f, (screen.getHeight() - dialogDecor.getHeight()) / 2f);
            dialogDecor.draw(canvas);
        }
        File png = new File("target/screenshots/main.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(screen.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
