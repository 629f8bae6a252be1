/*
 * Stand-in for the plugin's native library (libflutteropengl), which is not rebuilt here: the
 * real one is an OpenGL texture renderer and an audio engine. This one draws nothing and sounds
 * nothing. It keeps the state that the calls set and answers the getters from it, and each call
 * prints one line to stderr naming the call and its arguments.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/resource.h>
#include <time.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_sylania_flutteropengl_JNIUtils_##name
#define DEF_PERIOD 256
#define DEF_BUFFER 512
#define FUNC_PARAMS 15

static void say(const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    fprintf(stderr, "libflutteropengl stand-in: ");
    vfprintf(stderr, fmt, ap);
    fprintf(stderr, "\n");
    fflush(stderr);
    va_end(ap);
}

/* ---- Renderer: one per Flutter texture ---- */

struct renderer {
    int width, height, drawingFunction, running;
    char *customShader;
    double funcParams[FUNC_PARAMS];
};

static struct renderer *renderers;
static int renderer_count;

/* Stores the function, shader and params in r, and writes the params into line. */
static void set_shader(JNIEnv *env, struct renderer *r, jint fn, jstring shader, jdoubleArray params, char *line) {
    const char *s = (*env)->GetStringUTFChars(env, shader, NULL);
    free(r->customShader);
    r->customShader = strdup(s);
    (*env)->ReleaseStringUTFChars(env, shader, s);
    r->drawingFunction = fn;
    (*env)->GetDoubleArrayRegion(env, params, 0, FUNC_PARAMS, r->funcParams);
    for (int i = 0; i < FUNC_PARAMS; i++)
        line += sprintf(line, "%s%g", i ? "," : "", r->funcParams[i]);
}

jlong FN(nativeRenderStart)(JNIEnv *env, jclass cls, jobject surface, jint width, jint height, jint fn, jstring shader, jdoubleArray params) {
    char line[512];
    renderers = realloc(renderers, (renderer_count + 1) * sizeof *renderers);
    struct renderer *r = &renderers[renderer_count];
    r->customShader = NULL;
    r->width = width;
    r->height = height;
    r->running = 1;
    set_shader(env, r, fn, shader, params, line);
    say("nativeRenderStart renderer=%d width=%d height=%d drawingFunction=%d customShader=\"%s\" funcParams=%s",
        renderer_count, width, height, fn, r->customShader, line);
    return renderer_count++;
}

void FN(nativeRenderSetShader)(JNIEnv *env, jclass cls, jlong renderer, jint fn, jstring shader, jdoubleArray params) {
    char line[512];
    struct renderer *r = &renderers[renderer];
    set_shader(env, r, fn, shader, params, line);
    say("nativeRenderSetShader renderer=%lld drawingFunction=%d customShader=\"%s\" funcParams=%s",
        (long long) renderer, fn, r->customShader, line);
}

void FN(nativeRenderStop)(JNIEnv *env, jclass cls, jlong renderer) {
    renderers[renderer].running = 0;
    say("nativeRenderStop renderer=%lld", (long long) renderer);
}

/* ---- Audio engine ---- */

static int period = DEF_PERIOD, buffer = DEF_BUFFER;
static int playing, reverse, length_ms, position_ms;
static double init_wall, init_cpu;
static int initialised;

static double wall_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static double cpu_seconds(void) {
    struct rusage ru;
    getrusage(RUSAGE_SELF, &ru);
    return ru.ru_utime.tv_sec + ru.ru_stime.tv_sec + (ru.ru_utime.tv_usec + ru.ru_stime.tv_usec) / 1e6;
}

static unsigned le(const unsigned char *p, int bytes) {
    unsigned v = 0;
    while (bytes--) v = (v << 8) | p[bytes];
    return v;
}

/* Length in ms of the PCM WAV file on fd, from its header; 0 when it is none. */
static int wav_length_ms(int fd) {
    unsigned char h[12], chunk[8], fmt[16];
    unsigned byte_rate = 0;
    off_t off = 12;
    if (pread(fd, h, 12, 0) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4)) return 0;
    while (pread(fd, chunk, 8, off) == 8) {
        unsigned size = le(chunk + 4, 4);
        if (!memcmp(chunk, "fmt ", 4)) {
            if (pread(fd, fmt, 16, off + 8) != 16 || le(fmt, 2) != 1) return 0;
            byte_rate = le(fmt + 8, 4);
        } else if (!memcmp(chunk, "data", 4)) {
            return byte_rate ? (int) (size * 1000ULL / byte_rate) : 0;
        }
        off += 8 + size + (size & 1);
    }
    return 0;
}

