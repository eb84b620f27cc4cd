/*
 * Switches the countdown display to one stage and records that stage in the controller. Callers
 * that decide the next transition read countdownStage, so it must match what is on screen.
 */
package valvono.controller;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

/**
 * Moves the countdown to a stage: 3, 2 or 1 is shown over the guide, drawn in the detected color;
 * the invisible stage hides the number and leaves the guide to the proximity feedback. Runs on
 * the UI thread.
 */
public class CountdownRunnable implements Runnable {
    public final CaptureViewController documentView;
    public final CaptureViewController.CountdownStage stage;
    public final Rect region;
    public final Point displaySize;

    public CountdownRunnable(CaptureViewController documentView, CaptureViewController.CountdownStage stage,
                             Rect region, Point displaySize) {
        this.documentView = documentView;
        this.stage = stage;
        this.region = region;
        this.displaySize = displaySize;
    }

    @Override
    public void run() {
        // The stage is recorded before the early return, so hiding the countdown also resets the
        // controller's state.
        documentView.countdownStage = stage;
        if (stage == CaptureViewController.CountdownStage.COUNTDOWN_INVISIBLE) {
            documentView.countdownView.setVisibility(View.GONE);
            return;
        }
        // COUNTDOWN_3 is ordinal 0, so 3 - ordinal is the number shown.
        documentView.countdownView.setText(String.valueOf(3 - stage.ordinal()));
        documentView.countdownView.setVisibility(View.VISIBLE);
        // The guide is redrawn in the detected color for each number. The invisible stage returns
        // before this and leaves the guide's color unchanged.
        documentView.drawReference(documentView.documentDetectedColor, region, displaySize);
    }
}
