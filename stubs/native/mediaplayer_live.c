/*
 * Stand-in for the native engine libmediaplayer_live (decoding, encoding, networking, playback),
 * which can't be had here. It holds the RTCPlayer natives that the player's Java code calls and
 * answers from the state those calls set: streams get ids and report what an engine reports when
 * it has started one, published streams count the frames and bytes handed to them (audio from
 * WebRtcAudioRecord, which it starts and stops), and the I420 conversions that VideoEncoderCore asks
 * for are done for real. It sends and plays nothing.
 * Built by the Maven build (gcc and the JDK's JNI headers) into target/native.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PLAYER(name) Java_com_ixtavan_baijiashilian_liveplayer_RTCPlayer_##name

/* RTCPlayer's message codes and colour formats. */
enum { kRTCMsgAVConnectSuccess = 100, kRTCMsgAVPlaySuccess = 200 };
enum { kRTCColorFormat_YV12 = 1, kRTCColorFormat_NV12 = 2, kRTCColorFormat_NV21 = 5 };

typedef struct Stream {
    int id;
    int pushed;
    char host[256];
    long long buffer_time;
    int display_mode;
    int window_width, window_height;
    long long bytes, audio_bytes;
    long long started_ms;
    struct Stream *next;
} Stream;

typedef struct {
    pthread_mutex_t lock;
    Stream *streams;
    int next_id;
    int local_user_id;
    int stream_type[2];
    int output_mute;
    float volume;
    int audio_capturing, audio_muted, video_capturing;
    long long buffering_time;
    int switch_params[4];
    int aec[3];
    int capture_width, capture_height, capture_fps, capture_bitrate, capture_format;
} Context;

static int android_log_level;
static int audio_codec;

/* The player whose microphone WebRtcAudioRecord records, if any. */
static pthread_mutex_t audio_lock = PTHREAD_MUTEX_INITIALIZER;
static Context *recording;

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static jfieldID context_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "nativeContext", "J");
}

static Context *get_context(JNIEnv *env, jobject thiz) {
    return (Context *) (intptr_t) (*env)->GetLongField(env, thiz, context_field(env, thiz));
}

static void post_event(JNIEnv *env, jobject thiz, int what, int arg1, int arg2) {
    jclass cls = (*env)->FindClass(env, "com/ixtavan/baijiashilian/liveplayer/RTCPlayer");
    jmethodID post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(Ljava/lang/Object;III[B)V");
    (*env)->CallStaticVoidMethod(env, cls, post, thiz, what, arg1, arg2, NULL);
}

static Stream *find_stream(Context *ctx, int id) {
    for (Stream *s = ctx->streams; s != NULL; s = s->next) {
        if (s->id == id) {
            return s;
        }
    }
    return NULL;
}

/* A new stream to the URL's host; its id is positive and never given out before. */
static int add_stream(JNIEnv *env, Context *ctx, jstring url, int pushed, long long buffer_time) {
    Stream *s = calloc(1, sizeof(Stream));
    const char *chars = url != NULL ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    if (chars != NULL) {
        const char *host = strstr(chars, "://");
        host = host != NULL ? host + 3 : chars;
        size_t length = strcspn(host, ":/");
        if (length >= sizeof(s->host)) {
            length = sizeof(s->host) - 1;
        }
        memcpy(s->host, host, length);
        (*env)->ReleaseStringUTFChars(env, url, chars);
    }
    pthread_mutex_lock(&ctx->lock);
    s->id = ++ctx->next_id;
    s->pushed = pushed;
    s->buffer_time = buffer_time;
    s->started_ms = now_ms();
    s->next = ctx->streams;
    ctx->streams = s;
    pthread_mutex_unlock(&ctx->lock);
    return s->id;
}

static void remove_stream(Context *ctx, int id) {
    pthread_mutex_lock(&ctx->lock);
    for (Stream **link = &ctx->streams; *link != NULL; link = &(*link)->next) {
        if ((*link)->id == id) {
            Stream *s = *link;
            *link = s->next;
            free(s);
            break;
        }
    }
    pthread_mutex_unlock(&ctx->lock);
}

/* Counts the bytes of a video frame or an audio buffer to every published stream. */
static void count_published(Context *ctx, long long bytes, int audio) {
    pthread_mutex_lock(&ctx->lock);
    for (Stream *s = ctx->streams; s != NULL; s = s->next) {
        if (s->pushed) {
            *(audio ? &s->audio_bytes : &s->bytes) += bytes;
        }
    }
    pthread_mutex_unlock(&ctx->lock);
}

/* WebRtcAudioRecord's static startRecording ("()Z") or stopRecording ("()V"). */
static jboolean call_audio_record(JNIEnv *env, const char *name, const char *signature) {
    jclass cls = (*env)->FindClass(env, "com/ixtavan/baijiashilian/liveplayer/WebRtcAudioRecord");
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, signature);
    if (signature[2] == 'Z') {
        return (*env)->CallStaticBooleanMethod(env, cls, method);
    }
    (*env)->CallStaticVoidMethod(env, cls, method);
    return JNI_TRUE;
}

