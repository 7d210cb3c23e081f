package nu.welnovel.measurement;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

/**
 * Measuring on the main screen as a user does it.
 */
public class MeasureTest extends ScreenTest {

    @Test
    public void measuresAnArea() {
        MainActivity a = launchMain();
        measure(a, R.id.fab_area, "0,0", "0,0.001", "0.001,0.001", "0.001,0");
        assertEquals(View.VISIBLE, a.findViewById(R.id.llResult).getVisibility());
        System.out.println(((TextView) a.findViewById(R.id.tvResult)).getText() + " / " + ((TextView) a.findViewById(R.id.tvResultPerimeter)).getText());
    }
}
