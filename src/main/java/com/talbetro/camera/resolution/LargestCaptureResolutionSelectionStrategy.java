/*
 * Compares width times height as a long so large sizes cannot overflow an int; e.g. 4000x3000
 * (12,000,000) beats 3840x2160 (8,294,400). An empty list returns the preferred size.
 */
package com.talbetro.camera.resolution;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The size with the most pixels; the preferred size when none is supported.
 */
public class LargestCaptureResolutionSelectionStrategy implements CaptureResolutionSelectionStrategy {

    @Override
    public Resolution select(List<Resolution> resolutions, Resolution preferred) {
        return resolutions.isEmpty() ? preferred
                : Collections.max(resolutions, Comparator.comparingLong(r -> (long) r.width * r.height));
    }
}
