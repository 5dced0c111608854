/* Stand-in for libVideoPlayer, the vendor player behind video.VideoPlayer (not served): opens the
 * URL with Debian's FFmpeg libraries (a file or a stream), decodes its video at the stream's own
 * pace and hands each picture to the Java side as a 32-bit BMP (54-byte header, BGRA, top row
 * first) in the direct buffer it asks for with onCreateDirectBuffer. It raises onEvent with
 * VideoEvent's ordinals: 0 connected, 1 connect failure or a stream lost (with the reason),
 * 2 picture ready, 3 loop ended (stopped, or the end of the stream reached). */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <libavcodec/avcodec.h>
#include <libavformat/avformat.h>
#include <libavutil/imgutils.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>

#define FN(name) Java_video_VideoPlayer_##name
enum { CONNECTED, CONNECT_FAILURE, PICTURE, LOOP_END };

typedef struct {
    char *url;
    jobject self;
    pthread_t thread;
    int running;
    volatile int stop;
} player_t;

static JavaVM *vm;

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void event(JNIEnv *env, player_t *p, int what, const char *reason) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p->self), "onEvent", "(ILjava/lang/Object;)V");
    jstring arg = reason != NULL ? (*env)->NewStringUTF(env, reason) : NULL;
    (*env)->CallVoidMethod(env, p->self, m, what, arg);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (arg != NULL) (*env)->DeleteLocalRef(env, arg);
}

static int interrupted(void *opaque) {
    return ((player_t *) opaque)->stop;
}