static void stop_audio(JNIEnv *env, Context *ctx) {
    pthread_mutex_lock(&audio_lock);
    int was_recording = recording == ctx;
    if (was_recording) {
        recording = NULL;
    }
    pthread_mutex_unlock(&audio_lock);
    ctx->audio_capturing = 0;
    if (was_recording) {
        call_audio_record(env, "stopRecording", "()V");
    }
}

JNIEXPORT void JNICALL PLAYER(enableAndroidLog)(JNIEnv *env, jclass cls, jint level) {
    android_log_level = level;
}

JNIEXPORT void JNICALL PLAYER(setAudioCodec)(JNIEnv *env, jclass cls, jint codec) {
    audio_codec = codec;
}

JNIEXPORT void JNICALL PLAYER(create)(JNIEnv *env, jobject thiz, jobject context) {
    if (get_context(env, thiz) != NULL) {
        return;
    }
    Context *ctx = calloc(1, sizeof(Context));
    pthread_mutex_init(&ctx->lock, NULL);
    ctx->volume = 1.0f;
    (*env)->SetLongField(env, thiz, context_field(env, thiz), (jlong) (intptr_t) ctx);
}

JNIEXPORT void JNICALL PLAYER(destroy)(JNIEnv *env, jobject thiz) {
    Context *ctx = get_context(env, thiz);
    if (ctx == NULL) {
        return;
    }
    stop_audio(env, ctx);
    (*env)->SetLongField(env, thiz, context_field(env, thiz), 0);
    while (ctx->streams != NULL) {
        Stream *s = ctx->streams;
        ctx->streams = s->next;
        free(s);
    }
    pthread_mutex_destroy(&ctx->lock);
    free(ctx);
}

JNIEXPORT void JNICALL PLAYER(setLocalUserId)(JNIEnv *env, jobject thiz, jint user_id) {
    get_context(env, thiz)->local_user_id = user_id;
}

JNIEXPORT void JNICALL PLAYER(setStreamType)(JNIEnv *env, jobject thiz, jint user_id, jint session_type) {
    Context *ctx = get_context(env, thiz);
    ctx->stream_type[0] = user_id;
    ctx->stream_type[1] = session_type;
}

JNIEXPORT void JNICALL PLAYER(setOutputMute)(JNIEnv *env, jobject thiz, jint flag) {
    get_context(env, thiz)->output_mute = flag;
}

JNIEXPORT void JNICALL PLAYER(setVolumeLevel)(JNIEnv *env, jobject thiz, jfloat volume) {
    get_context(env, thiz)->volume = volume;
}

JNIEXPORT jint JNICALL PLAYER(captureAudioStart)(JNIEnv *env, jobject thiz) {
    Context *ctx = get_context(env, thiz);
    ctx->audio_capturing = 1;
    pthread_mutex_lock(&audio_lock);
    recording = ctx;
    pthread_mutex_unlock(&audio_lock);
    return call_audio_record(env, "startRecording", "()Z") ? 0 : -1;
}

JNIEXPORT void JNICALL PLAYER(captureAudioStop)(JNIEnv *env, jobject thiz) {
    stop_audio(env, get_context(env, thiz));
}

/* A buffer of recorded audio from WebRtcAudioRecord's thread. */
JNIEXPORT void JNICALL Java_com_ixtavan_baijiashilian_liveplayer_WebRtcAudioRecord_nativeDataIsRecorded(
        JNIEnv *env, jclass cls, jbyteArray data, jint length) {
    pthread_mutex_lock(&audio_lock);
    if (recording != NULL) {
        count_published(recording, length, 1);
    }
    pthread_mutex_unlock(&audio_lock);
}

