/*
 * Plays a pulled stream into a TextureView. It reports the surface size to the registered
 * VideoViewRenderListener when the SurfaceTexture first becomes available and on each later
 * resize.
 */
package com.ixtavan.baijiashilian.liveplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.ixtavan.baijiashilian.liveplayer.render.LivePlayerVideoView;

/**
 * A TextureView that a pulled stream plays into.
 */
public class ViEAndroidTextureView extends TextureView implements LivePlayerVideoView, TextureView.SurfaceTextureListener {

    /**
     * May be null; callbacks check it before use.
     */
    private VideoViewRenderListener renderListener;

    public ViEAndroidTextureView(Context context) {
        this(context, null);
    }

    public ViEAndroidTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The view listens to its own SurfaceTexture events.
        setSurfaceTextureListener(this);
    }

    @Override
    public void setVideoViewRenderListener(VideoViewRenderListener listener) {
        renderListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Treats the first availability as a size change, so the listener learns the initial size.
        onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (renderListener != null) {
            renderListener.onViewSizeChanged(this, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
