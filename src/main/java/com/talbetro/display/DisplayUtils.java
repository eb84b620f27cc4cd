/*
 * Computes display sizes and the on-screen rectangle where a document image should be framed. The
 * size helpers read the physical or usable display size with fallbacks that depend on the Android
 * version. orientSize swaps width and height to match the requested orientation, and
 * fitToAspectRatio stretches one side so the size takes a reference aspect ratio.
 * getReferenceImageRegion builds a rectangle with margins and the document's width/height
 * proportion, scaled from a 1280-wide reference, centers it in an area and can shrink it. The
 * getViewportByDocumentId overloads feed it the proportion of a document looked up by id.
 */
package com.talbetro.display;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.talbetro.log.Log;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

import java.lang.reflect.Method;

public class DisplayUtils {

    public static final String TAG = "DisplayUtils";
    /**
     * Reference screen width the image region margins are scaled from.
     */
    private static final int IMAGE_WIDTH_REFERENCE = 1280;
    /**
     * Top and bottom margin in pixels at the reference width, scaled by width/1280, so a 1920-wide
     * screen gets 45.
     */
    private static final int IMAGE_REFERENCE_TOP = 30;

    /**
     * Factor for the side margin, which is computed as width*60/height and then scaled by
     * width/1280.
     */
    private static final int IMAGE_WIDTH_MULTIPLIER = 60;

    /**
     * Lengthens one side of displayPoint so that y/x equals the reference ratio; it never shortens
     * a side. In portrait the reference ratio is allowed.x/allowed.y. For example, a 1080x2340
     * display with a 1280x720 reference gives a display ratio of 2.17 against 1.78, so x becomes
     * (int)(2340/1.78) = 1316 and the result is 1316x2340. A reference with a zero side divides by
     * zero in double arithmetic.
     */
    protected static Point fitToAspectRatio(DisplayOrientation orientation, Point displayPoint, Point allowedSize) {
        double displayRatio = ((double) displayPoint.y) / displayPoint.x;
        double otherRatio = 0;
        if (orientation == DisplayOrientation.LANDSCAPE) {
            otherRatio = ((double) allowedSize.y) / allowedSize.x;
        } else {
            otherRatio = ((double) allowedSize.x) / allowedSize.y;
        }
        Point newPoint = new Point(displayPoint.x, displayPoint.y);
        if (displayRatio > otherRatio) {
            newPoint.x = (int) (displayPoint.y / otherRatio);
        } else {
            newPoint.y = (int) (displayPoint.x * otherRatio);
        }
        return newPoint;
    }

    /**
     * On API 17 and later, reads the full physical size. On older versions it calls getRawWidth
     * and getRawHeight by reflection. If that fails, it falls back to the deprecated getWidth and
     * getHeight and logs the error, so a size is returned in every case.
     */
    protected static Point getRawSize(Display display) {
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                point.x = (Integer) mGetRawW.invoke(display);
                point.y = (Integer) mGetRawH.invoke(display);
            } catch (Exception e) {
                point.x = display.getWidth();
                point.y = display.getHeight();
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return point;
    }

    /**
     * Chooses whether to swap by the shape of source, not of size. This lets getSizeWithoutBar
     * orient the usable size by the real display's shape. A square source (x == y) counts as
     * portrait.
     */
    protected static Point orientSize(Point size, Point source, DisplayOrientation orientation) {
        if (orientation == DisplayOrientation.LANDSCAPE) {
            // Landscape
            if (source.x > source.y) {
                // Keep size
                return new Point(size.x, size.y);
            } else {
                // Swap
                return new Point(size.y, size.x);
            }
        } else {
            // Portrait
            if (source.x > source.y) {
                // Swap
                return new Point(size.y, size.x);
            } else {
                // Keep size
                return new Point(size.x, size.y);
            }
        }
    }

    /**
     * Gets the display size corrected to the aspect ratio of the reference.
     *
     * @param display     the display
     * @param orientation the orientation
     * @param reference   the reference
     * @return the correct size
     */
    public static Point getCorrectedSize(Display display, DisplayOrientation orientation, Point reference) {
        Point displaySize = getSize(display, orientation);
        return fitToAspectRatio(orientation, displaySize, reference);
    }

    /**
     * Gets the corrected size but with no bar.
     *
     * @param display     the display
     * @param orientation the orientation
     * @param reference   the reference
     * @return the corrected size without bar
     */
    public static Point getCorrectedSizeWithoutBar(Display display, DisplayOrientation orientation, Point reference) {
        Point displaySize = getSizeWithoutBar(display, orientation);
        return fitToAspectRatio(orientation, displaySize, reference);
    }

    public static Display getDefaultDisplay(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay();
    }

    /**
     * Compares only heights: the absolute difference between the usable height from getSize and
     * the raw height. A bar that takes width instead of height therefore gives 0.
     */
    public static int getNavBarHeight(Display display) {
        Point sizeWithoutBars = getSizeFromDisplay(display);

        Point realSize = getRawSize(display);
        return Math.abs(sizeWithoutBars.y - realSize.y);
    }

    /**
     * Below API 17, getSize is the only option, so the result there is the usable size and may
     * exclude system bars.
     */
    public static Point getRealSizeFromDisplay(Display display) {
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        return point;
    }