void FN(nativeAudioEngineInit)(JNIEnv *env, jclass cls, jint freq, jint devPeriod, jint devBuffer, jint audioMode) {
    period = devPeriod;
    buffer = devBuffer;
    init_wall = wall_seconds();
    init_cpu = cpu_seconds();
    initialised = 1;
    say("nativeAudioEngineInit freq=%d devPeriod=%d devBuffer=%d audioMode=%d", freq, devPeriod, devBuffer, audioMode);
}

jint FN(nativeAudioEngineGetDefPeriod)(JNIEnv *env, jclass cls) {
    say("nativeAudioEngineGetDefPeriod -> %d", DEF_PERIOD);
    return DEF_PERIOD;
}

jint FN(nativeAudioEngineGetPeriod)(JNIEnv *env, jclass cls) {
    say("nativeAudioEngineGetPeriod -> %d", period);
    return period;
}

jint FN(nativeAudioEngineGetBuffer)(JNIEnv *env, jclass cls) {
    say("nativeAudioEngineGetBuffer -> %d", buffer);
    return buffer;
}

jint FN(nativeAudioEngineGetDefBuffer)(JNIEnv *env, jclass cls) {
    say("nativeAudioEngineGetDefBuffer -> %d", DEF_BUFFER);
    return DEF_BUFFER;
}

void FN(nativeAudioEngineResetBufferAndPeriod)(JNIEnv *env, jclass cls) {
    period = DEF_PERIOD;
    buffer = DEF_BUFFER;
    say("nativeAudioEngineResetBufferAndPeriod");
}

/* Percent of one core that the process used since initAudio; 0 before it. */
jdouble FN(nativeAudioEngineGetCpuUsage)(JNIEnv *env, jclass cls) {
    double wall = wall_seconds() - init_wall;
    double usage = initialised && wall > 0 ? 100 * (cpu_seconds() - init_cpu) / wall : 0;
    say("nativeAudioEngineGetCpuUsage -> %g", usage);
    return usage;
}

void FN(nativeAudioEnginePlayFile__Ljava_lang_String_2)(JNIEnv *env, jclass cls, jstring fileName) {
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    int fd = open(path, O_RDONLY);
    length_ms = fd < 0 ? 0 : wav_length_ms(fd);
    if (fd >= 0) close(fd);
    position_ms = 0;
    say("nativeAudioEnginePlayFile fileName=\"%s\" lengthMs=%d", path, length_ms);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
}

/* The descriptor is the engine's to keep: it is closed once read. */
void FN(nativeAudioEnginePlayFile__Landroid_os_ParcelFileDescriptor_2)(JNIEnv *env, jclass cls, jobject pfd) {
    jclass pfdClass = (*env)->GetObjectClass(env, pfd);
    int fd = (*env)->CallIntMethod(env, pfd, (*env)->GetMethodID(env, pfdClass, "getFd", "()I"));
    length_ms = wav_length_ms(fd);
    (*env)->CallVoidMethod(env, pfd, (*env)->GetMethodID(env, pfdClass, "close", "()V"));
    position_ms = 0;
    say("nativeAudioEnginePlayFile fd=%d lengthMs=%d", fd, length_ms);
}

void FN(nativeAudioEnginePlay)(JNIEnv *env, jclass cls, jint fadeMs) {
    playing = 1;
    say("nativeAudioEnginePlay fadeMs=%d", fadeMs);
}

void FN(nativeAudioEnginePause)(JNIEnv *env, jclass cls, jint fadeMs) {
    playing = 0;
    say("nativeAudioEnginePause fadeMs=%d", fadeMs);
}

jboolean FN(nativeAudioEngineIsPlaying)(JNIEnv *env, jclass cls) {
    say("nativeAudioEngineIsPlaying -> %d", playing);
    return playing;
}

