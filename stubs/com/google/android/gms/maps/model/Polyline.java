// Stand-in for the Google Maps SDK's Polyline (no Play services here): a line through points,
// kept in its map's polyline list until remove().
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private List<LatLng> points;
    final int color;

    /**
     * Made by the map, which has already added the polyline to owner.
     */
    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
    }

    /**
     * The points are copied, so later changes to the caller's list do not move the line.
     */
    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void remove() {
        owner.remove(this);
    }
}
