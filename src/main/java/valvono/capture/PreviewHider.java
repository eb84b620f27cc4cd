/*
 * Makes the camera preview surface invisible; callers post it to the UI thread because it touches
 * a view.
 */
package valvono.capture;

import android.view.View;

public class PreviewHider implements Runnable {
    public final DocumentCaptureFragment2 fragment;

    public PreviewHider(DocumentCaptureFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.documentView.previewSurface.setVisibility(View.INVISIBLE);
    }
}
