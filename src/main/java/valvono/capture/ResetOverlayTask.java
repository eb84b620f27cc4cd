/*
 * The guide's proportion comes only from the first of the fragment's current documents, so that
 * list must not be empty. The new region is stored on the fragment, where later layouts such as
 * PreviewStartedTask read it. The document database is reached through the application context.
 */
package valvono.capture;

import android.graphics.Point;

import com.talbetro.display.DisplayUtils;
import com.talbetro.vdlibraryimageprocessing.VDDocumentsDB;
import com.talbetro.vdlibraryimageprocessing.ValiDas;
import com.talbetro.vdlibraryimageprocessing.ValiDasDocument;

/**
 * Lays the guide out again after the display or the camera parameters changed: the reference
 * region is recomputed, as loadConfiguration does, for the current display size and corrected
 * display size, and handed to the view. This must run on the UI thread.
 */
public class ResetOverlayTask implements Runnable {
    public final DocumentCaptureFragment2<?, ?> fragment;

    public ResetOverlayTask(DocumentCaptureFragment2<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Point displaySize = fragment.getDisplaySize();
        ValiDasDocument document = VDDocumentsDB.getDocumentWithId(
                fragment.requireContext().getApplicationContext(), fragment.currentDocuments.get(0));
        fragment.referenceRegion = DisplayUtils.getReferenceImageRegion(displaySize,
                fragment.getCorrectedDisplaySize(), document.getProportion(), ValiDas.getRectangleScale());
        // Passes the same -1 first argument as PreviewStartedTask.
        fragment.documentView.updateRegion(-1, fragment.referenceRegion, displaySize);
    }
}
