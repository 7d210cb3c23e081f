// Stand-in for the Google Maps SDK's Projection (no Play services here): a Web-Mercator projection
// of one camera position over the map view's size. The world is 256 * 2^zoom px wide and the
// camera target sits at the view's centre; tilt and bearing are ignored.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /**
     * The latitude where the Mercator world becomes square.
     */
    static final double MAX_LATITUDE = 85.05112877980659;

    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    /**
     * A snapshot: later camera moves do not change it.
     */
    Projection(CameraPosition camera, int width, int height) {
        this.worldSize = worldSize(camera.zoom);
        this.centreX = x(camera.target.longitude) * worldSize;
        this.centreY = y(camera.target.latitude) * worldSize;
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    /**
     * Uses the copy of the world nearest the camera target, so a point just across the
     * antimeridian lands next to the centre rather than a world width away.
     */
    public Point toScreenLocation(LatLng location) {
        double dx = x(location.longitude) * worldSize - centreX;
        dx -= worldSize * Math.floor(dx / worldSize + 0.5);
        double dy = y(location.latitude) * worldSize - centreY;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    /**
     * When the world is narrower than the view, the bounds take every longitude.
     */
    public VisibleRegion getVisibleRegion() {
        LatLng bottomLeft = fromScreen(0, height);
        LatLng topRight = fromScreen(width, 0);
        double west = bottomLeft.longitude;
        double east = topRight.longitude;
        if (width >= worldSize) {
            west = -180.0;
            east = Math.nextDown(180.0);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(bottomLeft.latitude, west),
                new LatLng(topRight.latitude, east)));
    }

    LatLng fromScreen(double screenX, double screenY) {
        double worldX = (centreX + screenX - width / 2.0) / worldSize;
        double worldY = (centreY + screenY - height / 2.0) / worldSize;
        return new LatLng(latitude(worldY), longitude(worldX));
    }

    static double worldSize(float zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    /**
     * Longitude to a fraction of the world's width, 0 at -180 and 1 at 180.
     */
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * Latitude to a fraction of the world's height, 0 at the top (MAX_LATITUDE) and 1 at the
     * bottom.
     */
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(clampLatitude(latitude)));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }

    static double clampLatitude(double latitude) {
        return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
    }
}
