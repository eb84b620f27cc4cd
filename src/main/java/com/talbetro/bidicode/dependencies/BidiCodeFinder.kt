package com.talbetro.bidicode.dependencies

import android.graphics.Bitmap
import com.talbetro.bidicode.entities.BidiCodeType
import com.talbetro.bidicode.entities.RawBidiCode

/**
 * Decodes the codes of the given types in one frame.
 */
interface BidiCodeFinder {
    /**
     * Returns the codes of the given types found in the bitmap, empty when none.
     */
    fun search(bitmap: Bitmap, types: List<BidiCodeType>): List<RawBidiCode>

    /**
     * Returns the codes of the given types found in an NV21 frame of the given size, empty when
     * none. Only the luminance plane is read.
     */
    fun search(yuv: ByteArray, width: Int, height: Int, types: List<BidiCodeType>): List<RawBidiCode>
}
