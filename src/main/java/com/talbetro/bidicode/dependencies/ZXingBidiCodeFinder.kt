/*
 * Adapts ZXing to the BidiCodeFinder contract. Both search overloads wrap their input in a ZXing
 * luminance source and pass it to decode. decode limits the reader to the requested formats, runs
 * a multiple-barcode reader over a locally thresholded image, and maps each result back to a
 * BidiCodeType.
 */
package com.talbetro.bidicode.dependencies

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import com.talbetro.bidicode.entities.BidiCodeType
import com.talbetro.bidicode.entities.RawBidiCode

/**
 * Finds codes with ZXing, looking only for the requested formats. Several codes in one frame are
 * all returned, each text once.
 */
class ZXingBidiCodeFinder : BidiCodeFinder {

    companion object {
        /**
         * Used in both directions: forward to build the format hint, and backward to turn a
         * result's format into a type. Each ZXing format appears once, so the reverse lookup finds
         * a single type.
         */
        private val FORMATS = mapOf(
            BidiCodeType.QR_CODE to BarcodeFormat.QR_CODE,
            BidiCodeType.PDF_417 to BarcodeFormat.PDF_417,
            BidiCodeType.DATA_MATRIX to BarcodeFormat.DATA_MATRIX,
            BidiCodeType.AZTEC to BarcodeFormat.AZTEC,
        )
    }

    override fun search(bitmap: Bitmap, types: List<BidiCodeType>): List<RawBidiCode> {
        // getPixels copies width × height ARGB values row by row with stride width, so a 100×50
        // bitmap fills 5000 ints.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return decode(RGBLuminanceSource(bitmap.width, bitmap.height, pixels), types)
    }

    override fun search(yuv: ByteArray, width: Int, height: Int, types: List<BidiCodeType>): List<RawBidiCode> {
        // The crop covers the whole frame, and the final false means the frame is not mirrored
        // horizontally.
        return decode(PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false), types)
    }

    private fun decode(source: LuminanceSource, types: List<BidiCodeType>): List<RawBidiCode> {
        // With no format hint ZXing would try every format, so no type means nothing to look for.
        if (types.isEmpty()) return emptyList()
        // getValue would throw for a type without an entry, but all four BidiCodeType values have
        // one.
        val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to types.map { FORMATS.getValue(it) })
        val results = try {
            // When the frame holds no code of the hinted formats, decodeMultiple throws
            // NotFoundException, which becomes an empty list.
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (e: NotFoundException) {
            return emptyList()
        }
        // mapNotNull drops any result whose format has no entry in FORMATS.
        return results.mapNotNull { result ->
            FORMATS.entries.firstOrNull { it.value == result.barcodeFormat }?.let { RawBidiCode(it.key, result.text) }
        }
    }
}
