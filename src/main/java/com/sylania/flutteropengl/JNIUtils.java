/*
 * Declares the Java entry points of the native library flutteropengl, which the static initializer
 * loads the first time the class is used. Renderer calls work on a long handle: nativeRenderStart
 * returns it, and nativeRenderSetShader and nativeRenderStop take it back, one handle per drawing
 * surface. The audio calls take no handle, so they all act on the single audio engine that
 * nativeAudioEngineInit sets up.
 */
package com.sylania.flutteropengl;

import android.os.ParcelFileDescriptor;
import android.view.Surface;

/**
 * The plugin's native library: the OpenGL texture renderer and the audio engine.
 */
public class JNIUtils {
    static {
        // Runs once per class loader. If the library is missing, UnsatisfiedLinkError escapes the
        // initializer, and later uses of the class fail with NoClassDefFoundError.
        System.loadLibrary("flutteropengl");
    }

    /**
     * Does nothing itself: the first call loads the class, and with it the native library.
     */
    public static void justInitToLoadLibrary() {
    }

    // Renderer: one per Flutter texture, drawing into surface until stopped.
    public static native long nativeRenderStart(Surface surface, int width, int height, int drawingFunction, String customShader, double[] funcParams);

    /**
     * renderer must be a value that nativeRenderStart returned and that nativeRenderStop has not
     * yet ended; funcParams carries the fifteen values packed by OpenGLNDKController.
     */
    public static native void nativeRenderSetShader(long renderer, int drawingFunction, String customShader, double[] funcParams);

    public static native void nativeRenderStop(long renderer);

    // Audio engine
    public static native void nativeAudioEngineInit(int freq, int devPeriod, int devBuffer, int audioMode);

    public static native int nativeAudioEngineGetDefPeriod();

    public static native int nativeAudioEngineGetPeriod();

    public static native int nativeAudioEngineGetBuffer();

    public static native int nativeAudioEngineGetDefBuffer();

    public static native void nativeAudioEngineResetBufferAndPeriod();

    public static native double nativeAudioEngineGetCpuUsage();

    public static native void nativeAudioEnginePlayFile(String fileName);

    /**
     * Does the same job as the path overload, but reads from a descriptor that is already open.
     */
    public static native void nativeAudioEnginePlayFile(ParcelFileDescriptor pfd);

    public static native void nativeAudioEnginePlay(int fadeMs);

    public static native void nativeAudioEnginePause(int fadeMs);

    public static native boolean nativeAudioEngineIsPlaying();

    public static native void nativeAudioEngineReverseSwitch();

    public static native boolean nativeAudioEngineIsReverseEnabled();

    /**
     * The tests read seekPerc as a percentage of the length: 25.0 on a 2000 ms file gives a
     * position of 500 ms.
     */
    public static native void nativeAudioEngineSeekPerc(double seekPerc);

    public static native void nativeAudioEngineSeekPosMs(int seekPositionMs);

    public static native int nativeAudioGetLengthMs();

    public static native int nativeAudioGetPositionMs();

    /**
     * The thirty-one effect parameters go by position, and enable is an int where other calls take
     * a boolean.
     */
    public static native void nativeAudioEffect(String fxName, int enable, int priority,
                                                double param1, double param2, double param3, double param4, double param5,
                                                double param6, double param7, double param8, double param9, double param10,
                                                double param11, double param12, double param13, double param14, double param15,
                                                double param16, double param17, double param18, double param19, double param20,
                                                double param21, double param22, double param23, double param24, double param25,
                                                double param26, double param27, double param28, double param29, double param30,
                                                double param31);

    public static native void nativeAudioEngineParameters(boolean skipStartSilence, int playPauseFadeMs, int startEndFadeMs, int crossFadeMs);

    public static native void nativeAudioScratchStart();

    /**
     * currPosSec is in seconds: the tests send 2.5 and then read back a position of 2500 ms.
     */
    public static native void nativeAudioScratchTick(int slidingMs, double tick, double currPosSec);

    public static native void nativeAudioScratchPause(int slidingMs);

    public static native void nativeAudioScratchEnd(int slidingMs);

    public static native void nativeTMP();

    public static native void nativeSetPow(double param);
}
