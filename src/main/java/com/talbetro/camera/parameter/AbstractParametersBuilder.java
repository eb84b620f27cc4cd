/*
 * Collects camera settings through chained setters that each return this, and leaves building the
 * final parameters to subclasses, which read the protected fields. Every setter taking an object
 * rejects null with IllegalArgumentException, so a field that has been set cannot be cleared back
 * to null through the setters. The int setters accept any value. The two resolution selection
 * strategies start as the "largest" strategies, and their setters are final, while the other
 * setters can be overridden.
 */
package com.talbetro.camera.parameter;

import com.talbetro.camera.MeteringArea;
import com.talbetro.camera.resolution.CaptureResolutionSelectionStrategy;
import com.talbetro.camera.resolution.LargestCaptureResolutionSelectionStrategy;
import com.talbetro.camera.resolution.LargestPreviewResolutionSelectionStrategy;
import com.talbetro.camera.resolution.PreviewResolutionSelectionStrategy;
import com.talbetro.camera.resolution.Resolution;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractParametersBuilder implements ParametersBuilder {

    /**
     * Single message shared by every setter that rejects a null argument.
     */
    private static final String ARGUMENT_IS_NULL = "Argument cannot be null.";

    /**
     * The mode, Integer and preferred resolution fields stay null until their setters are called,
     * so null here means the setting was never given.
     */
    protected Parameter.AntiBandingMode antiBandingMode;
    protected CaptureResolutionSelectionStrategy captureResolutionSelectionStrategy;
    protected Parameter.ColorEffectMode colorEffectMode;
    protected Integer exposureCompensation;
    protected Parameter.FlashMode flashMode;
    protected Parameter.FocusMode focusMode;
    /**
     * Kept apart from focusMode: setting the list does not clear the single mode, and setting the
     * single mode does not clear the list.
     */
    protected List<Parameter.FocusMode> focusModes;
    protected Integer jpegQualityLevel;
    /**
     * Starts empty, and each metering setter replaces the whole list rather than appending to it.
     */
    protected List<MeteringArea> meteringAreas;
    protected Resolution preferredPictureResolution;
    protected Resolution preferredPreviewResolution;
    protected Resolution preferredVideoResolution;
    protected PreviewResolutionSelectionStrategy previewResolutionSelectionStrategy;
    protected Parameter.SceneMode sceneMode;
    protected Parameter.WhiteBalanceMode whiteBalanceMode;
    protected Integer zoomLevel;

    /**
     * Gives the strategy and list fields non-null defaults at construction. Their setters reject
     * null, so these fields are never null afterwards.
     */
    public AbstractParametersBuilder() {
        captureResolutionSelectionStrategy = new LargestCaptureResolutionSelectionStrategy();
        focusModes = new ArrayList<>();
        meteringAreas = new ArrayList<>();
        previewResolutionSelectionStrategy = new LargestPreviewResolutionSelectionStrategy();
    }

    @Override
    public ParametersBuilder setAntiBandingMode(Parameter.AntiBandingMode mode) {
        if (mode != null) {
            this.antiBandingMode = mode;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    /**
     * Final, so subclasses cannot change how the capture strategy is stored.
     */
    @Override
    public final ParametersBuilder setCaptureResolutionSelectionStrategy(CaptureResolutionSelectionStrategy strategy) {
        if (strategy != null) {
            this.captureResolutionSelectionStrategy = strategy;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    @Override
    public ParametersBuilder setColorEffectMode(Parameter.ColorEffectMode mode) {
        if (mode != null) {
            this.colorEffectMode = mode;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    /**
     * No range check: any int, negative or zero, is boxed and stored, and the field is non-null
     * from then on.
     */
    @Override
    public ParametersBuilder setExposureCompensation(int compensation) {
        this.exposureCompensation = compensation;
        return this;
    }

    @Override
    public ParametersBuilder setFlashMode(Parameter.FlashMode flashMode) {
        if (flashMode != null) {
            this.flashMode = flashMode;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    @Override
    public ParametersBuilder setFocusMode(Parameter.FocusMode focusMode) {
        if (focusMode != null) {
            this.focusMode = focusMode;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    /**
     * Overload of the single-mode setter that fills focusModes instead. It keeps the caller's list
     * object itself, so later changes to that list are seen here, and an empty list is accepted.
     */
    @Override
    public ParametersBuilder setFocusMode(List<Parameter.FocusMode> focusModes) {
        if (focusModes != null) {
            this.focusModes = focusModes;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    /**
     * Stores any int unchecked. A value outside what the camera accepts is only dealt with, if at
     * all, where the subclass uses it.
     */
    @Override
    public ParametersBuilder setJpegQualityLevel(int jpegQualityLevel) {
        this.jpegQualityLevel = jpegQualityLevel;
        return this;
    }

    /**
     * Replaces any earlier areas with a new one-element list, so calling this twice with areas A
     * and then B leaves only B.
     */
    @Override
    public ParametersBuilder setMeteringArea(MeteringArea meteringArea) {
        if (meteringArea != null) {
            meteringAreas = new ArrayList<>();
            meteringAreas.add(meteringArea);
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    /**
     * Keeps the caller's list reference as is, including an empty list, and drops whatever was set
     * before.
     */
    @Override
    public ParametersBuilder setMeteringAreas(List<MeteringArea> meteringAreas) {
        if (meteringAreas != null) {
            this.meteringAreas = meteringAreas;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    @Override
    public ParametersBuilder setPreferredPictureResolution(Resolution resolution) {
        if (resolution != null) {
            this.preferredPictureResolution = resolution;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    @Override
    public ParametersBuilder setPreferredPreviewResolution(Resolution resolution) {
        if (resolution != null) {
            this.preferredPreviewResolution = resolution;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    @Override
    public ParametersBuilder setPreferredVideoResolution(Resolution resolution) {
        if (resolution != null) {
            this.preferredVideoResolution = resolution;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    /**
     * Final for the same reason as the capture strategy setter.
     */
    @Override
    public final ParametersBuilder setPreviewResolutionSelectionStrategy(PreviewResolutionSelectionStrategy strategy) {
        if (strategy != null) {
            this.previewResolutionSelectionStrategy = strategy;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    @Override
    public ParametersBuilder setSceneMode(Parameter.SceneMode sceneMode) {
        if (sceneMode != null) {
            this.sceneMode = sceneMode;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    @Override
    public ParametersBuilder setWhiteBalanceMode(Parameter.WhiteBalanceMode whiteBalanceMode) {
        if (whiteBalanceMode != null) {
            this.whiteBalanceMode = whiteBalanceMode;
            return this;
        }
        throw new IllegalArgumentException(ARGUMENT_IS_NULL);
    }

    /**
     * No range check is made here; the int is stored as given.
     */
    @Override
    public ParametersBuilder setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        return this;
    }

}
