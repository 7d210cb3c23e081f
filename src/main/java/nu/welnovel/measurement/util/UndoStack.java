/*
 * Keeps point edits in last-in, first-out order for undo. pop returns the most recent EditAction,
 * or null when the stack is empty instead of throwing. push stores a new LatLng built from the
 * given coordinates, and a null position is kept as null.
 */
package nu.welnovel.measurement.util;

import com.google.android.gms.maps.model.LatLng;

import java.util.Stack;

import nu.welnovel.measurement.model.EditAction;

public class UndoStack {
    private final Stack<EditAction> actions = new Stack<>();

    public void clear() {
        actions.clear();
    }

    public int size() {
        return actions.size();
    }

    public EditAction pop() {
        if (actions.size() == 0) {
            return null;
        }
        return actions.pop();
    }

    public void push(EditType editType, int pointIndex, LatLng pointPos) {
        if (pointPos != null) {
            actions.push(new EditAction(editType, pointIndex, new LatLng(pointPos.latitude, pointPos.longitude)));
        } else {
            actions.push(new EditAction(editType, pointIndex, null));
        }
    }
}
