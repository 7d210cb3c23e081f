// Stand-in for the Google Maps SDK's UiSettings (no Play services here): the map draws no
// controls, so the switches are only kept.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean zoomControlsEnabled = false;
    boolean compassEnabled = true;
    boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
