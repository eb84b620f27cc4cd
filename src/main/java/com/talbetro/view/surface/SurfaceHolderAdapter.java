/*
 * Every callback is empty, so a subclass handed to SurfaceHolder.addCallback overrides only the
 * events it handles and the rest do nothing.
 */
package com.talbetro.view.surface;

import android.view.SurfaceHolder;

/**
 * Empty SurfaceHolder.Callback, so a callback overrides only the events it needs.
 */
public class SurfaceHolderAdapter implements SurfaceHolder.Callback {

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
    }
}
