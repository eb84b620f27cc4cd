/*
 * Drives whole capture sessions through the VDDocumentCapture facade, with a Device standing in
 * for the phone. Sessions start by document id and properties, the requested screen is launched,
 * synthetic card frames are fed in, and the delegate's callbacks are checked in order. The
 * delegate turns each callback into a short string in calls and keeps the last full and cut images
 * decoded, so their size, orientation and card area can be measured. Every test stops the facade
 * afterwards; tests that need a turned sensor replace the default Device before starting.
 */
package com.talbetro.vddocumentcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;

import com.talbetro.vddocumentcapture.activities.PortraitDocumentClassificationActivity;
import com.talbetro.vddocumentcapture.other.VDDocument;
import com.talbetro.vddocumentcapture.other.VDEnums.VDCaptureType;
import com.talbetro.vddocumentcapture.other.VDEnums.VDDocumentType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sessions started through the facade, as a host app starts them, the test playing the device.
 */
@RunWith(RobolectricTestRunner.class)
public class VDDocumentCaptureTest {
    /**
     * Constructing a Device sets the shadow camera and permission, so a replacement must be made
     * before start.
     */
    private Device device = new Device();
    /**
     * Callbacks in arrival order; several tests compare the whole list, so any extra callback
     * fails them.
     */
    private final List<String> calls = new ArrayList<>();
    private Bitmap image;
    private Bitmap cut;
    private final VDDocumentCapture.IVDDocumentCapture delegate = new VDDocumentCapture.IVDDocumentCapture() {
        @Override
        public void VDDocumentCaptureFinished(boolean successful) {
            calls.add("finished " + successful);
        }

        @Override
        public void VDDocumentCaptured(ByteArrayInputStream image, VDCaptureType type, List<VDDocumentType> documents) {
            // The stream form receives document types, printed in upper case (ES_IDCARD_2015),
            // while the byte form receives VDDocument ids in their own case (ES_IDCard_2015).
            calls.add("stream " + type + " " + documents);
        }

        @Override
        public void VDDocumentCaptured(byte[] image, VDCaptureType type, List<VDDocument> documents) {
            VDDocumentCaptureTest.this.image = BitmapFactory.decodeByteArray(image, 0, image.length);
            // Only the first document's id is logged, and each face's decoded image replaces the
            // previous one, so assertions see the last face.
            calls.add("image " + type + " " + documents.get(0).getId());
        }

        @Override
        public void VDDocumentCutCaptured(ByteArrayInputStream image, VDCaptureType type, List<VDDocumentType> documents) {
            calls.add("cut stream " + type);
        }

        @Override
        public void VDDocumentCutCaptured(byte[] image, VDCaptureType type, List<VDDocument> documents) {
            calls.add("cut " + type);
            cut = BitmapFactory.decodeByteArray(image, 0, image.length);
        }

        @Override
        public void VDTimeWithoutPhotoTaken(int seconds, VDCaptureType type) {
            calls.add("time " + seconds + " " + type);
        }
    };

    private static int luma(Bitmap bitmap, int x, int y) {
        // The frames are grey, so the red channel stands in for brightness.
        return Color.red(bitmap.getPixel(x, y));
    }

    /**
     * The card of {@link Device#documentFrame} shows: the middle light, the border dark.
     */
    private static void assertShowsCard(Bitmap bitmap) {
        // A centre above 150 and two corners below 80, taken 2 pixels in from the edge, leave
        // margin around documentFrame's 200 and 40.
        assertTrue(luma(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2) > 150);
        assertTrue(luma(bitmap, 2, 2) < 80);
        assertTrue(luma(bitmap, bitmap.getWidth() - 3, bitmap.getHeight() - 3) < 80);
    }

    @After
    public void stop() {
        // Runs after every test, including those whose session already finished or was stopped;
        // idle(0) runs what the stop posted.
        VDDocumentCapture.stop(device.app);
        device.idle(0);
    }

