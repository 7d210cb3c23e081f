// Part of the stand-in for the Google Maps SDK (no Play services here): the map's view, a solid
// background whose colour shows the map type, with no tiles. Dragging it with one finger pans the
// camera; a tap hands the topmost marker near it to the marker click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

class PlainMapView extends View {
    static final int COLOR_NORMAL = 0xffede6d3;
    static final int COLOR_SATELLITE = 0xff1e3b22;
    static final int COLOR_HYBRID = 0xff243a57;

    /**
     * How far from a marker's screen position a tap still hits it.
     */
    private static final int MARKER_HIT_RADIUS = 24;

    private final GoogleMap map;
    private final int touchSlop;
    private float downX;
    private float downY;
    private CameraPosition downCamera;
    private Projection downProjection;
    private boolean dragging;
    private boolean multiTouch;

    PlainMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map.view = this;
        showMapType(map.mapType);
    }

    void showMapType(int type) {
        if (type == GoogleMap.MAP_TYPE_SATELLITE) {
            setBackgroundColor(COLOR_SATELLITE);
        } else if (type == GoogleMap.MAP_TYPE_HYBRID) {
            setBackgroundColor(COLOR_HYBRID);
        } else {
            setBackgroundColor(COLOR_NORMAL);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                downCamera = map.getCameraPosition();
                downProjection = map.getProjection();
                dragging = false;
                multiTouch = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Only one finger pans; a second one ends the gesture until the next down.
                multiTouch = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (multiTouch || downProjection == null) {
                    break;
                }
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // The new centre is what lay under (centre - finger offset) at finger down,
                    // so the content stays under the finger.
                    LatLng target = downProjection.fromScreen(getWidth() / 2.0 - dx, getHeight() / 2.0 - dy);
                    map.setCamera(new CameraPosition(target, downCamera.zoom, downCamera.tilt, downCamera.bearing),
                            GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
                }
                break;

            case MotionEvent.ACTION_UP:
                if (!dragging && !multiTouch && downProjection != null) {
                    clickMarkerAt(event.getX(), event.getY());
                }
                downProjection = null;
                break;

            case MotionEvent.ACTION_CANCEL:
                downProjection = null;
                break;
        }
        return true;
    }

    /**
     * The topmost marker is the one added last.
     */
    private void clickMarkerAt(float x, float y) {
        Projection projection = map.getProjection();
        for (int i = map.markers.size() - 1; i >= 0; i--) {
            Marker marker = map.markers.get(i);
            Point point = projection.toScreenLocation(marker.getPosition());
            if (Math.hypot(point.x - x, point.y - y) <= MARKER_HIT_RADIUS) {
                if (map.markerClickListener != null) {
                    map.markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }
}
