/*
 * Lets hiding be posted or scheduled as a task. hideOverlay itself posts its view changes to the
 * UI thread.
 */
package valvono.controller;

/**
 * Hides what is drawn over the guide (see CaptureViewController.hideOverlay).
 */
public class HideOverlayTask implements Runnable {
    public final CaptureViewController documentView;

    public HideOverlayTask(CaptureViewController documentView) {
        this.documentView = documentView;
    }

    @Override
    public void run() {
        documentView.hideOverlay();
    }
}
