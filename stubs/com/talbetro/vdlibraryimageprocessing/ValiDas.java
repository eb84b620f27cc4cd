/*
 * Keeps all its state in statics under the class lock, shared until setDelegate or finish.
 * analyzeFrame wraps the NV21 buffer without copying and ranks candidates only for a CORRECT box,
 * using the context from getInstance rather than its argument; it scans bright spots over the
 * whole frame whatever guideRegion is. Callbacks run in a fixed order: templateDistance,
 * documentTypeFound, brightDetected, progress, documentDetected, then fps. The area tests run
 * before the centre test, so a small off-guide box reports EXTREMELY_FAR. For a proportion of
 * 1.585 the window is 1.43 to 1.74, so a 300 by 190 box (1.58) fits.
 */
package com.talbetro.vdlibraryimageprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.TypedValue;

import com.talbetro.display.DisplayOrientation;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the maker's image-processing library (no registry serves it). The detection is
 * computed from the frame it is handed: the bounding box of the light document (see Luma) against
 * the guide rectangle.
 * <ul>
 * <li>templateDistance: ERROR when the frame or the guide can't be read; NOT_FOUND without a box or
 * when the box's centre is outside the guide; EXTREMELY_CLOSE when the box touches the frame's
 * edges or its area is over 1.2 times the guide's; EXTREMELY_FAR when under 0.5 times; else
 * CORRECT.</li>
 * <li>documentTypeFound: the given ids (those with a reverse, for the reverse side) whose
 * proportion is within 10% of the box's long side over its short side, closest first; called
 * when the box is CORRECT and at least one fits.</li>
 * <li>documentDetectionProgressPercentage: rises by 25 for each consecutive frame that is CORRECT
 * with a fitting document and falls to 0 otherwise; at 100 documentDetected(RECTANGLE_BOX_OBVERSE)
 * follows and the progress starts again from 0.</li>
 * <li>finishedFpsCalculation: once, after the first 5 frames, with the mean and standard deviation
 * of their analysis times in milliseconds.</li>
 * <li>brightDetected: the bright spots of the frame (possibly none), in frame coordinates.</li>
 * </ul>
 * setDelegate and finish start the counts afresh.
 */
public final class ValiDas {
    static final double FAR_AREA = 0.5;
    static final double CLOSE_AREA = 1.2;
    static final double PROPORTION_TOLERANCE = 0.1;
    static final int PROGRESS_STEP = 25;
    static final int FPS_FRAMES = 5;

    private static final ValiDas INSTANCE = new ValiDas();
    private static Context context;
    private static float rectangleScale = 1.0f;
    private static IValiDas delegate;
    private static ILogsDelegate logsDelegate;
    private static int progress;
    private static final List<Double> analysisTimes = new ArrayList<>();

    /**
     * Receiver of the detection callbacks.
     */
    public interface IValiDas {
        void documentTypeFound(List<String> documentIds);

        void finishedFpsCalculation(double averageAnalysisTime, double analysisTimeStdDeviation);

        void documentDetected(VDConstantDefinition.AnalysisType analysisType);

        void documentDetectionProgressPercentage(int percentage);

        void faceDetected();

        void faceLost();

        void templateDistance(VDConstantDefinition.TemplateProximity proximity);

        boolean hasFlash();

        void brightDetected(List<Rect> rectangles);
    }

    /**
     * Receiver of what the library logs.
     */
    public interface ILogsDelegate {
        void log(String tag, String message);
    }

    private ValiDas() {
    }

    /**
     * Keeps the application context, whose configuration gives the display orientation.
     */
    public static synchronized ValiDas getInstance(Context context) {
        ValiDas.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return INSTANCE;
    }

    /**
     * Orientation of the kept context's configuration; PORTRAIT before getInstance.
     */
    public static synchronized DisplayOrientation getDisplayOrientation() {
        if (context != null && context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            return DisplayOrientation.LANDSCAPE;
        }
        return DisplayOrientation.PORTRAIT;
    }

    public static synchronized float getRectangleScale() {
        return rectangleScale;
    }

    public static synchronized void setRectangleScale(float scale) {
        rectangleScale = scale;
    }

    public static synchronized void setDelegate(IValiDas receiver) {
        delegate = receiver;
        reset();
    }

    public static synchronized void setLogsDelegate(ILogsDelegate receiver) {
        logsDelegate = receiver;
    }

    /**
     * Gets the documents of the database by country.
     */
    public static Map<String, List<ValiDasDocument>> getCountryDocuments(Context context) {
        return VDDocumentsDB.getAllDocumentsByGroup(context);
    }

    /**
     * Converts density-independent pixels into pixels of the context's display.
     */
    public static int getSizeInPixels(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Finds the light document's box in an image (JPEG, or NV21 of width x height), in the image's
     * own pixel coordinates, as the cut takes it back; null when there is none.
     */
    public static Rect searchDocumentInImage(Context context, Point displaySize, Point correctedDisplaySize,
                                             String documentId, VDDocumentsDB.CaptureSide side,
                                             byte[] frame, int width, int height, int rotation) {
        Luma luma = Luma.of(frame, width, height);
        return luma == null ? null : luma.documentBox();
    }

    /**
     * Returns the JPEG image and its cut: the crop to rect (in the JPEG's pixel coordinates), or
     * without rect to the document box found in the image, or the whole image when there is
     * neither. Empty when the image is no JPEG.
     */
    public static List<byte[]> searchVariousDocumentWithAnalysisAndCutInImage(Context context, Point correctedDisplaySize,
                                                                         byte[] image, int width, int height,
                                                                         int rotation, Rect rect) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
        if (bitmap == null) {
            return new ArrayList<>();
        }
        Rect cut = rect != null ? new Rect(rect) : Luma.of(bitmap).documentBox();
        if (cut == null || !cut.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            cut = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, cut.left, cut.top, cut.width(), cut.height());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Arrays.asList(image, out.toByteArray());
    }

