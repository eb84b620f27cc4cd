/*
 * Two pure functions on android.graphics.Rect. Each builds and returns a new rectangle and never
 * changes the one passed in.
 */
package com.talbetro.util.reference;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Rectangle arithmetic between screen and camera coordinates.
 */
public final class GeometryUtils {
    private GeometryUtils() {
    }

    /**
     * Grows (positive amount) or shrinks (negative amount) a rectangle about its centre.
     *
     * @param rect   the rectangle
     * @param amount pixels added on each side
     * @return a new rectangle
     */
    public static Rect resizeRect(Rect rect, double amount) {
        // Math.round rounds halves up, so 2.5 grows each side by 3 and -2.5 shrinks it by 2. For
        // example, (10,10,20,20) grown by 2 gives (8,8,22,22).
        int delta = (int) Math.round(amount);
        return new Rect(rect.left - delta, rect.top - delta, rect.right + delta, rect.bottom + delta);
    }

    /**
     * Maps a rectangle given in the coordinates of one size into those of another.
     *
     * @param rect the rectangle in {@code from} coordinates
     * @param from width (x) and height (y) of the source space
     * @param to   width (x) and height (y) of the target space
     * @return a new rectangle in {@code to} coordinates
     */
    public static Rect rescaleRect(Rect rect, Point from, Point to) {
        // Each axis scales separately: going from (1000,500) to (2000,1000) maps (100,50,200,100)
        // to (200,100,400,200). The from size must have non-zero sides.
        double sx = (double) to.x / from.x;
        double sy = (double) to.y / from.y;
        return new Rect((int) Math.round(rect.left * sx), (int) Math.round(rect.top * sy),
                (int) Math.round(rect.right * sx), (int) Math.round(rect.bottom * sy));
    }
}
