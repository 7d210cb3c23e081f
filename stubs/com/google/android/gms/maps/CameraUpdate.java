// Stand-in for the Google Maps SDK's CameraUpdate (no Play services here): a camera change that
// the map applies against its current camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    /**
     * NaN keeps the current zoom.
     */
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(CameraPosition camera, int width, int height) {
        if (position != null) {
            return position;
        }
        if (bounds != null) {
            return fitBounds(width, height);
        }
        return new CameraPosition(target, Float.isNaN(zoom) ? camera.zoom : zoom, camera.tilt, camera.bearing);
    }

    /**
     * The zoom that fits the bounds into the view less the padding on each side, centred on the
     * bounds, with tilt and bearing reset. Bounds of a single point give an infinite zoom, which
     * the map clamps to its maximum.
     */
    private CameraPosition fitBounds(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Map size can't be 0: the map view has not been laid out yet");
        }
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);

        // Sizes in pixels at zoom 0, where the world is 256 px wide.
        double boundsWidth = (east - west) * 256.0;
        double boundsHeight = (south - north) * 256.0;
        double roomX = Math.max(1, width - 2 * padding);
        double roomY = Math.max(1, height - 2 * padding);
        double scale = Math.min(roomX / boundsWidth, roomY / boundsHeight);

        float fitZoom = (float) (Math.log(scale) / Math.log(2.0));
        LatLng centre = new LatLng(Projection.latitude((north + south) / 2.0), Projection.longitude((west + east) / 2.0));
        return new CameraPosition(centre, fitZoom, 0, 0);
    }
}
