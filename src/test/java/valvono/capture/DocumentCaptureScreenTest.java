/*
 * Exercises the capture screen end to end under Robolectric. Each test builds a Device, starts the
 * classification activity with a configuration made from key and value pairs, and then sends
 * synthetic preview frames or taps. It then checks the intents recorded under the listened action
 * names, the guide's hint and colour, the fragment's DocumentState, and the alert dialogs. The
 * FINISH extra reads TRUE after both faces are captured, and FALSE after every ending the tests
 * cause through an alert or the close button.
 */
package valvono.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.document.classification.DocumentClassificationBaseActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talbetro.vddocumentcapture.Device;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;
import com.talbetro.vddocumentcapture.other.VDEnums.VDCaptureType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import valvono.capture.DocumentCaptureFragment2.DocumentState;

/**
 * The capture screen inside the classification activity, the test playing the device.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentCaptureScreenTest {
    /**
     * Action names of the intents the screen sends; each extra is read under the same name plus a
     * suffix such as .type, .path, .documents or .seconds.
     */
    private static final String IMAGE = "com.veridas.documentCapture.documentFragment.imageCaptured";
    private static final String TIME = "com.veridas.documentCapture.documentFragment.timeWithoutCapture";
    private static final String FAILURE = "com.veridas.documentCapture.dialogFragment.cameraFailure";
    private static final String FINISH = "com.veridas.documentCapture.documentClassificationActivity.finishSdk";
    /**
     * Long-to-short side ratio handed to documentFrame; detection names a document only when its
     * proportion lies within 10% of the found box's, so this has to stay near that of
     * ES_IDCard_2015.
     */
    private static final double ID_1 = 1.585;

    /**
     * Held so that leave() can close whichever Device the test passed to start; null when a test
     * failed before start.
     */
    private Device device;

    @After
    public void leave() {
        // Runs the remaining lifecycle steps in order, and only for a screen still running; a test
        // that ended the session has already finished it.
        if (device != null && !device.screen.get().isFinishing()) {
            device.screen.pause().stop().destroy();
        }
    }

    /**
     * Properties are read as alternating key and value, so ("facing", "front", "obverseflash",
     * "true") gives two entries; an odd count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    private DocumentCaptureFragment start(Device device, String... properties) throws Exception {
        this.device = device;
        device.listen(IMAGE, TIME, FAILURE, FINISH);
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < properties.length; i += 2) {
            values.put(properties[i], properties[i + 1]);
        }
        VDDocumentConfiguration configuration = new VDDocumentConfiguration(device.app.getResources());
        configuration.load(values);
        // Only ES_IDCard_2015 is offered, and the obverse test expects exactly this list back in
        // the .documents extra.
        DocumentClassificationBaseActivity.start(device.app, configuration, Arrays.asList("ES_IDCard_2015"));
        device.launch();
        // detection starts after the configured delay
        device.idle(1100);
        return device.fragment();
    }

    private Boolean finished() {
        // Null while the session is still running; the true default makes a finish intent that
        // lacks the extra count as completed.
        Intent intent = device.last(FINISH);
        return intent == null ? null : intent.getBooleanExtra(FINISH, true);
    }

    private void tapPositive() {
        // Uses the dialog shown most recently; the assertion fails if it was already dismissed,
        // and the idle after the click lets its consequences (finish intent, state change) arrive
        // before the caller checks them.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.idle(100);
    }

    @Test
    public void documentAtTheGuideIsCapturedOnBothFacesAndTheSessionEnds() throws Exception {
        start(new Device());
        byte[] document = device.documentFrame(1.0, ID_1);

        // The last argument bounds the frames sent; detection needs at least four CORRECT frames
        // in a row, since progress climbs by 25 to 100.
        Intent obverse = device.frameUntil(document, IMAGE, 30);
        assertEquals(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH, obverse.getSerializableExtra(IMAGE + ".type"));
        assertEquals(Arrays.asList("ES_IDCard_2015"), obverse.getStringArrayListExtra(IMAGE + ".documents"));
        Bitmap image = BitmapFactory.decodeFile(obverse.getStringExtra(IMAGE + ".path"));
        // Compares the pixel count, not width and height, so a 480 by 640 image from a rotated
        // capture passes as well.
        assertEquals(640 * 480, image.getWidth() * image.getHeight());

        // the reverse of this card carries a QR code, which the capture writes into the image
        BitMatrix code = new QRCodeWriter().encode("ES-REVERSE-42", BarcodeFormat.QR_CODE, 120, 120);
        // The code is written into the luma plane, centred on the guide: row centerY-60+y, column
        // centerX-60+x, dark modules at 10 and light ones at 250; for a 640-wide frame with centre
        // (320, 240), module (0, 0) goes to index 180*640+260 = 115460. The array changes in
        // place, so the reverse frames keep the code.
        int width = device.fragment().cameraSession.previewResolution.width;
        Rect guide = device.fragment().getScaledReferenceRect();
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 120; x++) {
                document[(guide.centerY() - 60 + y) * width + guide.centerX() - 60 + x] = (byte) (code.get(x, y) ? 10 : 250);
            }
        }
        Intent reverse = device.frameUntil(document, IMAGE, 40);
        assertEquals(VDCaptureType.VD_REVERSE_WITHOUT_FLASH, reverse.getSerializableExtra(IMAGE + ".type"));
        // The QR text has to reach the EXIF user comment of the saved reverse; passing the comment
        // as the message shows its actual value when the check fails.
        String metadata = new ExifInterface(reverse.getStringExtra(IMAGE + ".path")).getAttribute(ExifInterface.TAG_USER_COMMENT);
        assertTrue(metadata, metadata.contains("ES-REVERSE-42"));
        // The finish intent comes after the reverse capture, within this short idle.
        device.idle(100);
        assertEquals(Boolean.TRUE, finished());
    }

    @Test
    public void guideFollowsTheDocumentDistance() throws Exception {
        DocumentCaptureFragment fragment = start(new Device());

        device.frame(device.documentFrame(0.4, ID_1));
        // Each check runs straight after one frame, so the hint and the guide colour must follow
        // each frame without any idle.
        assertEquals(fragment.documentView.tooFarHintText, fragment.documentView.messageText);
        assertEquals(fragment.documentVeryFarColor, fragment.documentView.translucentLayer.getReferenceColor());

        device.frame(device.documentFrame(1.5, ID_1));
        assertEquals(fragment.documentView.tooCloseHintText, fragment.documentView.messageText);
        assertEquals(fragment.documentVeryCloseColor, fragment.documentView.translucentLayer.getReferenceColor());

        // A scale of 0 serves as the frame without a card: the obverse hint, a white guide, and
        // the search state without flash.
        device.frame(device.documentFrame(0, ID_1));
        assertEquals(fragment.documentView.obverseHintText, fragment.documentView.messageText);
        assertEquals(Color.WHITE, fragment.documentView.translucentLayer.getReferenceColor());
        assertEquals(DocumentState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH, fragment.getState());
    }

    @Test
    public void shutterShowsAfterItsSecondsAndATapCaptures() throws Exception {
        // The shutter is set to show after 2 s; it is still hidden right after the first frame,
        // and the 3000 ms idle must be enough for it to appear.
        DocumentCaptureFragment fragment = start(new Device(), "secondswithoutshutterbuttonobverse", "2");
        byte[] empty = device.documentFrame(0, ID_1);
        device.frame(empty);
        assertFalse(fragment.shutterButton.isShown());
        device.idle(3000);
        assertTrue(fragment.shutterButton.isShown());

        fragment.shutterButton.performClick();
        device.idle(0);
        // After the tap even the empty frame is captured within three sends, so a shutter capture
        // does not wait for detection.
        Intent captured = device.frameUntil(empty, IMAGE, 3);
        assertEquals(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH, captured.getSerializableExtra(IMAGE + ".type"));
    }

    @Test
    public void hostIsToldOfTheTimeWithoutCapture() throws Exception {
        start(new Device(), "secondsWithoutPicture", "2");
        device.frame(device.documentFrame(0, ID_1));
        // Absent right after the first frame and present 1500 ms later; the seconds extra echoes
        // the configured 2 rather than the time elapsed.
        assertNull(device.last(TIME));
        device.idle(1500);
        Intent time = device.last(TIME);
        assertEquals(2, time.getIntExtra(TIME + ".seconds", 0));
        assertEquals(VDCaptureType.VD_OBVERSE_WITHOUT_FLASH, time.getSerializableExtra(TIME + ".type"));
    }

    @Test
    public void overExposedFlashFrameIsRetriedAndAGoodOneCaptured() throws Exception {
        DocumentCaptureFragment fragment = start(new Device(), "obverseflash", "true", "reverseflash", "true");
        byte[] document = device.documentFrame(1.0, ID_1);
        device.frameUntil(document, IMAGE, 30);
        // After the plain obverse capture, 2000 ms of idle lead to the flash step with the torch
        // on.
        device.idle(2000);
        assertEquals(DocumentState.GENERIC_DOCUMENT_SAVING_FRAME_WITH_FLASH, fragment.getState());
        assertTrue(fragment.cameraSession.isFlashActive());

        byte[] white = document.clone();
        // Sets the first two thirds of the array to 250; for a 640 by 480 NV21 frame (460800
        // bytes) that is bytes 0 to 307199, exactly the luma plane, so every pixel is saturated.
        Arrays.fill(white, 0, white.length * 2 / 3, (byte) 250);
        device.frame(white);
        assertEquals(DocumentState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITH_FLASH, fragment.getState());
        // After the over-exposed frame is analysed, 2000 ms bring the screen back to saving a
        // flash frame, which is the retry.
        device.idle(2000);
        assertEquals(DocumentState.GENERIC_DOCUMENT_SAVING_FRAME_WITH_FLASH, fragment.getState());

        // A normal frame within two sends gives the obverse with flash, and the flow moves on to
        // the reverse without flash.
        Intent flash = device.frameUntil(document, IMAGE, 2);
        assertEquals(VDCaptureType.VD_OBVERSE_WITH_FLASH, flash.getSerializableExtra(IMAGE + ".type"));
        assertEquals(DocumentState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH, fragment.getState());
    }

    @Test
    public void flashOutsideTheGuideOnTheFrontCameraInLandscapeOffersARestartWithoutFlash() throws Exception {
        // The landscape qualifier is added before start, so the configuration the screen reads at
        // launch is already landscape, matching the screenorientation property.
        RuntimeEnvironment.setQualifiers("+land");
        DocumentCaptureFragment fragment = start(new Device(true, true, Camera.CameraInfo.CAMERA_FACING_FRONT),
                "facing", "front", "screenorientation", "landscape", "obverseflash", "true", "reverseflash", "true");
        byte[] document = device.documentFrame(1.0, ID_1);
        device.frameUntil(document, IMAGE, 30);
        device.idle(2000);

        byte[] spot = document.clone();
        int width = fragment.cameraSession.previewResolution.width;
        // A 40 by 40 block of 255 at the frame's top-left corner, away from the guide: rows 0 to
        // 39, columns 0 to 39.
        for (int y = 0; y < 40; y++) {
            Arrays.fill(spot, y * width, y * width + 40, (byte) 255);
        }
        device.frame(spot);
        tapPositive();
        // Accepting the alert disables any further restart and resumes the obverse search without
        // flash.
        assertFalse(fragment.canRestart);
        assertEquals(DocumentState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH, fragment.getState());
    }

    @Test
    public void cameraFailureAlertEndsTheSession() throws Exception {
        start(new Device(true, true, Camera.CameraInfo.CAMERA_FACING_FRONT));
        tapPositive();
        // With this device, start ends in the camera failure alert; accepting it sends FAILURE and
        // then a finish with FALSE.
        assertNotNull(device.last(FAILURE));
        assertEquals(Boolean.FALSE, finished());
    }

    @Test
    public void missingAutofocusShowsTheRequirementsAlertThenEnds() throws Exception {
        start(new Device(true, false, Camera.CameraInfo.CAMERA_FACING_BACK));
        tapPositive();
        assertEquals(Boolean.FALSE, finished());
    }

    @Test
    public void refusedPermissionAlertEnds() throws Exception {
        Device device = new Device(false, true, Camera.CameraInfo.CAMERA_FACING_BACK);
        // The test expects the refused-permission alert to use the two configured strings, and its
        // negative button to end the session with FALSE.
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        start(device, "permissionrefusedtitle", "TITLE", "permissionrefused", "MESSAGE");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title sits in appcompat's alertTitle view and the message in android.R.id.message,
        // the ids AlertDialog uses.
        assertEquals("TITLE", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("MESSAGE", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.idle(100);
        assertEquals(Boolean.FALSE, finished());
    }

    @Test
    public void closeButtonEnds() throws Exception {
        DocumentCaptureFragment fragment = start(new Device());
        // With no properties given the close button is visible, and a tap ends the session with
        // FALSE.
        assertEquals(View.VISIBLE, fragment.closeButtonController.button.getVisibility());
        fragment.closeButtonController.button.performClick();
        device.idle(100);
        assertEquals(Boolean.FALSE, finished());
    }
}
