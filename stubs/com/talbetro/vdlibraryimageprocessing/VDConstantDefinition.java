/*
 * Enums without behaviour; ValiDas chooses the TemplateProximity value and always sends
 * RECTANGLE_BOX_OBVERSE.
 */
package com.talbetro.vdlibraryimageprocessing;

/**
 * STAND-IN for the maker's image-processing library (no registry serves it): the constants its
 * callbacks carry.
 */
public final class VDConstantDefinition {

    private VDConstantDefinition() {
    }

    /**
     * The analysis that found the document.
     */
    public enum AnalysisType {
        RECTANGLE_BOX_OBVERSE
    }

    /**
     * Where the light document box stands against the guide rectangle (see ValiDas.analyzeFrame).
     */
    public enum TemplateProximity {
        /** The frame or the guide could not be read. */
        ERROR,
        /** No document box, or one whose centre lies outside the guide. */
        NOT_FOUND,
        /** The box covers less than half the guide's area. */
        EXTREMELY_FAR,
        /** The box fits the guide. */
        CORRECT,
        /** The box covers more than 1.2 times the guide's area or touches the frame's edges. */
        EXTREMELY_CLOSE
    }
}
