/*
 * Checks that writing document-capture metadata into a JPEG sets Software to the given string, the
 * image description to the artifact class, and a JSON user comment that names the module and lists
 * the 2-D codes. It also checks that bytes appended after the JPEG data survive. The input is a
 * real JPEG compressed from a bitmap followed by a 32-byte trailer, and the output is read back
 * from memory with ExifInterface. A byte array that is not a JPEG makes the writer throw
 * IllegalStateException.
 */
package com.talbetro.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.robolectric.RuntimeEnvironment;

import com.talbetro.bidicode.BidiCodeManager;
import com.talbetro.bidicode.entities.BidiCodeInfo;
import com.talbetro.bidicode.entities.BidiCodeRegion;
import com.talbetro.bidicode.entities.BidiCodeType;
import com.talbetro.metadata.entities.ArtifactClass;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ExifMetadataIOTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void writtenMetadataReadsBackAndKeepsTheTrailingBytes() throws Exception {
        // A uniform grey bitmap is enough, because only the JPEG container is inspected, not the
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] trailer = new byte[32];
        Arrays.fill(trailer, (byte) 7);
        // copyOf pads the JPEG with zeros to n+32 bytes for an n-byte JPEG, and arraycopy then
        // fills positions n to n+31 with the 7s.
        byte[] signed = Arrays.copyOf(jpeg.toByteArray(), jpeg.size() + trailer.length);
        System.arraycopy(trailer, 0, signed, jpeg.size(), trailer.length);
        // One QR code on the reverse side; its type goes in as an ordinal and must come back in
        // the JSON as the enum name QR_CODE.
        BidiCodeInfo code = new BidiCodeInfo(new BidiCodeRegion(), 0f, BidiCodeManager.REVERSE,
                BidiCodeType.QR_CODE.ordinal(), "ES-12345678Z");

        byte[] out = ExifMetadataIO.writeDocumentCaptureMetadata(context, "4.8.0", signed,
                Collections.singletonList(code), ArtifactClass.DOCUMENT_REVERSE);

        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(out));
        assertEquals("4.8.0", exif.getAttribute(ExifInterface.TAG_SOFTWARE));
        assertEquals("document-reverse", exif.getAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION));
        JSONObject comment = new JSONObject(exif.getAttribute(ExifInterface.TAG_USER_COMMENT));
        assertEquals("sdk-document-capture", comment.getString("module"));
        JSONArray codes = comment.getJSONArray("bidi-code");
        assertEquals(1, codes.length());
        assertEquals("QR_CODE", codes.getJSONObject(0).getString("type"));
        assertEquals(BidiCodeManager.REVERSE, codes.getJSONObject(0).getInt("side"));
        assertEquals("ES-12345678Z", codes.getJSONObject(0).getString("rawText"));
        // The last 32 bytes of the output must still be the trailer, so the writer keeps whatever
        // followed the image data.
        assertArrayEquals(trailer, Arrays.copyOfRange(out, out.length - trailer.length, out.length));
    }

    @Test(expected = IllegalStateException.class)
    public void notAJpegThrowsIllegalState() {
        // Three bytes carry no JPEG header; the writer must reject them with IllegalStateException
        // rather than return them.
        ExifMetadataIO.writeDocumentCaptureMetadata(context, "4.8.0", new byte[]{1, 2, 3},
                Collections.<BidiCodeInfo>emptyList(), ArtifactClass.DOCUMENT_OBVERSE);
    }
}