static void put_le32(uint8_t *p, uint32_t v) {
    p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

static void bmp_header(uint8_t *h, int width, int height) {
    uint32_t image = (uint32_t) width * height * 4;
    memset(h, 0, 54);
    h[0] = 'B';
    h[1] = 'M';
    put_le32(h + 2, 54 + image);
    put_le32(h + 10, 54);
    put_le32(h + 14, 40);
    put_le32(h + 18, (uint32_t) width);
    put_le32(h + 22, (uint32_t) -height);
    h[26] = 1;
    h[28] = 32;
    put_le32(h + 34, image);
    put_le32(h + 38, 2835);
    put_le32(h + 42, 2835);
}

static void *play(void *arg) {
    player_t *p = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    AVFormatContext *fmt = avformat_alloc_context();
    AVCodecContext *dec = NULL;
    struct SwsContext *sws = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    AVDictionary *options = NULL;
    char reason[256] = "";
    int connected = 0, stream = -1, lost = 0;
    fmt->interrupt_callback.callback = interrupted;
    fmt->interrupt_callback.opaque = p;
    av_dict_set(&options, "rw_timeout", "5000000", 0);
    av_dict_set(&options, "stimeout", "5000000", 0);
    int rc = avformat_open_input(&fmt, p->url, NULL, &options);
    av_dict_free(&options);
    if (rc >= 0) rc = avformat_find_stream_info(fmt, NULL);
    if (rc >= 0) rc = stream = av_find_best_stream(fmt, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
    if (rc >= 0) {
        const AVCodec *codec = avcodec_find_decoder(fmt->streams[stream]->codecpar->codec_id);
        dec = codec != NULL ? avcodec_alloc_context3(codec) : NULL;
        rc = dec == NULL ? AVERROR_DECODER_NOT_FOUND : avcodec_parameters_to_context(dec, fmt->streams[stream]->codecpar);
        if (rc >= 0) rc = avcodec_open2(dec, codec, NULL);
    }
    if (rc < 0) {
        av_strerror(rc, reason, sizeof reason);
        if (!p->stop) event(env, p, CONNECT_FAILURE, reason);
    } else {
        connected = 1;
        event(env, p, CONNECTED, NULL);
        AVRational base = fmt->streams[stream]->time_base;
        int64_t start = av_gettime_relative(), first_pts = AV_NOPTS_VALUE;
        while (!p->stop) {
            rc = av_read_frame(fmt, pkt);
            if (rc < 0) {
                if (rc != AVERROR_EOF && !p->stop) {
                    av_strerror(rc, reason, sizeof reason);
                    lost = 1;
                }
                break;
            }
            if (pkt->stream_index == stream && avcodec_send_packet(dec, pkt) >= 0) {
                while (!p->stop && avcodec_receive_frame(dec, frame) == 0) {
                    int64_t pts = frame->best_effort_timestamp;
                    if (pts != AV_NOPTS_VALUE) {
                        if (first_pts == AV_NOPTS_VALUE) first_pts = pts;
                        int64_t due = start + av_rescale_q(pts - first_pts, base, AV_TIME_BASE_Q);
                        int64_t wait = due - av_gettime_relative();
                        if (wait > 0) av_usleep(wait > 1000000 ? 1000000 : (unsigned) wait);
                    }
                    int w = frame->width, h = frame->height, size = 54 + w * h * 4;
                    sws = sws_getCachedContext(sws, w, h, frame->format, w, h, AV_PIX_FMT_BGRA, SWS_BILINEAR, NULL, NULL, NULL);
                    jmethodID create = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, p->self), "onCreateDirectBuffer", "(I)Ljava/lang/Object;");
                    jobject buffer = (*env)->CallObjectMethod(env, p->self, create, size);
                    uint8_t *out = buffer != NULL ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
                    if (out != NULL && sws != NULL) {
                        bmp_header(out, w, h);
                        uint8_t *planes[4] = {out + 54};
                        int strides[4] = {w * 4};
                        sws_scale(sws, (const uint8_t *const *) frame->data, frame->linesize, 0, h, planes, strides);
                        event(env, p, PICTURE, NULL);
                    }
                    if (buffer != NULL) (*env)->DeleteLocalRef(env, buffer);
                    av_frame_unref(frame);
                }
            }
            av_packet_unref(pkt);
        }
    }
    if (connected) {
        if (lost) event(env, p, CONNECT_FAILURE, reason);
        else event(env, p, LOOP_END, NULL);
    }
    sws_freeContext(sws);
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
    av_packet_free(&pkt);
    av_frame_free(&frame);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void halt(player_t *p) {
    if (p->running) {
        p->stop = 1;
        if (!pthread_equal(pthread_self(), p->thread)) pthread_join(p->thread, NULL);
        else pthread_detach(p->thread);
        p->running = 0;
    }
}

static int begin(player_t *p) {
    p->stop = 0;
    p->running = pthread_create(&p->thread, NULL, play, p) == 0;
    return p->running ? 0 : -1;
}

JNIEXPORT void JNICALL FN(rtsp_1player_1init)(JNIEnv *env, jclass cls, jstring logDir) {
    av_log_set_level(AV_LOG_QUIET);
    avformat_network_init();
}

JNIEXPORT void JNICALL FN(rtsp_1player_1deInit)(JNIEnv *env, jclass cls) {
    avformat_network_deinit();
}

JNIEXPORT jlong JNICALL FN(rtsp_1player_1create)(JNIEnv *env, jclass cls, jstring jurl) {
    player_t *p = calloc(1, sizeof *p);
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    p->url = strdup(url);
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    return (jlong) (intptr_t) p;
}

JNIEXPORT jint JNICALL FN(rtsp_1player_1play)(JNIEnv *env, jobject self, jlong handle) {
    player_t *p = (player_t *) (intptr_t) handle;
    halt(p);
    if (p->self != NULL) (*env)->DeleteGlobalRef(env, p->self);
    p->self = (*env)->NewGlobalRef(env, self);
    return begin(p);
}

JNIEXPORT jint JNICALL FN(rtsp_1player_1restart)(JNIEnv *env, jclass cls, jlong handle) {
    player_t *p = (player_t *) (intptr_t) handle;
    if (p->self == NULL) return -1;
    halt(p);
    return begin(p);
}

JNIEXPORT void JNICALL FN(rtsp_1player_1stop)(JNIEnv *env, jclass cls, jlong handle) {
    halt((player_t *) (intptr_t) handle);
}

JNIEXPORT void JNICALL FN(rtsp_1player_1destroy)(JNIEnv *env, jclass cls, jlong handle) {
    player_t *p = (player_t *) (intptr_t) handle;
    halt(p);
    if (p->self != NULL) (*env)->DeleteGlobalRef(env, p->self);
    free(p->url);
    free(p);
}