    /**
     * Analyses one preview frame and calls the delegate as the class comment says. guideRegion is
     * in the frame's pixel coordinates. Does nothing without a delegate.
     */
    public static synchronized void analyzeFrame(Context context, byte[] nv21, int width, int height,
                                                 List<String> documentIds, VDDocumentsDB.CaptureSide side,
                                                 Rect guideRegion) {
        IValiDas receiver = delegate;
        if (receiver == null) {
            return;
        }
        long start = System.nanoTime();
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height
                || guideRegion == null || guideRegion.isEmpty()) {
            progress = 0;
            receiver.templateDistance(VDConstantDefinition.TemplateProximity.ERROR);
            return;
        }
        Luma luma = new Luma(width, height, nv21);
        Rect box = luma.documentBox();
        VDConstantDefinition.TemplateProximity proximity = proximity(box, guideRegion, width, height);
        List<String> candidates = proximity == VDConstantDefinition.TemplateProximity.CORRECT
                ? candidates(documentIds, side, box) : new ArrayList<String>();
        List<Rect> brights = luma.brightSpots(null);
        progress = candidates.isEmpty() ? 0 : Math.min(100, progress + PROGRESS_STEP);
        boolean fpsMeasured = false;
        if (analysisTimes.size() < FPS_FRAMES) {
            analysisTimes.add((System.nanoTime() - start) / 1e6);
            fpsMeasured = analysisTimes.size() == FPS_FRAMES;
        }

        receiver.templateDistance(proximity);
        if (!candidates.isEmpty()) {
            receiver.documentTypeFound(candidates);
        }
        receiver.brightDetected(brights);
        receiver.documentDetectionProgressPercentage(progress);
        if (progress == 100) {
            progress = 0;
            log("DOCUMENT_DETECTED", "box " + box + " in guide " + guideRegion + ": " + candidates);
            receiver.documentDetected(VDConstantDefinition.AnalysisType.RECTANGLE_BOX_OBVERSE);
        }
        if (fpsMeasured) {
            double mean = 0;
            for (double time : analysisTimes) {
                mean += time / FPS_FRAMES;
            }
            double variance = 0;
            for (double time : analysisTimes) {
                variance += (time - mean) * (time - mean) / FPS_FRAMES;
            }
            log("FPS_CALCULATION", "mean " + mean + " ms, deviation " + Math.sqrt(variance) + " ms");
            receiver.finishedFpsCalculation(mean, Math.sqrt(variance));
        }
    }

    /**
     * Forgets the delegates and the counts.
     */
    public static synchronized void finish(Context context) {
        delegate = null;
        logsDelegate = null;
        reset();
    }

    static VDConstantDefinition.TemplateProximity proximity(Rect box, Rect guide, int width, int height) {
        if (box == null) {
            return VDConstantDefinition.TemplateProximity.NOT_FOUND;
        }
        double area = (double) box.width() * box.height() / ((double) guide.width() * guide.height());
        if (box.left <= 0 || box.top <= 0 || box.right >= width || box.bottom >= height || area > CLOSE_AREA) {
            return VDConstantDefinition.TemplateProximity.EXTREMELY_CLOSE;
        }
        if (area < FAR_AREA) {
            return VDConstantDefinition.TemplateProximity.EXTREMELY_FAR;
        }
        return guide.contains(box.centerX(), box.centerY())
                ? VDConstantDefinition.TemplateProximity.CORRECT : VDConstantDefinition.TemplateProximity.NOT_FOUND;
    }

    private static List<String> candidates(List<String> documentIds, VDDocumentsDB.CaptureSide side, final Rect box) {
        final double proportion = (double) Math.max(box.width(), box.height()) / Math.min(box.width(), box.height());
        List<ValiDasDocument> fitting = new ArrayList<>();
        for (String id : documentIds) {
            ValiDasDocument document = VDDocumentsDB.getDocumentWithId(context, id);
            if (!document.isUnknown() && (side == VDDocumentsDB.CaptureSide.OBVERSE || document.hasReverse())
                    && Math.abs(proportion - document.getProportion()) <= PROPORTION_TOLERANCE * document.getProportion()) {
                fitting.add(document);
            }
        }
        fitting.sort((a, b) -> Double.compare(Math.abs(proportion - a.getProportion()), Math.abs(proportion - b.getProportion())));
        List<String> ids = new ArrayList<>();
        for (ValiDasDocument document : fitting) {
            ids.add(document.getId());
        }
        return ids;
    }

    private static void log(String tag, String message) {
        if (logsDelegate != null) {
            logsDelegate.log(tag, message);
        }
    }

    private static void reset() {
        progress = 0;
        analysisTimes.clear();
    }
}