JNIEXPORT void JNICALL PLAYER(captureAudioMute)(JNIEnv *env, jobject thiz) {
    get_context(env, thiz)->audio_muted = 1;
}

JNIEXPORT void JNICALL PLAYER(captureAudioUnmute)(JNIEnv *env, jobject thiz) {
    get_context(env, thiz)->audio_muted = 0;
}

JNIEXPORT jint JNICALL PLAYER(playMediaStart)(JNIEnv *env, jobject thiz, jstring url, jint stream_type,
        jint session_type, jstring user_id, jint frame_buffer, jint frame_buffer_max, jint min_frame_count,
        jint frame_drop_threshold) {
    /* LivePlayer passes the stream's buffer time (ms) as frame_buffer_max. */
    int id = add_stream(env, get_context(env, thiz), url, 0, frame_buffer_max);
    post_event(env, thiz, kRTCMsgAVConnectSuccess, id, 0);
    post_event(env, thiz, kRTCMsgAVPlaySuccess, id, 0);
    return id;
}

JNIEXPORT void JNICALL PLAYER(playMediaStop)(JNIEnv *env, jobject thiz, jint stream_id) {
    remove_stream(get_context(env, thiz), stream_id);
}

/* A published stream has the capture size; a pulled one is decoded by nothing here. */
static int stream_video_size(JNIEnv *env, jobject thiz, int stream_id, int want_width) {
    Context *ctx = get_context(env, thiz);
    pthread_mutex_lock(&ctx->lock);
    Stream *s = find_stream(ctx, stream_id);
    int size = s != NULL && s->pushed ? (want_width ? ctx->capture_width : ctx->capture_height) : 0;
    pthread_mutex_unlock(&ctx->lock);
    return size;
}

JNIEXPORT jint JNICALL PLAYER(getStreamVideoWidth)(JNIEnv *env, jobject thiz, jint stream_id) {
    return stream_video_size(env, thiz, stream_id, 1);
}

JNIEXPORT jint JNICALL PLAYER(getStreamVideoHeight)(JNIEnv *env, jobject thiz, jint stream_id) {
    return stream_video_size(env, thiz, stream_id, 0);
}

JNIEXPORT void JNICALL PLAYER(playSetBufferingTime)(JNIEnv *env, jobject thiz, jlong time) {
    get_context(env, thiz)->buffering_time = time;
}

JNIEXPORT void JNICALL PLAYER(playSetStreamBufferTime)(JNIEnv *env, jobject thiz, jlong time, jint stream_id) {
    Context *ctx = get_context(env, thiz);
    pthread_mutex_lock(&ctx->lock);
    Stream *s = find_stream(ctx, stream_id);
    if (s != NULL) {
        s->buffer_time = time;
    }
    pthread_mutex_unlock(&ctx->lock);
}

JNIEXPORT void JNICALL PLAYER(playSetSwitchParams)(JNIEnv *env, jobject thiz, jint type, jint timeout,
        jint duration, jint frame_index) {
    Context *ctx = get_context(env, thiz);
    int values[4] = {type, timeout, duration, frame_index};
    memcpy(ctx->switch_params, values, sizeof(values));
}

JNIEXPORT void JNICALL PLAYER(playSetVideoDisplayWindow)(JNIEnv *env, jobject thiz, jint stream_id,
        jobject surface, jint left, jint top, jint right, jint bottom) {
    Context *ctx = get_context(env, thiz);
    pthread_mutex_lock(&ctx->lock);
    Stream *s = find_stream(ctx, stream_id);
    if (s != NULL) {
        s->window_width = right - left;
        s->window_height = bottom - top;
    }
    pthread_mutex_unlock(&ctx->lock);
}

JNIEXPORT void JNICALL PLAYER(playSetVideoDisplayMode)(JNIEnv *env, jobject thiz, jint stream_id, jint mode) {
    Context *ctx = get_context(env, thiz);
    pthread_mutex_lock(&ctx->lock);
    Stream *s = find_stream(ctx, stream_id);
    if (s != NULL) {
        s->display_mode = mode;
    }
    pthread_mutex_unlock(&ctx->lock);
}

