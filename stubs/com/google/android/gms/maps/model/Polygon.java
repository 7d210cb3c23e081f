// Stand-in for the Google Maps SDK's Polygon (no Play services here): a filled outline, kept in
// its map's polygon list until remove().
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> owner;
    private List<LatLng> points;
    final int strokeColor;
    final int fillColor;

    /**
     * Made by the map, which has already added the polygon to owner.
     */
    public Polygon(List<Polygon> owner, PolygonOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
    }

    /**
     * The points are copied, so later changes to the caller's list do not move the outline.
     */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    /**
     * A copy of the outline as it was set, without a repeated closing point.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void remove() {
        owner.remove(this);
    }
}
