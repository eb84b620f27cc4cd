package com.talbetro.camera.resolution;

import java.util.List;

/**
 * Chooses the picture (or video) size among those a camera supports.
 */
public interface CaptureResolutionSelectionStrategy {

    /**
     * @param resolutions The supported sizes.
     * @param preferred   The size asked for.
     * @return The chosen size; never null.
     */
    Resolution select(List<Resolution> resolutions, Resolution preferred);
}
