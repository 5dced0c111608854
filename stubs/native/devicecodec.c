/* Stand-in for the host device's media codecs, which the host example hands to Robolectric's
 * MediaCodec and MediaRecorder (host.DeviceCodec): decodes AAC (ADTS frames) to 16-bit PCM and
 * H.264 / H.265 (Annex-B) to I420, and encodes 16-bit mono PCM to ADTS AAC, with Debian's FFmpeg
 * libraries. */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/log.h>

typedef struct {
    AVCodecContext *ctx;
    AVPacket *packet;
    AVFrame *frame;
} codec_t;

static codec_t *open_codec(const AVCodec *codec, int sample_rate, int bit_rate) {
    if (codec == NULL) {
        return NULL;
    }
    av_log_set_level(AV_LOG_ERROR);
    codec_t *c = av_mallocz(sizeof *c);
    c->ctx = avcodec_alloc_context3(codec);
    if (av_codec_is_encoder(codec)) {
        c->ctx->sample_rate = sample_rate;
        c->ctx->bit_rate = bit_rate;
        c->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
        av_channel_layout_default(&c->ctx->ch_layout, 1);
        c->ctx->profile = FF_PROFILE_AAC_LOW;
    }
    if (avcodec_open2(c->ctx, codec, NULL) < 0) {
        avcodec_free_context(&c->ctx);
        av_free(c);
        return NULL;
    }
    c->packet = av_packet_alloc();
    c->frame = av_frame_alloc();
    return c;
}

/* name: "aac", "h264" or "hevc"; 0 when it can't be opened */
JNIEXPORT jlong JNICALL Java_host_DeviceCodec_openDecoder(JNIEnv *env, jclass cls, jstring jname) {
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    codec_t *c = open_codec(avcodec_find_decoder_by_name(name), 0, 0);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    return (jlong) (intptr_t) c;
}

JNIEXPORT jlong JNICALL Java_host_DeviceCodec_openAacEncoder(JNIEnv *env, jclass cls, jint sample_rate, jint bit_rate) {
    return (jlong) (intptr_t) open_codec(avcodec_find_encoder(AV_CODEC_ID_AAC), sample_rate, bit_rate);
}

static int16_t to_s16(float v) {
    return v >= 1.0f ? 32767 : v <= -1.0f ? -32768 : (int16_t) (v * 32767.0f);
}

/* copies a decoded frame into out: interleaved 16-bit PCM, or I420 planes; returns the bytes written */
static int put_frame(AVFrame *f, uint8_t *out, int room) {
    if (f->nb_samples > 0) {
        int channels = f->ch_layout.nb_channels, n = f->nb_samples * channels * 2;
        if (n > room) return 0;
        int16_t *pcm = (int16_t *) out;
        for (int i = 0; i < f->nb_samples; i++) {
            for (int ch = 0; ch < channels; ch++) {
                float v;
                switch (f->format) {
                    case AV_SAMPLE_FMT_FLTP: v = ((float *) f->extended_data[ch])[i]; break;
                    case AV_SAMPLE_FMT_FLT: v = ((float *) f->data[0])[i * channels + ch]; break;
                    case AV_SAMPLE_FMT_S16P: v = ((int16_t *) f->extended_data[ch])[i] / 32768.0f; break;
                    default: v = ((int16_t *) f->data[0])[i * channels + ch] / 32768.0f; break;
                }
                *pcm++ = to_s16(v);
            }
        }
        return n;
    }
    int w = f->width, h = f->height, cw = (w + 1) / 2, ch = (h + 1) / 2;
    if (w * h + 2 * cw * ch > room) return 0;
    uint8_t *p = out;
    for (int y = 0; y < h; y++, p += w) memcpy(p, f->data[0] + y * f->linesize[0], w);
    for (int y = 0; y < ch; y++, p += cw) memcpy(p, f->data[1] + y * f->linesize[1], cw);
    for (int y = 0; y < ch; y++, p += cw) memcpy(p, f->data[2] + y * f->linesize[2], cw);
    return (int) (p - out);
}

