/*
 * Each instance carries one progress value, fixed at construction; run writes it as decimal text
 * under the DETECTION_PROGRESS tag and touches no view or fragment state.
 */
package valvono.capture;

import com.talbetro.logger.VDLogger;

/**
 * Records one detection progress value in the session log. The countdown that the progress drives
 * is drawn by CountdownRunnable.
 */
public class ProgressUpdateRunnable implements Runnable {
    public final DocumentCaptureFragment fragment;
    public final int progress;

    public ProgressUpdateRunnable(DocumentCaptureFragment fragment, int progress) {
        this.fragment = fragment;
        this.progress = progress;
    }

    @Override
    public void run() {
        VDLogger.logTag("DETECTION_PROGRESS", String.valueOf(progress));
    }
}
