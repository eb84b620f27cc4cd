/*
 * hasBrightInTheRegion runs the same test as hasAtLeastOneFlash, and the form without arguments
 * searches the whole image.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.graphics.Rect;

/**
 * STAND-IN for the maker's image-processing library (no registry serves it): exposure and flash
 * checks of one image (a JPEG, or an NV21 frame of width x height). Rects are in the image's own
 * pixel coordinates, as the callers give them, so the rotation is not applied. Exposure is the
 * mean luminance: over above 220, under below 35. A flash (or bright) is a saturated spot as
 * Luma describes it. An image that can't be read counts as under-exposed, without flash.
 */
public class DocumentImage {
    static final double OVER_EXPOSED = 220;
    static final double UNDER_EXPOSED = 35;

    private final Luma luma;

    public DocumentImage(byte[] data, int width, int height, int rotation) {
        this.luma = Luma.of(data, width, height);
    }

    public boolean hasAtLeastOneFlash() {
        return hasAtLeastOneFlash(null);
    }

    public boolean hasAtLeastOneFlash(Rect region) {
        return luma != null && !luma.brightSpots(region).isEmpty();
    }

    public boolean hasBrightInTheRegion(Rect region) {
        return hasAtLeastOneFlash(region);
    }

    public boolean isOverExposed() {
        return luma != null && luma.mean() > OVER_EXPOSED;
    }

    public boolean isUnderExposed() {
        return luma == null || luma.mean() < UNDER_EXPOSED;
    }
}
