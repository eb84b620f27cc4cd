/*
 * Describes a two-step settings flow: the setters record wishes and return the builder for
 * chaining, build() keeps those the camera supports, and apply() hands the result to the camera.
 * Picture and preview sizes are chosen by the configured selection strategies from the supported
 * sizes and the preferred ones, and the getSelected methods report the chosen sizes.
 */
package com.talbetro.camera.parameter;

import com.talbetro.camera.CameraAction;
import com.talbetro.camera.MeteringArea;
import com.talbetro.camera.resolution.CaptureResolutionSelectionStrategy;
import com.talbetro.camera.resolution.PreviewResolutionSelectionStrategy;
import com.talbetro.camera.resolution.Resolution;

import java.util.List;

/**
 * Collects camera settings; build() stages those the camera supports (unsupported ones are logged
 * and left as they were), and apply() sets them on the camera.
 */
public interface ParametersBuilder {

    ParametersBuilder setAntiBandingMode(Parameter.AntiBandingMode mode);

    /**
     * The strategy gets the camera's supported picture sizes and the preferred picture resolution.
     */
    ParametersBuilder setCaptureResolutionSelectionStrategy(CaptureResolutionSelectionStrategy strategy);

    ParametersBuilder setColorEffectMode(Parameter.ColorEffectMode mode);

    ParametersBuilder setExposureCompensation(int compensation);

    ParametersBuilder setFlashMode(Parameter.FlashMode flashMode);

    ParametersBuilder setFocusMode(Parameter.FocusMode focusMode);

    /**
     * The first supported mode of the list is set.
     */
    ParametersBuilder setFocusMode(List<Parameter.FocusMode> focusModes);

    ParametersBuilder setJpegQualityLevel(int jpegQualityLevel);

    ParametersBuilder setMeteringArea(MeteringArea meteringArea);

    /**
     * Each area follows MeteringArea's coordinate and weight ranges.
     */
    ParametersBuilder setMeteringAreas(List<MeteringArea> meteringAreas);

    ParametersBuilder setPreferredPictureResolution(Resolution resolution);

    ParametersBuilder setPreferredPreviewResolution(Resolution resolution);

    ParametersBuilder setPreferredVideoResolution(Resolution resolution);

    /**
     * The strategy gets the camera's supported preview sizes and the preferred preview resolution.
     */
    ParametersBuilder setPreviewResolutionSelectionStrategy(PreviewResolutionSelectionStrategy strategy);

    ParametersBuilder setSceneMode(Parameter.SceneMode sceneMode);

    ParametersBuilder setWhiteBalanceMode(Parameter.WhiteBalanceMode whiteBalanceMode);

    ParametersBuilder setZoomLevel(int zoomLevel);

    /**
     * Stages the settings made so far.
     */
    ParametersBuilder build();

    /**
     * Sets the staged settings on the camera.
     */
    void apply();

    /**
     * Sets the staged settings on the camera, then runs the action.
     */
    void apply(CameraAction afterSet);

    Resolution getSelectedPictureResolution();

    Resolution getSelectedPreviewResolution();

    Resolution getSelectedVideoResolution();
}
