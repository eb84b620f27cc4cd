/*
 * Checks DisplayUtils geometry on a 1280x720 screen: reference regions for an aspect ratio and a
 * scale, their shift when the area is taller, fitting a size to an aspect ratio, and viewports
 * sized from a document id.
 */
package com.talbetro.display;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {
    private static final Point SCREEN = new Point(1280, 720);

    @Test
    public void referenceRegionExamples() {
        // width-limited and height-limited cases, then 0.8 about the centre (comments of DisplayUtils)
        assertEquals(new Rect(106, 93, 1174, 627), DisplayUtils.getReferenceImageRegion(SCREEN, null, 2.0, 1f));
        // 660 high with 30 px above and below, and 990 = 660 * 1.5 wide, centred at (1280 - 990) /
        // 2 = 145. The taller-area case below moves only top and bottom, by 20, to 50 and 710.
        assertEquals(new Rect(145, 30, 1135, 690), DisplayUtils.getReferenceImageRegion(SCREEN, null, 1.5, 1f));
        // Scaled by 0.8: 990 * 0.8 = 792 and 660 * 0.8 = 528, recentred at (1280 - 792) / 2 = 244
        // and (720 - 528) / 2 = 96.
        assertEquals(new Rect(244, 96, 1036, 624), DisplayUtils.getReferenceImageRegion(SCREEN, null, 1.5, 0.8f));
        // an area 41 px taller moves the region down by 20 (the half pixel is dropped)
        assertEquals(new Rect(145, 50, 1135, 710),
                DisplayUtils.getReferenceImageRegion(SCREEN, new Point(1280, 761), 1.5, 1f));
        // Height kept at 2400; width grows to 2400 * 720 / 1280 = 1350 to match the reference
        // proportion.
        assertEquals(new Point(1350, 2400), DisplayUtils.fitToAspectRatio(DisplayOrientation.PORTRAIT,
                new Point(1080, 2400), new Point(1280, 720)));
    }

    @Test
    public void viewportFollowsTheDocumentProportion() {
        Context context = RuntimeEnvironment.getApplication();
        // Both viewports have the height of the 1.5 case, 660, and are centred; the ID card is
        // 1046 wide and the passport 937.
        assertEquals(new Rect(117, 30, 1163, 690),
                DisplayUtils.getViewportByDocumentId(context, SCREEN, null, "ES_IDCard_2015", 1f));
        assertEquals(new Rect(171, 30, 1108, 690),
                DisplayUtils.getViewportByDocumentId(context, SCREEN, null, "ES_Passport_2003", 1f));
    }
}
