/*
 * Maps each constant of Parameter's mode enums to the matching android.hardware.Camera.Parameters
 * string. The map is filled once when the class loads and only read afterwards, and translate is a
 * plain lookup, so a constant without an entry yields null, the interface's answer for a mode the
 * system lacks.
 */
package com.talbetro.camera.one;

import android.hardware.Camera.Parameters;

import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.parameter.ParameterNameTranslator;

import java.util.HashMap;
import java.util.Map;

/**
 * Translates the modes of {@link Parameter} into the String values of android.hardware.Camera.
 */
class ParameterNameTranslatorImpl implements ParameterNameTranslator {

    /**
     * Keyed by Enum<?> so constants of all six enums share one map; each constant is its own
     * object, so constants of different enums never collide. A constant added to Parameter without
     * an entry here translates to null.
     */
    private static final Map<Enum<?>, String> VALUES = new HashMap<>();

    static {
        VALUES.put(Parameter.AntiBandingMode.AUTO, Parameters.ANTIBANDING_AUTO);
        VALUES.put(Parameter.AntiBandingMode.HZ_50, Parameters.ANTIBANDING_50HZ);
        VALUES.put(Parameter.AntiBandingMode.HZ_60, Parameters.ANTIBANDING_60HZ);
        VALUES.put(Parameter.AntiBandingMode.OFF, Parameters.ANTIBANDING_OFF);

        VALUES.put(Parameter.ColorEffectMode.NONE, Parameters.EFFECT_NONE);
        VALUES.put(Parameter.ColorEffectMode.MONO, Parameters.EFFECT_MONO);

        VALUES.put(Parameter.FlashMode.AUTO, Parameters.FLASH_MODE_AUTO);
        VALUES.put(Parameter.FlashMode.OFF, Parameters.FLASH_MODE_OFF);
        VALUES.put(Parameter.FlashMode.ON, Parameters.FLASH_MODE_ON);
        VALUES.put(Parameter.FlashMode.TORCH, Parameters.FLASH_MODE_TORCH);

        // This is the same string CameraOneCameraQuery looks for when it prefers autofocus.
        VALUES.put(Parameter.FocusMode.AUTO, Parameters.FOCUS_MODE_AUTO);
        VALUES.put(Parameter.FocusMode.CONTINUOUS_PICTURE, Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        VALUES.put(Parameter.FocusMode.FIXED, Parameters.FOCUS_MODE_FIXED);
        VALUES.put(Parameter.FocusMode.MACRO, Parameters.FOCUS_MODE_MACRO);

        VALUES.put(Parameter.SceneMode.AUTO, Parameters.SCENE_MODE_AUTO);
        VALUES.put(Parameter.SceneMode.BARCODE, Parameters.SCENE_MODE_BARCODE);
        VALUES.put(Parameter.SceneMode.NIGHT, Parameters.SCENE_MODE_NIGHT);

        VALUES.put(Parameter.WhiteBalanceMode.AUTO, Parameters.WHITE_BALANCE_AUTO);
        VALUES.put(Parameter.WhiteBalanceMode.DAYLIGHT, Parameters.WHITE_BALANCE_DAYLIGHT);
        VALUES.put(Parameter.WhiteBalanceMode.FLUORESCENT, Parameters.WHITE_BALANCE_FLUORESCENT);
        VALUES.put(Parameter.WhiteBalanceMode.INCANDESCENT, Parameters.WHITE_BALANCE_INCANDESCENT);
    }

    /**
     * The result is always a String from the map, or null.
     */
    @Override
    public Object translate(Enum<?> mode) {
        return VALUES.get(mode);
    }
}
