/*
 * Moves the capture state from a search state to the matching analysis state, then resumes the
 * camera preview. The state is read once and changed under stateLock only if no other thread has
 * moved it in the meantime. Both the obverse search and the passport search go to the obverse
 * analysis state. From there a ScheduleCaptureRunnable may be queued after 400 ms, or after 300 ms
 * from the reverse search.
 */
package valvono.capture;

import android.os.Handler;

import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

public class AnalysisStateRunnable implements Runnable {
    public final DocumentCaptureFragment2<?, ?> fragment;

    public AnalysisStateRunnable(DocumentCaptureFragment2<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        DocumentCaptureFragment2.DocumentState state = fragment.getState();

        if (state == DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_OBVERSE_WITHOUT_FLASH ||
                state == DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_PASSPORT_WITHOUT_FLASH) {
            synchronized (fragment.stateLock) {
                // Another thread may have moved the state on since it was read.
                if (fragment.state == state) {
                    fragment.state = DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_ANALIZING_OBVERSE_WITHOUT_FLASH;
                }
            }
            // Only the first allowed document decides the passport check, so allDocuments must not
            // be empty; the delayed capture is queued only with flash on for a non-passport
            // document.
            boolean isPassport = ValiDasDocument.isOfPassportType(fragment.allDocuments.get(0));
            if (fragment.flashEnabled && !isPassport) {
                Handler handler = new Handler();
                handler.postDelayed(new ScheduleCaptureRunnable(fragment), 400);
            }
        } else if (state == DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_SEARCHING_REVERSE_WITHOUT_FLASH) {
            synchronized (fragment.stateLock) {
                if (fragment.state == state) {
                    fragment.state = DocumentCaptureFragment2.DocumentState.GENERIC_DOCUMENT_ANALIZING_REVERSE_WITHOUT_FLASH;
                }
            }
            if (fragment.frameAnalysisPending) {
                Handler handler = new Handler();
                handler.postDelayed(new ScheduleCaptureRunnable(fragment), 300);
            }
        }
        // Runs on every path, including when the state matched neither search branch.
        fragment.cameraSession.resumePreview();
    }
}
