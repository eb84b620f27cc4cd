/*
 * Enum with just two values, portrait and landscape, and no other orientation.
 */
package com.talbetro.display;

/**
 * Orientation of the screen a capture runs in.
 */
public enum DisplayOrientation {
    PORTRAIT,
    LANDSCAPE
}
