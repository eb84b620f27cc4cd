/*
 * Groups the camera-system-neutral mode enums under one holder that cannot be instantiated; a
 * ParameterNameTranslator turns each constant into a system's own value, so a new constant needs a
 * matching entry there.
 */
package com.talbetro.camera.parameter;

/**
 * The camera modes a {@link ParametersBuilder} sets, independent of the camera system.
 */
public final class Parameter {

    private Parameter() {
    }

    public enum AntiBandingMode {
        AUTO,
        HZ_50,
        HZ_60,
        OFF
    }

    public enum ColorEffectMode {
        NONE,
        MONO
    }

    public enum FlashMode {
        AUTO,
        OFF,
        ON,
        TORCH
    }

    public enum FocusMode {
        AUTO,
        CONTINUOUS_PICTURE,
        FIXED,
        MACRO
    }

    public enum SceneMode {
        AUTO,
        BARCODE,
        NIGHT
    }

    public enum WhiteBalanceMode {
        AUTO,
        DAYLIGHT,
        FLUORESCENT,
        INCANDESCENT
    }
}
