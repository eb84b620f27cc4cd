/*
 * Tests BidiCodeManager with the ZXing finder wrapped in a counter, placements read from resources
 * and synthetic frames holding one QR code. The counter shows whether a search ran at all. The
 * tests check that faces and documents with no placed code are not searched, that a found code is
 * returned once, and that searches stop once every code is found. They also cover the Bitmap path
 * and that the finder decodes only the formats it is asked for.
 */
package com.talbetro.bidicode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talbetro.bidicode.dependencies.BidiCodeFinder;
import com.talbetro.bidicode.dependencies.ResourceBidiCodePlacementsProvider;
import com.talbetro.bidicode.dependencies.VDLoggerBidiCodeLogger;
import com.talbetro.bidicode.dependencies.ZXingBidiCodeFinder;
import com.talbetro.bidicode.entities.BidiCodeInfo;
import com.talbetro.bidicode.entities.BidiCodeRegion;
import com.talbetro.bidicode.entities.BidiCodeType;
import com.talbetro.bidicode.entities.RawBidiCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BidiCodeManagerTest {
    /**
     * Every synthetic frame is 640x480; the 200x200 code at offset 100 ends at 300, so it fits
     * inside.
     */
    private static final int W = 640, H = 480;
    private static final List<String> ES_ID = Collections.singletonList("ES_IDCard_2015");

    private final Context context = RuntimeEnvironment.getApplication();
    private final ZXingBidiCodeFinder zxing = new ZXingBidiCodeFinder();
    /**
     * Counts calls to either finder overload, so the tests can tell whether the manager submitted
     * a search or skipped it.
     */
    private int searches;
    private final BidiCodeFinder countingFinder = new BidiCodeFinder() {
        @Override
        public List<RawBidiCode> search(Bitmap bitmap, List<? extends BidiCodeType> types) {
            searches++;
            return zxing.search(bitmap, types);
        }

        @Override
        public List<RawBidiCode> search(byte[] yuv, int width, int height, List<? extends BidiCodeType> types) {
            searches++;
            return zxing.search(yuv, width, height, types);
        }
    };
    /**
     * Which face and document get searched is decided by the placements bundled as resources.
     */
    private final BidiCodeManager manager = new BidiCodeManager(
            countingFinder, new ResourceBidiCodePlacementsProvider(), new VDLoggerBidiCodeLogger());

    private static BitMatrix qr(String text) throws Exception {
        // QRCodeWriter adds a light quiet zone inside the 200x200 matrix, which blends into the
        // white frame around it.
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
    }

    /** An NV21 frame: white Y plane with the code's dark modules at (100, 100), neutral chroma. */
    private static byte[] nv21(BitMatrix code) {
        // NV21 is a full-size Y plane followed by interleaved chroma at a quarter of the
        // resolution: 640 * 480 * 3 / 2 = 460800 bytes.
        byte[] frame = new byte[W * H * 3 / 2];
        // Fills the whole buffer with neutral chroma first; the next line then overwrites only the
        // Y plane with white.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, W * H, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Writes luma only: module (x, y) goes to row 100 + y, column 100 + x, at
                    // index (100 + y) * 640 + 100 + x.
                    frame[(100 + y) * W + 100 + x] = 0;
                }
            }
        }
        return frame;
    }

    private static BidiCodeInfo reverseQr(String text) {
        // The form a found code must equal: reverse face, QR_CODE by ordinal and the decoded text,
        // with a default region and 0f.
        return new BidiCodeInfo(new BidiCodeRegion(), 0f, BidiCodeManager.REVERSE,
                BidiCodeType.QR_CODE.ordinal(), text);
    }

    @Test
    public void nv21FrameCodeIsFoundKeptOnceAndStopsTheSearches() throws Exception {
        byte[] frame = nv21(qr("ES-12345678Z"));
        // Nothing placed on the obverse, nor on a passport: no search is submitted.
        manager.searchBidiCodesInFrame(context, frame, W, H, BidiCodeManager.OBVERSE, ES_ID);
        manager.searchBidiCodesInFrame(context, frame, W, H, BidiCodeManager.REVERSE,
                Collections.singletonList("ES_Passport_2003"));
        // The wait also acts as the sync point, so the count below is read only after any pending
        // search has settled.
        assertTrue(manager.waitUntilLastSearchCompletesAndGetFoundCodes().isEmpty());
        assertEquals(0, searches);

        manager.searchBidiCodesInFrame(context, frame, W, H, BidiCodeManager.REVERSE, ES_ID);
        assertEquals(Collections.singletonList(reverseQr("ES-12345678Z")),
                manager.waitUntilLastSearchCompletesAndGetFoundCodes());
        // A single QR on the reverse of the ID card is all the placements ask for, so this one hit
        // completes every requested document.
        assertTrue(manager.areAllCodesFoundForAllDocuments());
        assertEquals(1, searches);

        // All found: later frames run no search and the code is reported once.
        manager.searchBidiCodesInFrame(context, frame, W, H, BidiCodeManager.REVERSE, ES_ID);
        // Found again, the code is still listed once, not twice.
        assertEquals(Collections.singletonList(reverseQr("ES-12345678Z")),
                manager.waitUntilLastSearchCompletesAndGetFoundCodes());
        // Still 1: once all codes are found, the new frame reaches no finder call.
        assertEquals(1, searches);
    }

    @Test
    public void emptyFrameFindsNothingAndBitmapFrameFindsTheCode() throws Exception {
        // BitMatrix(1) has no dark module, so the frame is plain white and nothing decodes, but
        // the search still runs and counts once.
        manager.searchBidiCodesInFrame(context, nv21(new BitMatrix(1)), W, H, BidiCodeManager.REVERSE, ES_ID);
        assertTrue(manager.waitUntilLastSearchCompletesAndGetFoundCodes().isEmpty());
        // Nothing was found, so the documents stay incomplete and the bitmap search below is not
        // skipped.
        assertFalse(manager.areAllCodesFoundForAllDocuments());

        BitMatrix code = qr("bitmap code");
        // Same layout as the NV21 frame, but drawn into an ARGB bitmap, so the code goes through
        // the Bitmap overload of the finder.
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    bitmap.setPixel(100 + x, 100 + y, Color.BLACK);
                }
            }
        }
        manager.searchBidiCodesInBitmapFrame(context, bitmap, BidiCodeManager.REVERSE, ES_ID);
        assertEquals(Collections.singletonList(reverseQr("bitmap code")),
                manager.waitUntilLastSearchCompletesAndGetFoundCodes());
        // One call for the empty frame plus one for the bitmap.
        assertEquals(2, searches);
    }

    @Test
    public void finderLooksOnlyForTheRequestedFormats() throws Exception {
        byte[] frame = nv21(qr("only qr"));
        // The frame holds a QR code, but with only PDF_417 and AZTEC requested, nothing may be
        // reported.
        assertTrue(zxing.search(frame, W, H, Arrays.asList(BidiCodeType.PDF_417, BidiCodeType.AZTEC)).isEmpty());
        assertEquals(Collections.singletonList(new RawBidiCode(BidiCodeType.QR_CODE, "only qr")),
                zxing.search(frame, W, H, Collections.singletonList(BidiCodeType.QR_CODE)));
    }
}
