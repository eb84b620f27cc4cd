/*
 * Covers the file helpers and rectangle geometry. The file tests save a JPEG into the app's
 * private files directory, read it back, and delete single files and whole directory trees. The
 * geometry tests move each edge of a rectangle outward by an amount (inward when the amount is
 * negative) and map a rectangle from one resolution to another.
 */
package com.talbetro.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import org.robolectric.RuntimeEnvironment;

import com.talbetro.util.reference.GeometryUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void savedJpegIsReadBackAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The data starts with the JPEG start-of-image bytes followed by arbitrary data; the test
        // only checks that the bytes round-trip.
        byte[] data = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        File file = new File(Util.saveJpgInPrivateLocation(context, data, "VD_REVERSE_WITHOUT_FLASH_cut"));

        assertEquals(context.getFilesDir(), file.getParentFile());
        // Only the ending is checked, so any prefix before the given name and ".jpg" is allowed.
        assertTrue(file.getName().endsWith("VD_REVERSE_WITHOUT_FLASH_cut.jpg"));
        assertArrayEquals(data, Util.fileToByteArray(file));
        // deleteRecursive returns true on a single file, not just on directories.
        assertTrue(Util.deleteRecursive(file));
        assertFalse(file.exists());
    }

    @Test
    public void deleteRecursiveEmptiesADirectory() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "captures");
        new File(dir, "inner").mkdirs();
        // The directory is not empty, so it can only go once its inner directory and file are
        // removed first.
        assertTrue(new File(dir, "inner/a.jpg").createNewFile());
        assertTrue(Util.deleteRecursive(dir));
        assertFalse(dir.exists());
    }

    @Test
    public void geometryResizesAboutTheCentreAndRescales() {
        // With -20 each edge moves 20 inward on both axes: 100 becomes 120 and 900 becomes 880,
        // even though the width (800) and height (600) differ.
        assertEquals(new Rect(120, 220, 880, 780), GeometryUtils.resizeRect(new Rect(100, 200, 900, 800), -20.0));
        // With +10 each edge moves 10 outward. Below, x scales by 640/1920 and y by 480/1080, so
        // 480→160, 1440→480, 270→120 and 810→360.
        assertEquals(new Rect(90, 190, 910, 810), GeometryUtils.resizeRect(new Rect(100, 200, 900, 800), 10.0));
        // a 1920x1080 display region mapped onto a 640x480 preview
        assertEquals(new Rect(160, 120, 480, 360),
                GeometryUtils.rescaleRect(new Rect(480, 270, 1440, 810), new Point(1920, 1080), new Point(640, 480)));
    }
}
