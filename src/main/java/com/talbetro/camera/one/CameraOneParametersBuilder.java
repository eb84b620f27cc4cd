/*
 * Configures a legacy android.hardware.Camera by editing one Camera.Parameters object that is read
 * from the camera once, when the builder is created. build() checks each setting requested through
 * the inherited builder fields against the device's supported lists or ranges and writes only
 * accepted values into that object; rejected or unsupported values are logged and skipped. Nothing
 * reaches the device until apply() hands the edited object back to the camera, so build() must run
 * first. The chosen sizes can be read back afterwards, and the video size is kept in a field of
 * its own.
 */
package com.talbetro.camera.one;

import android.graphics.Rect;
import android.hardware.Camera;

import com.talbetro.camera.CameraAction;
import com.talbetro.camera.MeteringArea;
import com.talbetro.camera.parameter.AbstractParametersBuilder;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.parameter.ParameterNameTranslator;
import com.talbetro.camera.parameter.ParametersBuilder;
import com.talbetro.camera.resolution.Resolution;
import com.talbetro.log.Log;
import com.talbetro.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import static com.talbetro.camera.Camera.LOG_TAG;

/**
 * The implementation class for the camera parameter builder interface using the old, deprecated android camera (1) library.
 */
class CameraOneParametersBuilder extends AbstractParametersBuilder {

    /**
     * Source of the parameters snapshot and target of both apply methods.
     */
    private final CameraOneCamera camera;
    /**
     * Every apply step edits this same instance, so settings accumulate across build() calls, and
     * any setting not requested keeps the value read from the device.
     */
    private final android.hardware.Camera.Parameters parameters;
    /**
     * Stays null until applyVideoSize accepts a resolution, because no video size is written into
     * the parameters.
     */
    private Resolution selectedVideoResolution;

    /**
     * Instantiates a new default parameter builder based on the given camera.
     *
     * @param camera The camera for which the parameters will be built for.
     */
    public CameraOneParametersBuilder(final CameraOneCamera camera) {
        this.camera = camera;
        // Read only once, here; apply() sends this copy as it stands, without re-reading the
        // camera.
        this.parameters = camera.getParameters();
    }

    private List<Resolution> convertSizes(List<Camera.Size> sizes) {
        return Resolution.convert(sizes);
    }

    /**
     * Does nothing when no mode was requested. The requested enum is translated to the platform
     * string and set only if the device lists it; a null or empty list gives a warning instead.
     * Unlike the other mode setters, the available list is logged only when it is non-empty.
     */
    private void applyAntibanding() {
        if (antiBandingMode != null) {
            List<String> antibandingModes = parameters.getSupportedAntibanding();
            // translate returns Object, and for mode enums this code treats the result as the
            // platform's String name; a null result makes isSupportedValue throw.
            String value = (String) nameTranslator.translate(antiBandingMode);

            if (hasAnyModes(antibandingModes)) {
                Log.i(LOG_TAG, "Available anti banding modes: [%s].", StringUtil.convertToString(antibandingModes));

                if (isSupportedValue(value, antibandingModes)) {
                    parameters.setAntibanding(value);
                    Log.i(LOG_TAG, "Anti banding mode set to: \"%s\".", value);
                } else {
                    Log.e(LOG_TAG, "Parameter \"%s\" is not a supported value.", value);
                }
            } else {
                Log.w(LOG_TAG, "No anti banding modes available.");
            }
        }
    }

