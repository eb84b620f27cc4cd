/*
 * Dismisses whichever dialog called it, so one instance can serve more than one alert.
 */
package valvono.capture;

import android.content.DialogInterface;

/**
 * The info alert's button only closes the alert.
 */
public class PositiveClickListener implements DialogInterface.OnClickListener {
    public final DocumentCaptureFragment2<?, ?> fragment;

    public PositiveClickListener(DocumentCaptureFragment2<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
