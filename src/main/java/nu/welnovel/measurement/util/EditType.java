/*
 * Names the kinds of point edit an EditAction can record for undo.
 */
package nu.welnovel.measurement.util;

public enum EditType {
    ADD, REMOVE, MOVE, MOVE_PLINE
}