    /**
     * Matches on width and height only. Returns false for a null resolution or a null or empty
     * list; for example, 1280x720 checked against [1920x1080, 1280x720] stops at the second entry
     * and returns true.
     */
    private boolean containsResolution(Resolution resolution, List<Resolution> resolutions) {
        boolean contains = false;

        if (resolution != null && resolutions != null && !resolutions.isEmpty()) {
            for (Resolution r : resolutions) {
                if (r.width == resolution.width && r.height == resolution.height) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    /**
     * Uses exact, case-sensitive List.contains. Null arguments throw IllegalArgumentException
     * rather than returning false, which is why callers check the list with hasAnyModes first.
     */
    private boolean isSupportedValue(String parameterName, List<String> parameterNames) {
        if (parameterName == null) {
            throw new IllegalArgumentException("parameterName cannot be null");
        } else if (parameterNames == null) {
            throw new IllegalArgumentException("parameterNames cannot be null");
        }

        return parameterNames.contains(parameterName);
    }

    /**
     * Same check-then-set pattern as anti-banding, except that the available list is logged before
     * the emptiness check.
     */
    private void applyColorEffect() {
        if (colorEffectMode != null) {
            List<String> colorEffects = parameters.getSupportedColorEffects();
            String value = (String) nameTranslator.translate(colorEffectMode);

            Log.i(LOG_TAG, "Available color effect modes: %s.", StringUtil.convertToString(colorEffects));
            if (hasAnyModes(colorEffects)) {
                if (isSupportedValue(value, colorEffects)) {
                    parameters.setColorEffect(value);
                    Log.i(LOG_TAG, "Color effect mode set to: \"%s\".", value);
                } else {
                    Log.e(LOG_TAG, "Parameter \"%s\" is not a supported value.", value);
                }
            } else {
                Log.w(LOG_TAG, "No color effect modes available.");
            }
        }
    }

    /**
     * True only for a non-null list with at least one entry; Camera.Parameters getters return null
     * for features the device lacks.
     */
    private boolean hasAnyModes(List<String> modes) {
        return modes != null && !modes.isEmpty();
    }

    /**
     * Produces the log text for a size list, for example "1920x1080" entries.
     */
    private String formatResolutions(List<Resolution> resolutions) {
        return StringUtil.convertToString(toSizeStrings(resolutions));
    }

    /**
     * The request must lie within the device's inclusive range. With a range of -6 to 6, a request
     * of 8 logs the maximum warning and -7 logs the minimum warning; in both cases the device
     * value is kept.
     */
    private void applyExposureCompensation() {
        if (exposureCompensation != null) {
            int minCompensation = parameters.getMinExposureCompensation();

            if (exposureCompensation >= minCompensation) {
                int maxCompensation = parameters.getMaxExposureCompensation();

                if (exposureCompensation <= maxCompensation) {
                    parameters.setExposureCompensation(exposureCompensation);
                    Log.i(LOG_TAG, "Exposure compensation level set to: %d.", exposureCompensation);
                } else {
                    Log.w(LOG_TAG, "Exposure compensation level (%d) is larger than the maximum level (%d)",
                            exposureCompensation, maxCompensation);
                }
            } else {
                Log.w(LOG_TAG, "Exposure compensation level (%d) is smaller than the minimum level (%d)",
                        exposureCompensation, minCompensation);
            }
        }
    }

    /**
     * Same check-then-set pattern as the colour effect, applied to the flash mode.
     */
    private void applyFlashMode() {
        if (flashMode != null) {
            List<String> flashModes = parameters.getSupportedFlashModes();
            String value = (String) nameTranslator.translate(flashMode);

            Log.i(LOG_TAG, "Available flash modes: %s.", StringUtil.convertToString(flashModes));

            if (hasAnyModes(flashModes)) {
                if (isSupportedValue(value, flashModes)) {
                    parameters.setFlashMode(value);
                    Log.i(LOG_TAG, "Flash mode set to: \"%s\".", value);
                } else {
                    Log.e(LOG_TAG, "Parameter \"%s\" is not a supported value.", value);
                }
            } else {
                Log.w(LOG_TAG, "No flash modes available.");
            }
        }
    }

    /**
     * Formats each entry as width x height with Locale.ROOT, so the digits stay ASCII whatever the
     * device locale. The array is sized from size() and filled in iterator order.
     */
    private String[] toSizeStrings(List<Resolution> resolutions) {
        int length = resolutions != null ? resolutions.size() : 0;

        Iterator<Resolution> it = resolutions.iterator();
        String[] sizeStrings = new String[length];

        int index = 0;
        while (it.hasNext()) {
            Resolution r = it.next();
            sizeStrings[index] = String.format(Locale.ROOT, "%dx%d", r.width, r.height);

            index++;
        }

        return sizeStrings;
    }

    /**
     * Unlike the other setters, this one queries the device even when nothing was requested. An
     * empty inherited focusModes list means the single focusMode is used; otherwise that list is a
     * priority order.
     */
    private void applyFocusMode() {
        List<String> focusModes = parameters.getSupportedFocusModes();

        if (hasAnyModes(focusModes)) {
            Log.i(LOG_TAG, "Available focus modes: %s.", StringUtil.convertToString(focusModes));

            if (this.focusModes.isEmpty()) {
                if (focusMode != null) {
                    String value = (String) nameTranslator.translate(focusMode);

                    if (isSupportedValue(value, focusModes)) {
                        parameters.setFocusMode(value);
                        Log.i(LOG_TAG, "Focus mode set to: \"%s\".", value);
                    } else {
                        Log.e(LOG_TAG, "Parameter \"%s\" is not a supported value.", value);
                    }
                }
            } else {
                boolean focusModeSet = false;
                Iterator<Parameter.FocusMode> it = this.focusModes.iterator();

                // The loop stops at the first supported entry. With preferences [A, B] on a device
                // that supports only B, A is logged as unsupported together with the available
                // list, then B is set. If nothing matches, the device's current focus mode stays.
                while (!focusModeSet && it.hasNext()) {
                    Parameter.FocusMode fm = it.next();
                    String value = (String) nameTranslator.translate(fm);

                    if (isSupportedValue(value, focusModes)) {
                        parameters.setFocusMode(value);
                        Log.i(LOG_TAG, "Focus mode set to: \"%s\".", value);
                        focusModeSet = true;
                    } else {
                        Log.e(LOG_TAG, "Parameter \"%s\" is not a supported value.", value);
                        Log.e(LOG_TAG, "Available focus modes: %s.", StringUtil.convertToString(focusModes));
                    }
                }
            }

        } else {
            Log.w(LOG_TAG, "No focus modes available.");
        }
    }

    private void applyJpegQuality() {
        if (jpegQualityLevel != null) {
            // The range 0 to 100 is inclusive: 100 is set, while 101 or -1 is logged and the
            // current quality is kept. Success is not logged.
            if (jpegQualityLevel < 0 || jpegQualityLevel > 100) {
                Log.e(LOG_TAG, "JPEG Quality level is out of range (%d), it must be between 0 and 100.", jpegQualityLevel);
            } else {
                parameters.setJpegQuality(jpegQualityLevel);
            }
        }
    }

    /**
     * An empty or null request does nothing. Requested areas beyond the device's limit are
     * dropped, not merged.
     */
    private void applyMeteringAreas() {
        if (meteringAreas != null && !meteringAreas.isEmpty()) {
            final int maxMeteringAreas = parameters.getMaxNumMeteringAreas();
            final int setMeteringAreas = meteringAreas.size();

            // A maximum of zero means the device accepts no metering areas.
            if (maxMeteringAreas > 0) {
                // With 5 areas declared and 3 supported, the first 3 in list order are set and the
                // last 2 are ignored.
                final int areasToSet = setMeteringAreas > maxMeteringAreas ? maxMeteringAreas : setMeteringAreas;

                if (setMeteringAreas > maxMeteringAreas) {
                    Log.w(LOG_TAG, "There are more metering areas (%d) declared than supported (%d), %d will be set.", setMeteringAreas, maxMeteringAreas, areasToSet);
                }

                List<android.hardware.Camera.Area> nativeAreas = new ArrayList<android.hardware.Camera.Area>();

                for (int i = 0; i < areasToSet; i++) {
                    MeteringArea area = meteringAreas.get(i);
                    // MeteringArea holds an origin plus a size, while Rect takes edges, so right
                    // and bottom are the origin plus the extent: x 10, y 20, width 100, height 50
                    // become Rect(10, 20, 110, 70). The coordinates are passed through unchanged.
                    Rect r = new Rect(area.x, area.y, area.x + area.width, area.y + area.height);
                    android.hardware.Camera.Area nativeArea = new android.hardware.Camera.Area(r, area.weight);
                    nativeAreas.add(nativeArea);
                }

                parameters.setMeteringAreas(nativeAreas);
            } else {
                Log.w(LOG_TAG, "Metering areas are not supported.");
            }
        }
    }

    /**
     * Only runs when a picture size was requested. An empty picture size list falls back to the
     * preview sizes.
     */
    private void applyPictureSize() {
        if (preferredPictureResolution != null) {
            List<Resolution> pictureResolutions = convertSizes(parameters.getSupportedPictureSizes());
            List<Resolution> previewResolutions = convertSizes(parameters.getSupportedPreviewSizes());

            if (pictureResolutions.isEmpty()) {
                Log.w(LOG_TAG, "Picture resolution list empty, fallback to preview resolution list.");
                pictureResolutions = previewResolutions;
            }

            Log.i(LOG_TAG, "Available picture resolution list: %s", formatResolutions(pictureResolutions));

            Resolution resolution = captureResolutionSelectionStrategy.select(pictureResolutions, preferredPictureResolution);

            // The strategy's pick is checked against the same list it was given, so a size outside
            // it is logged and not set.
            if (containsResolution(resolution, pictureResolutions)) {
                parameters.setPictureSize(resolution.width, resolution.height);
                Log.i(LOG_TAG, "Picture resolution set to %dx%d", resolution.width, resolution.height);
            } else {
                Log.w(LOG_TAG, "Picture resolution %dx%d is not supported.", resolution.width, resolution.height);
            }
        }
    }

    /**
     * Preview sizes are the only candidates here and there is no fallback list; the preview
     * strategy picks from them and the result is checked before it is set.
     */
    private void applyPreviewSize() {
        if (preferredPreviewResolution != null) {
            List<Resolution> previewResolutions = convertSizes(parameters.getSupportedPreviewSizes());

            Log.i(LOG_TAG, "Available preview resolution list: %s", formatResolutions(previewResolutions));

            Resolution resolution = previewResolutionSelectionStrategy.select(previewResolutions, preferredPreviewResolution);

            if (containsResolution(resolution, previewResolutions)) {
                parameters.setPreviewSize(resolution.width, resolution.height);
                Log.i(LOG_TAG, "Preview resolution set to %dx%d", resolution.width, resolution.height);
            } else {
                Log.w(LOG_TAG, "Preview resolution %dx%d is not supported.", resolution.width, resolution.height);
            }
        }
    }

    /**
     * Uses captureResolutionSelectionStrategy, like pictures, and falls back to preview sizes when
     * the video list is empty. An accepted size is only stored in selectedVideoResolution; nothing
     * is written to the parameters.
     */
    private void applyVideoSize() {
        if (preferredVideoResolution != null) {
            List<Resolution> previewResolutions = convertSizes(parameters.getSupportedPreviewSizes());
            List<Resolution> resolutions = convertSizes(parameters.getSupportedVideoSizes());

            if (resolutions.isEmpty()) {
                Log.w(LOG_TAG, "Video resolution list empty, fallback to preview resolution list.");
                resolutions = previewResolutions;
            }

            Log.i(LOG_TAG, "Available video resolution list: %s", formatResolutions(resolutions));
            Resolution resolution = captureResolutionSelectionStrategy.select(resolutions, preferredVideoResolution);

            if (containsResolution(resolution, resolutions)) {
                selectedVideoResolution = resolution;
                Log.i(LOG_TAG, "Video resolution set to %dx%d", resolution.width, resolution.height);
            } else {
                Log.w(LOG_TAG, "Video resolution %dx%d is not supported.", resolution.width, resolution.height);
            }
        }
    }

    /**
     * Same check-then-set pattern, applied to the scene mode.
     */
    private void applySceneMode() {
        if (sceneMode != null) {
            List<String> sceneModes = parameters.getSupportedSceneModes();

            Log.i(LOG_TAG, "Available scene modes: %s.", StringUtil.convertToString(sceneModes));

            String value = (String) nameTranslator.translate(sceneMode);

            if (hasAnyModes(sceneModes)) {
                if (isSupportedValue(value, sceneModes)) {
                    parameters.setSceneMode(value);
                    Log.i(LOG_TAG, "Scene mode set to: \"%s\".", value);
                } else {
                    Log.e(LOG_TAG, "Parameter \"%s\" is not a supported value.", value);
                }
            } else {
                Log.w(LOG_TAG, "No scene modes available.");
            }
        }
    }

    /**
     * Same check-then-set pattern, applied to white balance.
     */
    private void applyWhiteBalance() {
        if (whiteBalanceMode != null) {
            List<String> whiteBalanceModes = parameters.getSupportedWhiteBalance();

            Log.i(LOG_TAG, "Available white balance modes: %s.", StringUtil.convertToString(whiteBalanceModes));
            String value = (String) nameTranslator.translate(whiteBalanceMode);

            if (hasAnyModes(whiteBalanceModes)) {
                if (isSupportedValue(value, whiteBalanceModes)) {
                    parameters.setWhiteBalance(value);
                    Log.i(LOG_TAG, "White balance mode set to: \"%s\".", value);
                } else {
                    Log.e(LOG_TAG, "Parameter \"%s\" is not a supported value.", value);
                }
            } else {
                Log.w(LOG_TAG, "No white balance modes available.");
            }
        }
    }

    /**
     * A getMaxZoom of 0 is treated as no zoom support. Valid levels run from 0 to maxZoom
     * inclusive, so with a maximum of 30, level 30 is set and 31 is rejected.
     */
    private void applyZoom() {
        if (zoomLevel != null) {
            int maxZoom = parameters.getMaxZoom();

            if (maxZoom == 0) {
                Log.e(LOG_TAG, "Zoom not supported on this device.");
            } else if (zoomLevel < 0 || zoomLevel > maxZoom) {
                Log.e(LOG_TAG, "Zoom level is out of range (%d), it must be between 0 and %d.", zoomLevel, maxZoom);
            } else {
                Log.i(LOG_TAG, "Setting zoom level to %d", zoomLevel);
                parameters.setZoom(zoomLevel);
            }
        }
    }

    @Override
    public void apply() {
        // Sends the edited parameters to the camera. Without a prior build(), only the values read
        // at construction are sent.
        camera.setParameters(parameters);
    }

    @Override
    public void apply(final CameraAction afterSet) {
        // Like apply(), but passes afterSet to the camera together with the parameters.
        camera.setParametersAndRun(parameters, afterSet);
    }

    @Override
    public ParametersBuilder build() {
        // Each step only edits the local parameters object and logs problems rather than throwing,
        // except when a null translation reaches isSupportedValue. The order is fixed, calling
        // build() again re-applies the requests onto the already edited object, and returning this
        // lets apply() be chained.
        applyAntibanding();
        applyColorEffect();
        applyExposureCompensation();
        applyFlashMode();
        applyFocusMode();
        applyJpegQuality();
        applyMeteringAreas();
        applyPictureSize();
        applyPreviewSize();
        applyVideoSize();
        applySceneMode();
        applyWhiteBalance();
        applyZoom();

        return this;
    }

    @Override
    public Resolution getSelectedPictureResolution() {
        // Read back from the parameters, so after build() this is the chosen size, or the size
        // read at construction if none was requested or accepted.
        return Resolution.from(parameters.getPictureSize());
    }

    @Override
    public Resolution getSelectedPreviewResolution() {
        // Read back from the parameters in the same way as the picture size.
        return Resolution.from(parameters.getPreviewSize());
    }

    /**
     * The camera's parameters hold no video size, so the one chosen by build() is kept here. It
     * returns the picture size if none was requested.
     */
    @Override
    public Resolution getSelectedVideoResolution() {
        return selectedVideoResolution != null ? selectedVideoResolution : Resolution.from(parameters.getPictureSize());
    }

    /**
     * Field initialisers run before the constructor body, so this is ready before build() can be
     * called. It turns the library's parameter enums into the values compared against the device's
     * supported lists.
     */
    private final ParameterNameTranslator nameTranslator = new ParameterNameTranslatorImpl();
}
