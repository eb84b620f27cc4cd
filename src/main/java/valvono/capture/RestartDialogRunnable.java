/*
 * Builds the alert the way ExceptionAlertTask does, but its button runs the caller's listener, so
 * what a restart does is decided elsewhere. HideAlertTask is run inline rather than posted, so the
 * flash-waiting dialog is gone before the alert shows. Both steps happen on the calling thread,
 * which must be the UI thread.
 */
package valvono.capture;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

/**
 * Hides the flash-waiting dialog and shows the non-cancelable restart-without-flash alert, whose
 * button runs the given listener.
 */
public class RestartDialogRunnable implements Runnable {
    public final DocumentCaptureFragment fragment;
    public final String style;
    public final String title;
    public final String message;
    public final String positiveButtonText;
    public final DialogInterface.OnClickListener listener;

    public RestartDialogRunnable(DocumentCaptureFragment fragment, String style, String title, String message,
                                 String positiveButtonText, DialogInterface.OnClickListener listener) {
        this.fragment = fragment;
        this.style = style;
        this.title = title;
        this.message = message;
        this.positiveButtonText = positiveButtonText;
        this.listener = listener;
    }

    @Override
    public void run() {
        new HideAlertTask(fragment).run();
        AlertDialog alert = fragment.createAlertBuilder(style)
                .setTitle(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, listener)
                .create();
        // White alerts keep the theme's button colour; the others are recoloured by
        // DialogShowListener once shown.
        if (!style.equalsIgnoreCase("white")) {
            alert.setOnShowListener(new DialogShowListener(fragment));
        }
        alert.show();
    }
}
