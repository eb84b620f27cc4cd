/*
 * Pairs raw image bytes with the size and format needed to decode them; the fields are final, but
 * the constructor keeps the array it is given rather than a copy.
 */
package com.talbetro.camera.picture;

import com.talbetro.camera.resolution.Resolution;

/**
 * An image from the camera: its bytes, its size and its format, an android.graphics.ImageFormat
 * constant (NV21 for preview frames, JPEG for pictures).
 */
public class Picture {

    public final byte[] data;
    public final Resolution resolution;
    public final int format;

    public Picture(byte[] data, Resolution resolution, int format) {
        this.data = data;
        this.resolution = resolution;
        this.format = format;
    }
}
