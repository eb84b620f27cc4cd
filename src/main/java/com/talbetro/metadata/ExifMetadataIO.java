/*
 * Takes JPEG bytes and writes them to a temporary file in the cache directory. ExifInterface adds
 * three tags to that file, and the rewritten file is read back, so callers only ever handle byte
 * arrays. toJson builds the user comment from the found codes. The temporary file is removed in
 * finally whether the rewrite succeeded or not.
 */
package com.talbetro.metadata;

import android.content.Context;
import android.media.ExifInterface;

import com.talbetro.bidicode.entities.BidiCodeInfo;
import com.talbetro.bidicode.entities.BidiCodeType;
import com.talbetro.metadata.entities.ArtifactClass;
import com.talbetro.metadata.entities.ScanFeature;
import com.talbetro.metadata.entities.SdkModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/**
 * Writes the capture metadata into the EXIF of a JPEG image.
 */
public final class ExifMetadataIO {

    private static final String MODULE_KEY = "module";

    private ExifMetadataIO() {
    }

    /**
     * Writes the metadata of a document capture: the SDK version in TAG_SOFTWARE, the artifact
     * class name in TAG_IMAGE_DESCRIPTION, and in TAG_USER_COMMENT a JSON object holding the module
     * key under "module" and, under the BIDI_CODE feature key, the found codes as objects with
     * "type" (BidiCodeType name), "side", "rotation" and "rawText".
     *
     * @param context       Context whose cache directory holds the image while it is rewritten.
     * @param version       SDK version.
     * @param jpeg          JPEG image.
     * @param foundCodes    Codes found on the document.
     * @param artifactClass Kind of image.
     * @return the JPEG image with the metadata.
     * @throws IllegalStateException when the image can not be rewritten.
     */
    public static byte[] writeDocumentCaptureMetadata(Context context, String version, byte[] jpeg,
                                                      List<BidiCodeInfo> foundCodes, ArtifactClass artifactClass) {
        // The file stays null until createTempFile succeeds, so finally deletes only a file that
        // was actually created.
        File file = null;
        try {
            file = File.createTempFile("metadata", ".jpg", context.getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
            }
            // ExifInterface saves only into a file or descriptor it was opened on, not into a byte
            // array, which is why the bytes pass through a file.
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_SOFTWARE, version);
            exif.setAttribute(ExifInterface.TAG_IMAGE_DESCRIPTION, artifactClass.getClassName());
            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, toJson(foundCodes).toString());
            // saveAttributes rewrites the file in place, so reading it back afterwards picks up
            // the new tags.
            exif.saveAttributes();
            return Files.readAllBytes(file.toPath());
        } catch (IOException | JSONException e) {
            // IO and JSON failures are wrapped here with their cause. Other runtime exceptions
            // pass through unwrapped, such as a type index out of range in toJson.
            throw new IllegalStateException("Could not write the capture metadata", e);
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    private static JSONObject toJson(List<BidiCodeInfo> foundCodes) throws JSONException {
        JSONArray codes = new JSONArray();
        for (BidiCodeInfo code : foundCodes) {
            // getType indexes BidiCodeType.values(), so it must lie between 0 and the number of
            // constants minus 1. The rotation goes through put(String, double), which throws
            // JSONException for NaN or infinity.
            codes.put(new JSONObject()
                    .put("type", BidiCodeType.values()[code.getType()].name())
                    .put("side", code.getSide())
                    .put("rotation", (double) code.getRotation())
                    .put("rawText", code.getRawText()));
        }
        return new JSONObject()
                .put(MODULE_KEY, SdkModule.SDK_DOCUMENT_CAPTURE.getKey())
                .put(ScanFeature.BIDI_CODE.getKey(), codes);
    }
}