    /**
     * Starts a session for the comma-separated ids and opens the screen it asks for.
     */
    private void start(String id, String... properties) throws Exception {
        Map<String, String> values = new HashMap<>();
        // Properties come as key, value pairs, so ("cutimage", "true") becomes {cutimage=true}; an
        // odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < properties.length; i += 2) {
            values.put(properties[i], properties[i + 1]);
        }
        // Ids are split on commas without trimming, so "a,b" gives [a, b].
        VDDocumentCapture.startWithDocumentIDs(delegate, device.app, Arrays.asList(id.split(",")), values);
        device.launch();
        device.idle(1100);
    }

    /**
     * Shows a fitting document until the session ends or the screen leaves the capture.
     */
    private void showDocument(double proportion) throws InterruptedException {
        // At most 60 frames; the loop ends once the screen finishes or the capture fragment leaves
        // its container, e.g. for a preview.
        for (int i = 0; i < 60 && !device.screen.get().isFinishing() && device.fragment() != null; i++) {
            // Scale 1.0 makes the card's short side equal to the guide's.
            device.frame(device.documentFrame(1.0, proportion));
        }
    }

    private void click(int id) {
        device.screen.get().findViewById(id).performClick();
        // Runs the work the click handler posted before the test goes on.
        device.idle(100);
    }

    /**
     * On a phone held upright (back sensor at 90 degrees) a card held on the guide is captured on
     * both faces with no tap: each image upright with the card in its middle, each cut the card.
     */
    @Test
    public void idCardOnAPhoneHeldUprightGivesObverseThenReverseThenFinished() throws Exception {
        // With the sensor at 90 degrees the full image must come out upright, 480 wide and 640
        // high.
        device = new Device(true, true, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        // cutimage adds the cut callbacks after each full image.
        start("ES_IDCard_2015", "cutimage", "true");
        showDocument(1.585);
        // Each face gives its stream, bytes, cut stream and cut, in that order, and the session
        // ends only after the reverse.
        assertEquals(Arrays.asList(
                "stream VD_OBVERSE_WITHOUT_FLASH [ES_IDCARD_2015]", "image VD_OBVERSE_WITHOUT_FLASH ES_IDCard_2015",
                "cut stream VD_OBVERSE_WITHOUT_FLASH", "cut VD_OBVERSE_WITHOUT_FLASH",
                "stream VD_REVERSE_WITHOUT_FLASH [ES_IDCARD_2015]", "image VD_REVERSE_WITHOUT_FLASH ES_IDCard_2015",
                "cut stream VD_REVERSE_WITHOUT_FLASH", "cut VD_REVERSE_WITHOUT_FLASH",
                "finished true"), calls);
        assertFalse(VDDocumentCapture.isStarted());
        assertEquals(480, image.getWidth());
        assertEquals(640, image.getHeight());
        assertShowsCard(image);
        // The card lies with its long side across, so the cut is wider than it is tall.
        assertTrue(cut.getWidth() > cut.getHeight());
        // Light-pixel counts of image and cut may differ by a twentieth, e.g. 60000 allows 57000
        // to 63000.
        assertEquals(cardPixels(image), cardPixels(cut), cardPixels(image) / 20);
    }

    /**
     * Pixels of the card of {@link Device#documentFrame}: light ones.
     */
    private static int cardPixels(Bitmap bitmap) {
        int count = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                // 150 separates the card's 200 from the background's 40.
                count += luma(bitmap, x, y) > 150 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * On a phone held upright (back sensor at 90 degrees) a passport's full image is upright like
     * an ID card's, and its cut holds the whole card with a dark margin on every side.
     */
    @Test
    public void passportCutOnAPhoneHeldUpright() throws Exception {
        device = new Device(true, true, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        start("ES_Passport_2003", "cutimage", "true");
        showDocument(1.42);
        assertEquals("finished true", calls.get(calls.size() - 1));
        assertEquals(480, image.getWidth());
        assertEquals(640, image.getHeight());
        int w = cut.getWidth();
        int h = cut.getHeight();
        // The pixel one in from each edge's midpoint must be dark, which shows the cut keeps a
        // margin around the whole card.
        assertTrue(luma(cut, w / 2, 1) < 80 && luma(cut, w / 2, h - 2) < 80 && luma(cut, 1, h / 2) < 80 && luma(cut, w - 2, h / 2) < 80);
        assertEquals(cardPixels(image), cardPixels(cut), cardPixels(image) / 20);
    }

    /**
     * A 4:3 capture on a taller portrait screen: the cut to the screen is the band of columns
     * that the screen showed, for an ID card and for a passport (cut in a branch of its own).
     */
    @Test
    public void cutToTheScreenOnAPhoneHeldUpright() throws Exception {
        device = new Device(true, true, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        String[] ids = {"ES_IDCard_2015", "ES_Passport_2003"};
        double[] proportions = {1.585, 1.42};
        for (int i = 0; i < ids.length; i++) {
            calls.clear();
            // Each pass starts a fresh session; onlyobverse ends it after the first face, so a
            // single image and cut are compared.
            start(ids[i], "cut_screen", "true", "onlyobverse", "true");
            showDocument(proportions[i]);
            assertEquals("finished true", calls.get(calls.size() - 1));
            assertEquals(image.getHeight(), cut.getHeight());
            // The cut is as high as the image and as wide as the image height times 320/470, give
            // or take 2 pixels: 640 high gives 435 wide.
            assertEquals(image.getHeight() * 320 / 470, cut.getWidth(), 2);
            assertEquals(cardPixels(image), cardPixels(cut), cardPixels(image) / 20);
        }
    }

    /**
     * The capture types of the full images the host received, and the end.
     */
    private List<String> faces() {
        List<String> faces = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith("image ") || call.startsWith("finished ")) {
                // In an image entry, split(" ")[1] is the capture type, e.g.
                // VD_OBVERSE_WITH_FLASH; finished entries are kept whole.
                faces.add(call.startsWith("image ") ? call.split(" ")[1] : call);
            }
        }
        return faces;
    }

    @Test
    public void obverseFlashAddsTheObverseWithFlash() throws Exception {
        start("ES_IDCard_2015", "obverseflash", "true");
        showDocument(1.585);
        // The flash face comes straight after the plain obverse and before the reverse.
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "VD_OBVERSE_WITH_FLASH", "VD_REVERSE_WITHOUT_FLASH",
                "finished true"), faces());
    }

    @Test
    public void reverseFlashAddsTheReverseWithFlash() throws Exception {
        start("ES_IDCard_2015", "reverseflash", "true");
        showDocument(1.585);
        assertEquals(Arrays.asList("VD_OBVERSE_WITHOUT_FLASH", "VD_REVERSE_WITHOUT_FLASH", "VD_REVERSE_WITH_FLASH",
                "finished true"), faces());
        assertFalse(VDDocumentCapture.isStarted());
    }

    @Test
    public void unknownIdAmongOthersIsDropped() throws Exception {
        start("ES_IDCard_2015,XX_Unknown_1999,ES_Passport_2003");
        // Of the three ids, only ES_IDCard_2015 reaches the activity's documents extra.
        assertEquals(Arrays.asList("ES_IDCard_2015"), device.screen.get().getIntent().getStringArrayListExtra(
                "com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents"));
        showDocument(1.585);
        assertEquals("finished true", calls.get(calls.size() - 1));
    }

    @Test
    public void passportGivesOneFace() throws Exception {
        start("ES_Passport_2003");
        showDocument(1.42);
        assertEquals(Arrays.asList("stream VD_OBVERSE_WITHOUT_FLASH [ES_PASSPORT_2003]",
                "image VD_OBVERSE_WITHOUT_FLASH ES_Passport_2003", "finished true"), calls);
    }

    @Test
    public void tutorialComesFirstAndLeavingItEndsTheSession() throws Exception {
        start("ES_IDCard_2015", "showtutorial", "true");
        // With showtutorial the first screen is the tutorial; its button asks for the capture
        // activity, which launch then opens.
        click(R.id.vd_document_tutorial_button);
        Activity capture = device.launch();
        assertTrue(capture instanceof PortraitDocumentClassificationActivity);
        // Stops the first session and clears calls, so the second half checks only its own
        // callbacks.
        VDDocumentCapture.stop(device.app);
        device.idle(0);
        calls.clear();

        start("ES_IDCard_2015", "showtutorial", "true");
        // Pressing back on the tutorial and destroying it must end the session with finished
        // false.
        device.screen.get().onBackPressed();
        device.screen.pause().stop().destroy();
        device.idle(100);
        assertEquals(Arrays.asList("finished false"), calls);
    }

    @Test
    public void previewRepeatsTheFaceOrGoesOn() throws Exception {
        start("ES_IDCard_2015", "showdocument", "true");
        showDocument(1.585);
        // With showdocument no callback arrives until the preview is accepted.
        assertTrue(calls.isEmpty());
        click(R.id.vd_document_preview_repeat);
        // Repeat goes back to the capture, whose surface has to be told again that it exists,
        // because Device does that only in launch.
        device.createSurface();
        device.idle(1100);
        showDocument(1.585);
        click(R.id.vd_document_preview_accept);
        assertEquals(Arrays.asList("stream VD_OBVERSE_WITHOUT_FLASH [ES_IDCARD_2015]",
                "image VD_OBVERSE_WITHOUT_FLASH ES_IDCard_2015"), calls);
        // Accepting the obverse moves to the reverse capture, which needs its surface signalled
        // the same way.
        device.createSurface();
        device.idle(1100);
        showDocument(1.585);
        click(R.id.vd_document_preview_accept);
        assertEquals(Arrays.asList("stream VD_OBVERSE_WITHOUT_FLASH [ES_IDCARD_2015]",
                "image VD_OBVERSE_WITHOUT_FLASH ES_IDCard_2015", "stream VD_REVERSE_WITHOUT_FLASH [ES_IDCARD_2015]",
                "image VD_REVERSE_WITHOUT_FLASH ES_IDCard_2015", "finished true"), calls);
    }

    @Test
    public void stopAndTheBackKeyEndUnsuccessfully() throws Exception {
        start("ES_IDCard_2015");
        VDDocumentCapture.stop(device.app);
        // stop finishes the screen and reports failure to the delegate.
        device.idle(100);
        assertTrue(device.screen.get().isFinishing());
        assertEquals(Arrays.asList("finished false"), calls);

        calls.clear();
        start("ES_IDCard_2015");
        device.screen.get().onBackPressed();
        device.idle(100);
        assertEquals(Arrays.asList("finished false"), calls);
    }

    @Test
    public void hostIsToldOfTheTimeWithoutPhoto() throws Exception {
        start("ES_Passport_2003", "secondsWithoutPicture", "2");
        // start already let 1100 ms pass; another 1000 goes beyond the 2 seconds set, and the
        // callback arrives exactly once.
        device.idle(1000);
        assertEquals(Arrays.asList("time 2 VD_OBVERSE_WITHOUT_FLASH"), calls);
    }

    @Test
    public void deprecatedStartMapsLegacyTypesAndASecondStartOpensNothing() throws Exception {
        // The deprecated start takes VDDocumentType values and turns AT_IDCARD_2010 into the id
        // AT_IDCard_2010 in the intent extra.
        VDDocumentCapture.start(delegate, device.app, Arrays.asList(VDDocumentType.AT_IDCARD_2010));
        Intent intent = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Arrays.asList("AT_IDCard_2010"), intent.getStringArrayListExtra(
                "com.veridas.documentCapture.documentClassificationActivity.imageCapture.documents"));
        // A second start while a session runs requests no activity, and the first session stays
        // started.
        VDDocumentCapture.startWithDocumentIDs(delegate, device.app, Arrays.asList("ES_IDCard_2015"), null);
        assertNull(shadowOf(device.app).getNextStartedActivity());
        assertTrue(VDDocumentCapture.isStarted());
    }

    @Test
    public void countryDocumentsAndConfigurationKeys() {
        Map<String, List<VDDocument>> countries = VDDocumentCapture.getCountryDocuments(device.app);
        // Keyed by country code: AT holds three documents, and ES lists ES_IDCard_2015 first.
        assertEquals(3, countries.get("AT").size());
        assertEquals("ES_IDCard_2015", countries.get("ES").get(0).getId());
        assertTrue(VDDocumentCapture.getConfigurationKeys(device.app).contains("showtutorial"));
        assertEquals("4.8.0", VDDocumentCapture.getVersion());
    }
}
