/*
 * The steps run in one UI-thread pass, so the preview never shows before the guide has been laid
 * out for the display size. Setting captureRequested lets the session capture the next frame it
 * sees in an analysing state.
 */
package valvono.capture;

import android.graphics.Point;

/**
 * Runs on the UI thread when the camera preview has started (not after restartCamera). The guide
 * region is laid out for the display, the preview shows, capture is armed for the current search,
 * and detection starts after the face's detection delay through scheduleNextCapture.
 */
public class PreviewStartedTask implements Runnable {
    public final DocumentCaptureFragment2<?, ?> fragment;
    public final Point displaySize;

    public PreviewStartedTask(DocumentCaptureFragment2<?, ?> fragment, Point displaySize) {
        this.fragment = fragment;
        this.displaySize = displaySize;
    }

    @Override
    public void run() {
        fragment.documentView.updateRegion(-1, fragment.referenceRegion, displaySize);
        fragment.showPreviewSurface();
        fragment.cameraSession.captureRequested.set(true);
        fragment.documentView.startCapture();
        fragment.scheduleNextCapture();
    }
}