JNIEXPORT jint JNICALL PLAYER(pushMediaStart)(JNIEnv *env, jobject thiz, jstring url, jint session_type,
        jstring user_id) {
    Context *ctx = get_context(env, thiz);
    int id = add_stream(env, ctx, url, 1, ctx->buffering_time);
    post_event(env, thiz, kRTCMsgAVConnectSuccess, id, 0);
    return id;
}

JNIEXPORT void JNICALL PLAYER(pushMediaStop)(JNIEnv *env, jobject thiz, jint stream_id) {
    remove_stream(get_context(env, thiz), stream_id);
}

/* LivePlayerInfo.getPlayInfoInstance of what is known of the stream, null for an unknown one. */
JNIEXPORT jobject JNICALL PLAYER(getLivePlayInfo)(JNIEnv *env, jobject thiz, jint stream_id) {
    Context *ctx = get_context(env, thiz);
    pthread_mutex_lock(&ctx->lock);
    Stream *s = find_stream(ctx, stream_id);
    if (s == NULL) {
        pthread_mutex_unlock(&ctx->lock);
        return NULL;
    }
    Stream copy = *s;
    int width = s->pushed ? ctx->capture_width : 0;
    int height = s->pushed ? ctx->capture_height : 0;
    int fps = s->pushed ? ctx->capture_fps : 0;
    pthread_mutex_unlock(&ctx->lock);

    long long elapsed = now_ms() - copy.started_ms;
    long long total = copy.bytes + copy.audio_bytes;
    int bytes_per_second = elapsed > 0 ? (int) (total * 1000 / elapsed) : 0;
    int video_bytes_per_second = elapsed > 0 ? (int) (copy.bytes * 1000 / elapsed) : 0;
    jclass cls = (*env)->FindClass(env, "com/ixtavan/baijiashilian/liveplayer/LivePlayerInfo");
    jmethodID make = (*env)->GetStaticMethodID(env, cls, "getPlayInfoInstance",
            "(ILjava/lang/String;IIIIIIIIIIIIIIIIIIIIIIIIIII)Ljava/lang/Object;");
    jstring ip = (*env)->NewStringUTF(env, copy.host);
    return (*env)->CallStaticObjectMethod(env, cls, make,
            1, ip,
            (jint) total, 0, bytes_per_second * 8 / 1000,
            (jint) copy.audio_bytes, 0, 0,
            (jint) copy.bytes, 0, video_bytes_per_second * 8 / 1000,
            bytes_per_second, 0, 0, (jint) copy.buffer_time, 0,
            0, 0, video_bytes_per_second, 0, 0,
            0, 0, 0, 0, audio_codec,
            width, height, fps);
}

JNIEXPORT void JNICALL PLAYER(onRecvVideoCapturedFrame)(JNIEnv *env, jobject thiz, jbyteArray frame,
        jint length, jlong capture_time, jint height) {
    count_published(get_context(env, thiz), length, 0);
}

JNIEXPORT void JNICALL PLAYER(onRecvVideoCapturedPacket)(JNIEnv *env, jobject thiz, jobject packet,
        jint length, jlong capture_time, jint frame_type, jint rotation, jboolean black) {
    count_published(get_context(env, thiz), length, 0);
}

JNIEXPORT void JNICALL PLAYER(setAECParameters)(JNIEnv *env, jobject thiz, jint delay, jint ec_mode, jint agc_mode) {
    Context *ctx = get_context(env, thiz);
    int values[3] = {delay, ec_mode, agc_mode};
    memcpy(ctx->aec, values, sizeof(values));
}

JNIEXPORT jint JNICALL PLAYER(setVideoCaptureCapability)(JNIEnv *env, jobject thiz, jint width, jint height,
        jint frame_rate, jint bitrate, jint format) {
    Context *ctx = get_context(env, thiz);
    pthread_mutex_lock(&ctx->lock);
    ctx->capture_width = width;
    ctx->capture_height = height;
    ctx->capture_fps = frame_rate;
    ctx->capture_bitrate = bitrate;
    ctx->capture_format = format;
    pthread_mutex_unlock(&ctx->lock);
    return 0;
}

JNIEXPORT jint JNICALL PLAYER(captureVideoStart)(JNIEnv *env, jobject thiz) {
    get_context(env, thiz)->video_capturing = 1;
    return 0;
}

JNIEXPORT void JNICALL PLAYER(captureVideoStop)(JNIEnv *env, jobject thiz) {
    get_context(env, thiz)->video_capturing = 0;
}

