/*
 * Every callback except onSurfaceTextureDestroyed does nothing. A subclass that ignores
 * destruction therefore still lets the view release the texture. A subclass that keeps the texture
 * alive overrides that method to return false and then releases the texture itself.
 */
package com.talbetro.view.surface;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * Empty TextureView.SurfaceTextureListener, so a listener overrides only the events it needs.
 */
public class SurfaceTextureAdapter implements TextureView.SurfaceTextureListener {

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
    }

    /**
     * Returns true, as the view's own default: the TextureView releases the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
    }
}
