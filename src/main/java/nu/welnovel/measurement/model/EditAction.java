/*
 * Holds one recorded edit to a list of map points: the kind of edit, the index of the affected
 * point, and a position that may be null. UndoStack keeps these so edits can be undone.
 */
package nu.welnovel.measurement.model;

import com.google.android.gms.maps.model.LatLng;

import nu.welnovel.measurement.util.EditType;

public class EditAction {
    private final EditType type;
    private final int index;
    private final LatLng point;

    public EditAction(EditType type, int index, LatLng point){
        this.type=type;
        this.index=index;
        this.point=point;
    }

    public LatLng getPoint() {
        return point;
    }

    public int getIndex() {
        return index;
    }

    public EditType getType() {
        return type;
    }
}
