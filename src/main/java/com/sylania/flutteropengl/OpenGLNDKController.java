/*
 * Runs one native renderer that draws into a Surface built on a Flutter SurfaceTexture. The
 * constructor sizes the texture, wraps it in a Surface and starts the renderer; setShader changes
 * the drawing function, shader and params; stop ends the renderer and releases the Surface. The
 * fifteen double params always reach native code as one array, in order. The handle stays in the
 * field after stop, so setShader or stop called afterwards would pass an ended renderer to native
 * code.
 */
package com.sylania.flutteropengl;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * The renderer of one Flutter texture: native code draws into a Surface made on the texture,
 * with the drawing function, custom shader and params that Dart gives.
 */
public class OpenGLNDKController {
    private final Surface surface;
    private final long renderer;

    public OpenGLNDKController(SurfaceTexture surfaceTexture, int drawingFunction, String customShader,
                               double funcParam1, double funcParam2, double funcParam3, double funcParam4, double funcParam5,
                               double funcParam6, double funcParam7, double funcParam8, double funcParam9, double funcParam10,
                               double funcParam11, double funcParam12, double funcParam13, double funcParam14, double funcParam15,
                               int width, int height) {
        // Set before the Surface is made, so that frames drawn through it come out at width by
        // height.
        surfaceTexture.setDefaultBufferSize(width, height);
        surface = new Surface(surfaceTexture);
        // The returned handle is the only link to the native renderer, and setShader and stop both
        // need it.
        renderer = JNIUtils.nativeRenderStart(surface, width, height, drawingFunction, customShader, new double[]{
                funcParam1, funcParam2, funcParam3, funcParam4, funcParam5, funcParam6, funcParam7, funcParam8,
                funcParam9, funcParam10, funcParam11, funcParam12, funcParam13, funcParam14, funcParam15});
    }

    public void setShader(int drawingFunction, String customShader,
                          double funcParam1, double funcParam2, double funcParam3, double funcParam4, double funcParam5,
                          double funcParam6, double funcParam7, double funcParam8, double funcParam9, double funcParam10,
                          double funcParam11, double funcParam12, double funcParam13, double funcParam14, double funcParam15) {
        JNIUtils.nativeRenderSetShader(renderer, drawingFunction, customShader, new double[]{
                funcParam1, funcParam2, funcParam3, funcParam4, funcParam5, funcParam6, funcParam7, funcParam8,
                funcParam9, funcParam10, funcParam11, funcParam12, funcParam13, funcParam14, funcParam15});
    }

    /**
     * Ends the rendering and releases the Surface.
     */
    public void stop() {
        JNIUtils.nativeRenderStop(renderer);
        // Released after the native stop, so that the renderer is no longer drawing into it when
        // it goes.
        surface.release();
    }
}
