/*
 * Every callback copies the field into a local once, so its null check and its call act on the
 * same listener even if setFragmentSurfaceTextureListener swaps it between them. The view keeps
 * this one listener for its whole life while fragments come and go. Events that arrive with no
 * fragment listener are dropped, except destruction, which still answers the view.
 */
package com.talbetro.view.surface;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * The listener set on a TextureView, which passes each event on to the fragment's listener. The
 * fragment's listener can be swapped or cleared with setFragmentSurfaceTextureListener while this
 * one stays on the view.
 */
public class DualExecuteSurfaceTextureListener implements TextureView.SurfaceTextureListener {

    /**
     * Null until a fragment registers, and null again after it clears itself.
     */
    private TextureView.SurfaceTextureListener fragmentSurfaceTextureListener;

    /**
     * Null stops the forwarding.
     */
    public void setFragmentSurfaceTextureListener(final TextureView.SurfaceTextureListener listener) {
        this.fragmentSurfaceTextureListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        final TextureView.SurfaceTextureListener listener = fragmentSurfaceTextureListener;

        if (listener != null) {
            listener.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
        final TextureView.SurfaceTextureListener listener = fragmentSurfaceTextureListener;

        if (listener != null) {
            listener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    /**
     * Without a fragment listener the view releases the SurfaceTexture, as by default.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        final TextureView.SurfaceTextureListener listener = fragmentSurfaceTextureListener;

        // With a listener, its answer decides: false tells the TextureView that the listener keeps
        // the texture and must release it itself.
        return listener == null || listener.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
        final TextureView.SurfaceTextureListener listener = fragmentSurfaceTextureListener;

        if (listener != null) {
            listener.onSurfaceTextureUpdated(surface);
        }
    }
}
