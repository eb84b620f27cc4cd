package com.talbetro.camera.parameter;

/**
 * Gives the camera system's own value for a mode of {@link Parameter}.
 */
public interface ParameterNameTranslator {

    /**
     * @param mode A constant of one of the enums in {@link Parameter}.
     * @return The camera system's value (a String for android.hardware.Camera), or null when the
     *         system has none.
     */
    Object translate(Enum<?> mode);
}