    /**
     * Builds the rectangle and then applies two adjustments in order: centering by the difference
     * between areaRegion and screenSize, then scaling by customProp around the rectangle's center.
     * proportion is width divided by height.
     */
    public static Rect getReferenceImageRegion(Point screenSize, Point areaRegion, double proportion, float customProp) {
        Rect viewport;

        float scale = screenSize.x / (float) IMAGE_WIDTH_REFERENCE;

        double proportionMatch = (double) screenSize.x / screenSize.y;
        // A document wider than the screen is bounded by the side margins and centered vertically;
        // otherwise it is bounded by the top and bottom margins and centered horizontally.
        if (proportion > proportionMatch) {
            // The multiplication and division by height are integer arithmetic before the scale is
            // applied: for 1280x720, 76800/720 = 106. With proportion 2.0 this gives width 1068,
            // height 534, top 93.
            int left = (int) (screenSize.x * IMAGE_WIDTH_MULTIPLIER / screenSize.y * scale);
            int width = screenSize.x - left * 2;
            int height = (int) (width / proportion);
            int top = (screenSize.y - height) / 2;
            viewport = new Rect(left, top, left + width, top + height);
        } else {
            // Example: for 1280x720 with proportion 1.5, scale is 1, top is 30, height is 660,
            // width is 990 and left is 145, giving the rect (145, 30, 1135, 690).
            int top = (int) (scale * IMAGE_REFERENCE_TOP);
            int height = screenSize.y - top * 2;
            int width = (int) (height * proportion);
            int left = (screenSize.x - width) / 2;
            viewport = new Rect(left, top, left + width, top + height);
        }

        // Center the viewport within the area region
        if (areaRegion == null) {
            areaRegion = screenSize;
        }
        // Half of each difference shifts the rectangle. For a 1280x800 area around a 1280x720
        // screen, yDiff is 80, so top and bottom move down by 40. The compound assignments
        // truncate the float back to int, and a smaller area shifts the rectangle up or left.
        float yDiff = areaRegion.y - screenSize.y;
        float xDiff = areaRegion.x - screenSize.x;
        viewport.top += yDiff / 2f;
        viewport.bottom += yDiff / 2f;
        viewport.left += xDiff / 2f;
        viewport.right += xDiff / 2f;

        // A value of 1 skips the step; other values scale both sides around the center. Example:
        // 990x660 at (145, 30) with 0.8 becomes 792x528 at (244, 96). Values above 1 enlarge the
        // rectangle past its margins.
        if (customProp != 1.0f) {
            int currWidth = viewport.right - viewport.left;
            int currHeight = viewport.bottom - viewport.top;
            int newCustomWidth = (int) (currWidth * customProp);
            int newCustomHeight = (int) (currHeight * customProp);
            int zoomLeft = viewport.left + (int) ((currWidth - newCustomWidth) / 2.0f); // Space to the left
            int zoomTop = viewport.top + (int) ((currHeight - newCustomHeight) / 2.0f); // Space to the top
            viewport = new Rect(zoomLeft, zoomTop, zoomLeft + newCustomWidth, zoomTop + newCustomHeight); // Rect with width and height
        }

        return viewport;
    }

    /**
     * Uses the real size both as the size to orient and as the shape that decides the swap.
     */
    public static Point getSize(Display display, DisplayOrientation orientation) {
        Point displaySize = getRealSizeFromDisplay(display);
        return orientSize(displaySize, displaySize, orientation);
    }

    public static Point getSizeFromDisplay(Display display) {
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    /**
     * Orients the usable size by the shape of the real size, so both are swapped together even
     * when the bars make the usable area nearly square.
     */
    public static Point getSizeWithoutBar(Display display, DisplayOrientation orientation) {
        Point displaySize = getRealSizeFromDisplay(display);
        Point p = new Point();
        display.getSize(p);
        return orientSize(p, displaySize, orientation);
    }

    public static Rect getViewportByDocumentId(Context context,
                                               Point displaySize,
                                               Point areaSize,
                                               String documentId,
                                               float customProportion) {
        // Resolves the id through the documents database; only the proportion of the returned
        // document is used further on.
        ValiDasDocument document = VDDocumentsDB.getDocumentWithId(context, documentId);

        // A missing document throws instead of returning null; an unknown id gives an unknown
        // document, whose proportion is used.
        if (document == null) {
            throw new IllegalStateException(String.format("Returned document is null for document id: %s", documentId));
        }

        return getViewportByDocumentId(displaySize, areaSize, document, customProportion);
    }

    public static Rect getViewportByDocumentId(Point displaySize,
                                               Point areaSize,
                                               ValiDasDocument document,
                                               float customProportion) {
        // Takes the document's proportion as the width/height ratio for the image region; the
        // caller's areaSize may be null, and the region is then centered on the display itself.
        return getReferenceImageRegion(displaySize, areaSize, document.getProportion(),
                customProportion);
    }

    /**
     * True whenever the usable and raw heights differ, whatever the cause of the difference.
     */
    public static boolean hasNavBar(Display display) {
        return getNavBarHeight(display) > 0;
    }
}
