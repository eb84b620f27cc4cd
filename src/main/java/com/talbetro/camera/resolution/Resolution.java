/*
 * Holds a width and height with their ratio computed once, and converts from the platform's
 * Camera.Size and Point and back to Point.
 */
package com.talbetro.camera.resolution;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/**
 * A size in pixels.
 */
public class Resolution {

    public final int width;
    public final int height;
    /**
     * width / height.
     */
    public final float aspectRatio;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
        // Float division, e.g. 1920x1080 gives about 1.778; a height of 0 gives Infinity, or NaN
        // for 0x0, rather than an exception.
        this.aspectRatio = (float) width / height;
    }

    public static Resolution from(Camera.Size size) {
        return new Resolution(size.width, size.height);
    }

    public static Resolution from(Point point) {
        return new Resolution(point.x, point.y);
    }

    /**
     * A null list (a camera that lists no sizes) gives an empty list.
     */
    public static List<Resolution> convert(List<Camera.Size> sizes) {
        // A new list on each call, so callers may change it without affecting anything else.
        List<Resolution> resolutions = new ArrayList<>();

        if (sizes != null) {
            for (Camera.Size size : sizes) {
                resolutions.add(from(size));
            }
        }

        return resolutions;
    }

    public Point toPoint() {
        return new Point(width, height);
    }
}