void FN(nativeAudioEngineReverseSwitch)(JNIEnv *env, jclass cls) {
    reverse = !reverse;
    say("nativeAudioEngineReverseSwitch");
}

jboolean FN(nativeAudioEngineIsReverseEnabled)(JNIEnv *env, jclass cls) {
    say("nativeAudioEngineIsReverseEnabled -> %d", reverse);
    return reverse;
}

/* seekPerc is a percentage of the loaded file's length. */
void FN(nativeAudioEngineSeekPerc)(JNIEnv *env, jclass cls, jdouble seekPerc) {
    position_ms = (int) (length_ms * seekPerc / 100);
    say("nativeAudioEngineSeekPerc seekPerc=%g", seekPerc);
}

void FN(nativeAudioEngineSeekPosMs)(JNIEnv *env, jclass cls, jint seekPositionMs) {
    position_ms = seekPositionMs;
    say("nativeAudioEngineSeekPosMs seekPositionMs=%d", seekPositionMs);
}

jint FN(nativeAudioGetLengthMs)(JNIEnv *env, jclass cls) {
    say("nativeAudioGetLengthMs -> %d", length_ms);
    return length_ms;
}

jint FN(nativeAudioGetPositionMs)(JNIEnv *env, jclass cls) {
    say("nativeAudioGetPositionMs -> %d", position_ms);
    return position_ms;
}

void FN(nativeAudioEffect)(JNIEnv *env, jclass cls, jstring fxName, jint enable, jint priority,
                           jdouble p1, jdouble p2, jdouble p3, jdouble p4, jdouble p5, jdouble p6, jdouble p7, jdouble p8,
                           jdouble p9, jdouble p10, jdouble p11, jdouble p12, jdouble p13, jdouble p14, jdouble p15, jdouble p16,
                           jdouble p17, jdouble p18, jdouble p19, jdouble p20, jdouble p21, jdouble p22, jdouble p23, jdouble p24,
                           jdouble p25, jdouble p26, jdouble p27, jdouble p28, jdouble p29, jdouble p30, jdouble p31) {
    const char *name = (*env)->GetStringUTFChars(env, fxName, NULL);
    say("nativeAudioEffect FXName=\"%s\" enable=%d priority=%d params=%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,"
        "%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g,%g", name, enable, priority, p1, p2, p3, p4, p5, p6, p7, p8, p9, p10,
        p11, p12, p13, p14, p15, p16, p17, p18, p19, p20, p21, p22, p23, p24, p25, p26, p27, p28, p29, p30, p31);
    (*env)->ReleaseStringUTFChars(env, fxName, name);
}

void FN(nativeAudioEngineParameters)(JNIEnv *env, jclass cls, jboolean skipStartSilence, jint playPauseFadeMs, jint startEndFadeMs, jint crossFadeMs) {
    say("nativeAudioEngineParameters skipStartSilence=%d playPauseFadeMs=%d startEndFadeMs=%d crossFadeMs=%d",
        skipStartSilence, playPauseFadeMs, startEndFadeMs, crossFadeMs);
}

void FN(nativeAudioScratchStart)(JNIEnv *env, jclass cls) {
    say("nativeAudioScratchStart");
}

/* currPosSec is where the scratch has moved the playback to. */
void FN(nativeAudioScratchTick)(JNIEnv *env, jclass cls, jint slidingMs, jdouble tick, jdouble currPosSec) {
    position_ms = (int) (currPosSec * 1000);
    say("nativeAudioScratchTick slidingMs=%d tick=%g currPosSec=%g", slidingMs, tick, currPosSec);
}

void FN(nativeAudioScratchPause)(JNIEnv *env, jclass cls, jint slidingMs) {
    say("nativeAudioScratchPause slidingMs=%d", slidingMs);
}

void FN(nativeAudioScratchEnd)(JNIEnv *env, jclass cls, jint slidingMs) {
    say("nativeAudioScratchEnd slidingMs=%d", slidingMs);
}

void FN(nativeTMP)(JNIEnv *env, jclass cls) {
    say("nativeTMP");
}

void FN(nativeSetPow)(JNIEnv *env, jclass cls, jdouble param) {
    say("nativeSetPow param=%g", param);
}
