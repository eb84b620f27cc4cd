/*
 * Reads colours and flags already stored in the fragment's fields and applies them to its views.
 * The fragment therefore needs both its configuration loaded and its views created before this
 * runs. The shutter background is built in code, so the configured colours need no drawable
 * resource.
 */
package valvono.capture;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

import androidx.core.graphics.ColorUtils;

/**
 * Runs once onCreateView has returned. The shutter button captures through CaptureButtonListener
 * and takes the configured background and border colours, with black or white text, whichever
 * reads on the background. The screen takes the capture background colour, and the info alert
 * shows when configured.
 */
public class PostCreateTask implements Runnable {
    public final DocumentCaptureFragment2<?, ?> fragment;

    public PostCreateTask(DocumentCaptureFragment2<?, ?> fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        Button button = fragment.shutterButton;
        button.setOnClickListener(new CaptureButtonListener(fragment));
        GradientDrawable background = new GradientDrawable();
        background.setColor(fragment.shutterButtonBackgroundColor);
        // Two density-independent pixels turned into pixels: a density of 3 gives a 6 px border.
        background.setStroke(Math.round(2 * button.getResources().getDisplayMetrics().density),
                fragment.shutterButtonBorderColor);
        button.setBackground(background);
        // Luminance runs from 0 to 1: a white background (1.0) gets black text and pure red (about
        // 0.21) gets white.
        button.setTextColor(ColorUtils.calculateLuminance(fragment.shutterButtonBackgroundColor) > 0.5
                ? Color.BLACK : Color.WHITE);
        fragment.rootView.setBackgroundColor(fragment.captureBackgroundColor);
        // Skipped if the fragment has been removed by the time this runs.
        if (fragment.infoAlertShow && fragment.isAdded()) {
            fragment.infoDialog.show();
        }
    }
}