static int align16(int value) {
    return (value + 15) & ~15;
}

/*
 * A YV12 (16-byte aligned rows, V before U) or NV21 (VU interleaved) frame of width x height into
 * I420, turned clockwise by rotate degrees (the output is height x width for 90 and 270).
 */
JNIEXPORT jint JNICALL PLAYER(convertToI420)(JNIEnv *env, jclass cls, jbyteArray src_array, jbyteArray dst_array,
        jint format, jint width, jint height, jint rotate) {
    int y_stride, c_stride, u_offset, v_offset, c_step;
    if (format == kRTCColorFormat_YV12) {
        y_stride = align16(width);
        c_stride = align16(y_stride / 2);
        v_offset = y_stride * height;
        u_offset = v_offset + c_stride * (height / 2);
        c_step = 1;
    } else if (format == kRTCColorFormat_NV21) {
        y_stride = width;
        c_stride = width;
        v_offset = width * height;
        u_offset = v_offset + 1;
        c_step = 2;
    } else {
        return -1;
    }
    if (rotate != 0 && rotate != 90 && rotate != 180 && rotate != 270) {
        return -1;
    }
    int src_size = format == kRTCColorFormat_YV12 ? u_offset + c_stride * (height / 2) : width * height * 3 / 2;
    if ((*env)->GetArrayLength(env, src_array) < src_size
            || (*env)->GetArrayLength(env, dst_array) < width * height * 3 / 2) {
        return -1;
    }
    int out_width = (rotate == 90 || rotate == 270) ? height : width;
    int out_height = (rotate == 90 || rotate == 270) ? width : height;
    uint8_t *src = (uint8_t *) (*env)->GetByteArrayElements(env, src_array, NULL);
    uint8_t *dst = (uint8_t *) (*env)->GetByteArrayElements(env, dst_array, NULL);
    uint8_t *dst_u = dst + out_width * out_height;
    uint8_t *dst_v = dst_u + (out_width / 2) * (out_height / 2);

    /* Each output sample takes the input sample that the turn brings to it. */
    for (int plane = 0; plane < 3; plane++) {
        int shift = plane == 0 ? 0 : 1;
        int w = width >> shift, h = height >> shift;
        int ow = out_width >> shift, oh = out_height >> shift;
        for (int oy = 0; oy < oh; oy++) {
            for (int ox = 0; ox < ow; ox++) {
                int sx, sy;
                switch (rotate) {
                    case 90: sx = oy; sy = h - 1 - ox; break;
                    case 180: sx = w - 1 - ox; sy = h - 1 - oy; break;
                    case 270: sx = w - 1 - oy; sy = ox; break;
                    default: sx = ox; sy = oy; break;
                }
                if (plane == 0) {
                    dst[oy * ow + ox] = src[sy * y_stride + sx];
                } else {
                    int offset = (plane == 1 ? u_offset : v_offset) + sy * c_stride + sx * c_step;
                    (plane == 1 ? dst_u : dst_v)[oy * ow + ox] = src[offset];
                }
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, src_array, (jbyte *) src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst_array, (jbyte *) dst, 0);
    return 0;
}

/* An I420 frame into NV12 (Y, then UV interleaved). */
JNIEXPORT jint JNICALL PLAYER(convertFromI420)(JNIEnv *env, jclass cls, jbyteArray src_array, jbyteArray dst_array,
        jint format, jint width, jint height) {
    if (format != kRTCColorFormat_NV12) {
        return -1;
    }
    int y_size = width * height, c_size = (width / 2) * (height / 2);
    if ((*env)->GetArrayLength(env, src_array) < y_size + 2 * c_size
            || (*env)->GetArrayLength(env, dst_array) < y_size + 2 * c_size) {
        return -1;
    }
    uint8_t *src = (uint8_t *) (*env)->GetByteArrayElements(env, src_array, NULL);
    uint8_t *dst = (uint8_t *) (*env)->GetByteArrayElements(env, dst_array, NULL);
    memcpy(dst, src, y_size);
    for (int i = 0; i < c_size; i++) {
        dst[y_size + 2 * i] = src[y_size + i];
        dst[y_size + 2 * i + 1] = src[y_size + c_size + i];
    }
    (*env)->ReleaseByteArrayElements(env, src_array, (jbyte *) src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, dst_array, (jbyte *) dst, 0);
    return 0;
}
