package com.ixtavan.baijiashilian.liveplayer.render;

import android.view.View;

/**
 * A view that a pulled stream plays into. It tells its listener its size whenever its surface
 * changes, so that the player resizes the stream's display window.
 */
public interface LivePlayerVideoView {

    interface VideoViewRenderListener {
        void onViewSizeChanged(View view, int width, int height);
    }

    void setVideoViewRenderListener(VideoViewRenderListener listener);
}
