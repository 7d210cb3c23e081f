package nu.welnovel.measurement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.github.clans.fab.FloatingActionMenu;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import nu.welnovel.measurement.util.DatabaseHelper;

/**
 * Shared steps of the screen tests: start activities the way the app starts them, follow the
 * intents they start, let the main looper's time pass, and tidy up afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        return control(type, intent).setup().get();
    }

    /** An activity not started yet, to drive its lifecycle step by step; torn down after the test. */
    protected <T extends Activity> ActivityController<T> control(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        controllers.add(controller);
        return controller;
    }

    /** Starts the activity that from started last, checking that it is of the given type. */
    protected <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return launch(type, next);
    }

    /** MainActivity with its map ready. */
    protected MainActivity launchMain() {
        MainActivity activity = launch(MainActivity.class, null);
        idle(0);
        return activity;
    }

    /** Opens the search card, types the text and taps the search icon, as a user does. */
    protected static void search(MainActivity activity, String text) {
        activity.findViewById(R.id.fab_search).performClick();
        ((EditText) activity.findViewById(R.id.etSearch)).setText(text);
        activity.findViewById(R.id.ivSearch).performClick();
        idle(0);
    }

    /** Starts a measurement with the given FAB and adds a point at each "lat,lon". */
    protected static void measure(MainActivity activity, int modeFab, String... points) {
        activity.findViewById(modeFab).performClick();
        for (String point : points) {
            search(activity, point);
            activity.findViewById(R.id.fab_add_point).performClick();
            idle(0);
        }
    }

    /** Opens MainActivity's top-left menu as its menu button does (which loads the interstitial). */
    protected static void openMenu(MainActivity activity) {
        ((FloatingActionMenu) activity.findViewById(R.id.famMenuTopLeft)).toggle(true);
        idle(1000);
    }

    /** Taps a button of the dialog on top and lets its click run. */
    protected static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(0);
    }

    /** The message of the dialog on top. */
    protected static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // the helper is a process-wide singleton; each test has a fresh app and database
        Field instance = DatabaseHelper.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
