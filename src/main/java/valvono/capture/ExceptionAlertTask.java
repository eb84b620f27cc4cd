/*
 * The class is both the Runnable that builds and shows the alert and the listener of its only
 * button. Title and message are parsed as HTML, and non-white styles get DialogShowListener for
 * the button colour. The alert can't be cancelled, so the user can leave it only through onClick,
 * which sends the failure broadcast.
 */
package valvono.capture;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;

/**
 * Shows the non-cancelable camera error alert. Its button sends the camera failure broadcast,
 * which ends the session.
 */
public class ExceptionAlertTask implements Runnable, DialogInterface.OnClickListener {
    public static final String CAMERA_FAILURE = "com.veridas.documentCapture.dialogFragment.cameraFailure";

    public final DocumentCaptureFragment2<?, ?> fragment;
    public final String style;
    public final String message;
    public final String title;
    public final String positiveButtonText;

    public ExceptionAlertTask(DocumentCaptureFragment2<?, ?> fragment, String style, String message, String title,
                              String positiveButtonText) {
        this.fragment = fragment;
        this.style = style;
        this.message = message;
        this.title = title;
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public void run() {
        AlertDialog alert = fragment.createAlertBuilder(style)
                .setTitle(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setMessage(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY))
                .setCancelable(false)
                .setPositiveButton(positiveButtonText, this)
                .create();
        // White alerts keep the theme's own button colour.
        if (!style.equalsIgnoreCase("white")) {
            alert.setOnShowListener(new DialogShowListener(fragment));
        }
        alert.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The context comes from the dialog, so the send uses no fragment method.
        VeridasPackageBroadcastHelper.INSTANCE.send(((Dialog) dialog).getContext(), new Intent(CAMERA_FAILURE));
    }
}