/* decodes length bytes of in (a direct buffer) into out; returns the bytes written, 0 when no
 * frame is ready yet, -1 on a decoding error */
JNIEXPORT jint JNICALL Java_host_DeviceCodec_decode(JNIEnv *env, jclass cls, jlong handle,
        jobject in, jint length, jobject out, jint room) {
    codec_t *c = (codec_t *) (intptr_t) handle;
    c->packet->data = (*env)->GetDirectBufferAddress(env, in);
    c->packet->size = length;
    if (avcodec_send_packet(c->ctx, c->packet) < 0) {
        return -1;
    }
    uint8_t *dst = (*env)->GetDirectBufferAddress(env, out);
    int written = 0;
    while (avcodec_receive_frame(c->ctx, c->frame) == 0) {
        written += put_frame(c->frame, dst + written, room - written);
        av_frame_unref(c->frame);
    }
    return written;
}

/* width and height of the last decoded picture, as {w, h} */
JNIEXPORT jintArray JNICALL Java_host_DeviceCodec_size(JNIEnv *env, jclass cls, jlong handle) {
    codec_t *c = (codec_t *) (intptr_t) handle;
    jint wh[2] = {c->ctx->width, c->ctx->height};
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, wh);
    return result;
}

static const int rates[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

/* encodes one frame of 16-bit mono PCM; returns the ADTS frames that came out (maybe none) */
JNIEXPORT jbyteArray JNICALL Java_host_DeviceCodec_encode(JNIEnv *env, jclass cls, jlong handle, jshortArray jpcm) {
    codec_t *c = (codec_t *) (intptr_t) handle;
    jsize n = (*env)->GetArrayLength(env, jpcm);
    c->frame->nb_samples = n;
    c->frame->format = AV_SAMPLE_FMT_FLTP;
    av_channel_layout_default(&c->frame->ch_layout, 1);
    av_frame_get_buffer(c->frame, 0);
    jshort *pcm = (*env)->GetShortArrayElements(env, jpcm, NULL);
    for (int i = 0; i < n; i++) ((float *) c->frame->data[0])[i] = pcm[i] / 32768.0f;
    (*env)->ReleaseShortArrayElements(env, jpcm, pcm, JNI_ABORT);
    int rc = avcodec_send_frame(c->ctx, c->frame);
    av_frame_unref(c->frame);
    uint8_t out[8192];
    int size = 0, index = 8;
    for (int i = 0; i < 13; i++) if (rates[i] == c->ctx->sample_rate) index = i;
    while (rc >= 0 && avcodec_receive_packet(c->ctx, c->packet) == 0) {
        int len = c->packet->size + 7;
        if (size + len <= (int) sizeof out) {
            uint8_t *h = out + size;
            h[0] = 0xFF;
            h[1] = 0xF1;
            h[2] = (uint8_t) ((1 << 6) | (index << 2));
            h[3] = (uint8_t) ((1 << 6) | (len >> 11));
            h[4] = (uint8_t) ((len >> 3) & 0xFF);
            h[5] = (uint8_t) (((len & 7) << 5) | 0x1F);
            h[6] = 0xFC;
            memcpy(h + 7, c->packet->data, c->packet->size);
            size += len;
        }
        av_packet_unref(c->packet);
    }
    jbyteArray result = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, result, 0, size, (jbyte *) out);
    return result;
}

JNIEXPORT void JNICALL Java_host_DeviceCodec_close(JNIEnv *env, jclass cls, jlong handle) {
    codec_t *c = (codec_t *) (intptr_t) handle;
    if (c == NULL) return;
    av_packet_free(&c->packet);
    av_frame_free(&c->frame);
    avcodec_free_context(&c->ctx);
    av_free(c);
}
