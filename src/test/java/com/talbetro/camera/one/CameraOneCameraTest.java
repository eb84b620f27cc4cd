/*
 * Uses Robolectric's ShadowCamera as the device to test CameraOneCamera and its query and
 * parameter builders. open() registers a front and a back camera, runs a query for one facing with
 * autofocus preferred, and attaches a listener that writes every callback into the shared events
 * list. The tests compare that list as a whole to fix the order of start, frame, restart, picture,
 * release and stop. They also check the rotation arithmetic, that the builder ignores unsupported
 * or out-of-range values, and how preview sizes are chosen.
 */
package com.talbetro.camera.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.view.SurfaceView;

import com.talbetro.camera.Camera;
import com.talbetro.camera.CameraAdapter;
import com.talbetro.camera.CameraException;
import com.talbetro.camera.parameter.Parameter;
import com.talbetro.camera.picture.Picture;
import com.talbetro.camera.resolution.Resolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.ArrayList;
import java.util.List;

import valvono.camera.resolution.PreviewResolutionStrategy;

/**
 * The test plays the device: id 0 is a front camera (sensor at 270), id 1 a back one (at 90).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraOneCameraTest {

    /**
     * Listener callbacks and completion callbacks land here in the order they fire; each test
     * compares the whole list.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Registers both cameras before every query, so calling it twice, as reorient does, sees the
     * same two devices; the cast relies on this factory building CameraOneCamera.
     */
    private CameraOneCamera open(Camera.Facing facing) throws CameraException {
        addCamera(0, CameraInfo.CAMERA_FACING_FRONT, 270);
        addCamera(1, CameraInfo.CAMERA_FACING_BACK, 90);
        Camera camera = new CameraOneCameraSystemFactory().createCameraQueryFactory().create()
                .preferAutoFocus(true).facing(facing).execute();
        camera.addCameraListener(new CameraAdapter() {
            @Override
            public void onStarted(Camera camera) {
                events.add("started");
            }

            @Override
            public void onParametersChanged(Camera camera) {
                events.add("parameters");
            }

            @Override
            public void onPreviewReady(Camera camera, Picture picture) {
                // Logs byte count, resolution and format, so a test can tell the buffer's length
                // apart from the size the camera reports.
                events.add("frame " + picture.data.length + " " + size(picture.resolution) + " " + picture.format);
            }

            @Override
            public void onPictureReady(Camera camera, Picture picture) {
                events.add("picture " + picture.format);
            }

            @Override
            public void onReleased(Camera camera) {
                events.add("released");
            }
        });
        return (CameraOneCamera) camera;
    }

    private static void addCamera(int id, int facing, int orientation) {
        CameraInfo info = new CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        // ShadowCamera keeps this info per id, and opening that id later reports these facing and
        // orientation values.
        ShadowCamera.addCameraInfo(id, info);
    }

    private static String size(Resolution resolution) {
        return resolution.width + "x" + resolution.height;
    }

    @Test
    public void backQueryOpensStartsDeliversFramesRestartsAndStops() throws Exception {
        CameraOneCamera camera = open(Camera.Facing.BACK);
        ShadowCamera device = shadowOf(camera.device);
        // Id 1 is the only back camera that open registers, so it is the one opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        camera.setPreviewSurface(new SurfaceView(RuntimeEnvironment.getApplication()));
        // With a surface set, start begins the preview, and the listener's started comes before
        // the start callback.
        camera.start(success -> events.add("start " + success));
        assertTrue(device.isPreviewing());
        // 640 * 480 * 3 / 2 = 460800 bytes, one NV21 frame at the default 640x480 preview size.
        device.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        camera.restartPreview(success -> events.add("restart " + success));
        // A one-byte buffer is still reported as 640x480, because the resolution comes from the
        // camera's settings, not from the data.
        device.invokePreviewCallback(new byte[1]);
        camera.takePicture();
        camera.stop(success -> events.add("stop " + success));

        // Restart reports success with no second started event, and stop releases the device
        // before its own callback runs.
        assertEquals(List.of("started", "start true", "frame 460800 640x480 " + ImageFormat.NV21,
                "restart true", "frame 1 640x480 " + ImageFormat.NV21, "picture " + ImageFormat.JPEG, "released", "stop true"), events);
        assertTrue(device.isReleased());
    }

    @Test
    public void queryPrefersAutofocusAndFailsWithoutAMatchingCamera() throws Exception {
        // A second back camera, id 2; open then adds ids 0 and 1.
        addCamera(2, CameraInfo.CAMERA_FACING_BACK, 90);
        android.hardware.Camera fixedFocus = android.hardware.Camera.open(1);
        // Makes camera 1 fixed-focus only, so with autofocus preferred the back query passes over
        // it and picks id 2.
        shadowOf(fixedFocus.getParameters()).setSupportedFocusModes("fixed");
        fixedFocus.release();
        assertEquals("2", open(Camera.Facing.BACK).getId());

        // With only a back camera registered, asking for front throws CameraException with the
        // message checked below.
        ShadowCamera.clearCameraInfo();
        addCamera(0, CameraInfo.CAMERA_FACING_BACK, 90);
        try {
            new CameraOneCameraSystemFactory().createCameraQueryFactory().create().facing(Camera.Facing.FRONT).execute();
            fail();
        } catch (CameraException expected) {
            assertEquals("No camera facing FRONT.", expected.getMessage());
        }
    }

    @Test
    public void reorientTurnsDisplayRotationIntoCameraOrientation() throws Exception {
        // display rotation -> {display orientation, sensor/picture rotation}
        int[][] back = {{0, 90, 90}, {90, 0, 0}, {270, 180, 180}};
        int[][] front = {{0, 90, 270}, {90, 0, 0}, {180, 270, 90}};
        // The rows fit these sums. On the back camera (sensor 90) both values are (90 - rotation +
        // 360) % 360, so 270 gives 180. On the front camera (sensor 270) the sensor rotation is
        // (270 + rotation) % 360 and the display orientation is (360 - that) % 360, so 180 gives
        // 90 and 270.
        for (CameraOneCamera camera : new CameraOneCamera[]{open(Camera.Facing.BACK), open(Camera.Facing.FRONT)}) {
            // The id chooses the table: 1 is the back camera, 0 the front.
            for (int[] row : camera.getId().equals("1") ? back : front) {
                camera.reorient(row[0]);
                assertEquals(row[1], shadowOf(camera.device).getDisplayOrientation());
                assertEquals(row[2], camera.getSensorRotation());
                assertEquals(row[2], camera.getPictureRotation());
            }
        }
    }

    @Test
    public void builderSetsSupportedModesAndValuesInRangeOnly() throws Exception {
        CameraOneCamera camera = open(Camera.Facing.BACK);
        Parameters parameters = camera.device.getParameters();
        // The device supports only auto and continuous-picture focus, and zoom up to 10.
        shadowOf(parameters).setSupportedFocusModes("auto", "continuous-picture");
        parameters.set("max-zoom", 10);

        // Requests the device can't take are not applied: torch and macro leave flash and focus at
        // auto, and exposure 7 and zoom 11 leave both at 0.
        camera.createParametersBuilder().setFlashMode(Parameter.FlashMode.TORCH)
                .setFocusMode(Parameter.FocusMode.MACRO)
                .setExposureCompensation(7).setZoomLevel(11).build().apply();
        assertEquals("auto", parameters.getFlashMode());
        assertEquals("auto", parameters.getFocusMode());
        assertEquals(0, parameters.getExposureCompensation());
        assertEquals(0, parameters.getZoom());

        // Given a list of focus modes, the first one the device supports wins: macro is passed
        // over for continuous-picture; -6 and zoom 10 are accepted.
        camera.createParametersBuilder().setFlashMode(Parameter.FlashMode.OFF)
                .setFocusMode(List.of(Parameter.FocusMode.MACRO,
                        Parameter.FocusMode.CONTINUOUS_PICTURE))
                .setExposureCompensation(-6).setZoomLevel(10).build().apply();
        assertEquals("off", parameters.getFlashMode());
        assertEquals("continuous-picture", parameters.getFocusMode());
        assertEquals(-6, parameters.getExposureCompensation());
        assertEquals(10, parameters.getZoom());
    }

    @Test
    public void builderPicksTheLargestOrTheFittingSize() throws Exception {
        CameraOneCamera camera = open(Camera.Facing.BACK);
        // Adds 1280x720, larger than the shadow's own preview sizes.
        shadowOf(camera.device.getParameters()).addSupportedPreviewSize(1280, 720);

        // A 1x1 preference matches nothing, and the builder then takes the largest supported size
        // for each use: 800x600 for pictures, 1280x720 for preview and video.
        var largest = camera.createParametersBuilder().setPreferredPictureResolution(new Resolution(1, 1))
                .setPreferredPreviewResolution(new Resolution(1, 1)).setPreferredVideoResolution(new Resolution(1, 1)).build();
        assertEquals("800x600", size(largest.getSelectedPictureResolution()));
        assertEquals("1280x720", size(largest.getSelectedPreviewResolution()));
        assertEquals("1280x720", size(largest.getSelectedVideoResolution()));

        // With PreviewResolutionStrategy, a 600x800 request gets 640x480, while the 1080x1920
        // request below gets 1280x720, so the choice grows with the size asked for.
        var fitting = camera.createParametersBuilder().setPreviewResolutionSelectionStrategy(new PreviewResolutionStrategy())
                .setPreferredPreviewResolution(new Resolution(600, 800)).build();
        assertEquals("640x480", size(fitting.getSelectedPreviewResolution()));
        // Applying fires the listener's parameters event before the apply callback, and the
        // camera's properties then report the new preview size.
        fitting.apply(success -> events.add("applied " + success));
        assertEquals(List.of("parameters", "applied true"), events);
        assertEquals("640x480", size(camera.getProperties().getPreviewResolution()));
        assertEquals("1280x720", size(new PreviewResolutionStrategy().select(
                Resolution.convert(camera.device.getParameters().getSupportedPreviewSizes()), new Resolution(1080, 1920))));
    }
}
