/*
 * Runs one GL thread per SurfaceTexture that this view's own listener callbacks hand over:
 * onSurfaceTextureAvailable starts a GLThread, size changes and requestRender set flags on it, and
 * onSurfaceTextureDestroyed stops it and waits for it to end. The thread builds an EGL14 context
 * and window surface, then loops: under its lock it waits or takes the pending flags, and outside
 * the lock it calls the Renderer and swaps. The Renderer and the client version are read only on
 * the GL thread, so they are set before the surface appears.
 */
package com.ixtavan.baijiashilian.liveplayer.render;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.util.AttributeSet;
import android.view.TextureView;

import com.ixtavan.baijiashilian.liveplayer.tools.ThreadUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * A TextureView with its own GL thread, as GLSurfaceView has for a SurfaceView. The thread draws
 * into the SurfaceTexture that TextureView hands to its listener while that exists; subclasses may
 * override getSurfaceTexture() for their own use.
 */
@TargetApi(17)
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * With this mode the thread sleeps until requestRender or a size change; with
     * RENDERMODE_CONTINUOUSLY it never waits and draws frame after frame.
     */
    public static final int RENDERMODE_WHEN_DIRTY = 0;
    public static final int RENDERMODE_CONTINUOUSLY = 1;

    /**
     * Called on the GL thread. The context is made with EGL14, so the GL10 and the khronos
     * EGLConfig passed are null; GL calls go through GLES20. onDrawFrame returns whether it drew,
     * and only then is the frame shown.
     */
    public interface Renderer {
        void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config);

        void onSurfaceChanged(GL10 gl, int width, int height);

        boolean onDrawFrame(GL10 gl);

        void onSurfaceDestroyed();
    }

    /**
     * Read once, when a GL thread creates its context, so a change reaches only the next surface.
     */
    private int eglContextClientVersion = 2;
    private Renderer renderer;
    /**
     * Written from the caller's thread without the GLThread lock and read in the thread's wait
     * condition, hence volatile.
     */
    private volatile int renderMode = RENDERMODE_CONTINUOUSLY;
    /**
     * Set only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed; null before and
     * after.
     */
    private GLThread glThread;

    public GLTextureView(Context context) {
        this(context, null);
    }

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setEGLContextClientVersion(int version) {
        eglContextClientVersion = version;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    public void setRenderMode(int renderMode) {
        this.renderMode = renderMode;
        // Wakes a thread waiting in RENDERMODE_WHEN_DIRTY, so that a switch to continuous drawing
        // starts at once instead of after the next request.
        requestRender();
    }

    public void requestRender() {
        // A local copy, so the null check and the call see the same thread even if the surface is
        // destroyed in between.
        GLThread thread = glThread;
        if (thread != null) {
            thread.requestRender();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The thread starts with sizeChanged and renderRequested set, so its first pass calls
        // onSurfaceChanged with this size and draws once even in RENDERMODE_WHEN_DIRTY.
        glThread = new GLThread(surface, width, height);
        glThread.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        glThread.onSizeChanged(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GLThread thread = glThread;
        // Cleared before finishing, so that requestRender calls from now on find no thread.
        glThread = null;
        // Blocks until the GL thread has run onSurfaceDestroyed and destroyed its EGL surface;
        // returning true then lets TextureView release the SurfaceTexture.
        thread.finish();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    private class GLThread extends Thread {
        private final SurfaceTexture surface;
        private int width;
        private int height;
        /**
         * These three flags are guarded by the GLThread's monitor: other threads set them, and run
         * consumes them.
         */
        private boolean sizeChanged = true;
        private boolean renderRequested = true;
        private boolean finished = false;

        GLThread(SurfaceTexture surface, int width, int height) {
            super("GLTextureView");
            this.surface = surface;
            this.width = width;
            this.height = height;
        }

        synchronized void requestRender() {
            renderRequested = true;
            notifyAll();
        }

        synchronized void onSizeChanged(int width, int height) {
            this.width = width;
            this.height = height;
            sizeChanged = true;
            notifyAll();
        }

        /** Ends the thread after the renderer's onSurfaceDestroyed, and waits for that. */
        void finish() {
            synchronized (this) {
                finished = true;
                notifyAll();
            }
            // Waits for run to return even if this thread is interrupted meanwhile; the interrupt
            // flag is set again afterwards.
            ThreadUtils.joinUninterruptibly(this);
        }

        @Override
        public void run() {
            EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGL14.eglInitialize(display, version, 0, version, 1);
            int[] configAttributes = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] configCount = new int[1];
            // Takes the first config that has 8 bits per channel, alpha included, and is ES 2
            // renderable.
            EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0);
            int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, eglContextClientVersion, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
            EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, new int[] {EGL14.EGL_NONE}, 0);
            EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context);

            // Nulls, since there is no GL10 object or khronos config with EGL14.
            renderer.onSurfaceCreated(null, null);
            while (true) {
                boolean changed;
                int drawWidth;
                int drawHeight;
                synchronized (this) {
                    // Waits only in RENDERMODE_WHEN_DIRTY with nothing pending; a finish, a size
                    // change or a request ends the wait.
                    while (!finished && !sizeChanged && !renderRequested && renderMode == RENDERMODE_WHEN_DIRTY) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // An interrupt stops the thread just as finish does.
                            finished = true;
                        }
                    }
                    if (finished) {
                        break;
                    }
                    // The flags and size are taken under the lock and used outside it, so callers
                    // never block while a frame draws; requests that come during a draw set the
                    // flags again and cause one more pass, e.g. three requests during one draw
                    // give a single extra frame.
                    changed = sizeChanged;
                    sizeChanged = false;
                    renderRequested = false;
                    drawWidth = width;
                    drawHeight = height;
                }
                if (changed) {
                    renderer.onSurfaceChanged(null, drawWidth, drawHeight);
                }
                // Nothing is shown when the renderer reports that it did not draw.
                if (renderer.onDrawFrame(null)) {
                    EGL14.eglSwapBuffers(display, eglSurface);
                }
            }
            // Called while the context is still current, so the renderer can delete its GL
            // objects.
            renderer.onSurfaceDestroyed();

            // The context is unbound before the surface and context are destroyed, and the
            // thread's EGL state is released last.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, eglSurface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
        }
    }
}
