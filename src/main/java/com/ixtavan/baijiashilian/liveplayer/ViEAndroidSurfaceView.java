/*
 * Plays a pulled stream into a SurfaceView. Each surface size change goes to the registered
 * VideoViewRenderListener; the creation and destruction of the surface are not reported.
 */
package com.ixtavan.baijiashilian.liveplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixtavan.baijiashilian.liveplayer.render.LivePlayerVideoView;

/**
 * A SurfaceView that a pulled stream plays into.
 */
public class ViEAndroidSurfaceView extends SurfaceView implements LivePlayerVideoView, SurfaceHolder.Callback {

    /**
     * May be null; callbacks check it before use.
     */
    private VideoViewRenderListener renderListener;

    public ViEAndroidSurfaceView(Context context) {
        this(context, null);
    }

    public ViEAndroidSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registers this view for its own surface callbacks, so surfaceChanged reports sizes.
        getHolder().addCallback(this);
    }

    @Override
    public void setVideoViewRenderListener(VideoViewRenderListener listener) {
        renderListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // surfaceChanged also follows creation, so the first size reaches the listener through
        // here.
        if (renderListener != null) {
            renderListener.onViewSizeChanged(this, width, height);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
