package nu.welnovel.measurement;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Holds the map view that MySupportMapFragment creates.
 */
public class MapContainer extends FrameLayout {

    public MapContainer(Context context) {
        super(context);
    }
}
