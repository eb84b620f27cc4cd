/*
 * Holds one 8-bit luma plane. For NV21 it is the caller's own array, not copied, so later writes
 * to it show through; for a JPEG it is computed from RGB with weights 299, 587 and 114 over 1000.
 * documentBox counts light pixels per row and column and keeps the first and last rows and columns
 * that pass. brightSpots walks a grid and joins spots only within a row, so a spot spanning two
 * rows yields two rects.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the maker's image-processing library (no registry serves it): the luminance plane
 * of an image, and the measures the stand-in takes from it. Thresholds (Y, 0..255):
 * <ul>
 * <li>document pixel: Y &gt;= 170; a row (column) belongs to the document box when at least 1/16
 * of its pixels are document pixels, so specks do not grow the box;</li>
 * <li>saturated pixel: Y &gt;= 250; a bright spot is a grid cell (side min(width, height) / 32, at
 * least 4 px) at least half saturated; neighbouring spot cells in a row are joined into one rect.</li>
 * </ul>
 */
final class Luma {
    static final int DOCUMENT = 170;
    static final int SATURATED = 250;

    final int width;
    final int height;
    private final byte[] y;

    Luma(int width, int height, byte[] y) {
        this.width = width;
        this.height = height;
        this.y = y;
    }

    /**
     * Reads a JPEG (by its FF D8 start) or else the Y plane of an NV21 frame of width x height;
     * null when it is neither.
     */
    static Luma of(byte[] data, int width, int height) {
        if (data == null) {
            return null;
        }
        if (data.length > 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            return bitmap == null ? null : of(bitmap);
        }
        return width > 0 && height > 0 && data.length >= width * height ? new Luma(width, height, data) : null;
    }

    static Luma of(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] plane = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            plane[i] = (byte) ((299 * ((p >> 16) & 0xFF) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000);
        }
        return new Luma(w, h, plane);
    }

    int at(int x, int row) {
        return y[row * width + x] & 0xFF;
    }

    double mean() {
        long sum = 0;
        for (int i = 0; i < width * height; i++) {
            sum += y[i] & 0xFF;
        }
        return (double) sum / (width * height);
    }

    /**
     * The bounding box of the light document, or null when there is none.
     */
    Rect documentBox() {
        int[] rows = new int[height];
        int[] columns = new int[width];
        for (int row = 0; row < height; row++) {
            for (int x = 0; x < width; x++) {
                if (at(x, row) >= DOCUMENT) {
                    rows[row]++;
                    columns[x]++;
                }
            }
        }
        int top = first(rows, Math.max(1, width / 16));
        int left = first(columns, Math.max(1, height / 16));
        if (top < 0 || left < 0) {
            return null;
        }
        int bottom = last(rows, Math.max(1, width / 16));
        int right = last(columns, Math.max(1, height / 16));
        return new Rect(left, top, right + 1, bottom + 1);
    }

    /**
     * The bright spots inside region (clamped to the image), in image coordinates.
     */
    List<Rect> brightSpots(Rect region) {
        List<Rect> spots = new ArrayList<>();
        Rect area = new Rect(0, 0, width, height);
        if (region != null && !area.intersect(region)) {
            return spots;
        }
        int cell = Math.max(4, Math.min(width, height) / 32);
        for (int top = area.top; top < area.bottom; top += cell) {
            Rect open = null;
            for (int left = area.left; left < area.right; left += cell) {
                Rect current = new Rect(left, top, Math.min(left + cell, area.right), Math.min(top + cell, area.bottom));
                if (saturatedCount(current) * 2 < current.width() * current.height()) {
                    open = null;
                } else if (open != null) {
                    open.right = current.right;
                } else {
                    open = current;
                    spots.add(open);
                }
            }
        }
        return spots;
    }

    private int saturatedCount(Rect cell) {
        int count = 0;
        for (int row = cell.top; row < cell.bottom; row++) {
            for (int x = cell.left; x < cell.right; x++) {
                if (at(x, row) >= SATURATED) {
                    count++;
                }
            }
        }
        return count;
    }

    private static int first(int[] counts, int min) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= min) {
                return i;
            }
        }
        return -1;
    }

    private static int last(int[] counts, int min) {
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] >= min) {
                return i;
            }
        }
        return -1;
    }
}
