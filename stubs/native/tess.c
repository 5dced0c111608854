/* Stand-in for the native part of tess-two (its AAR carries only Android libraries): the natives of
 * the TessBaseAPI stand-in, handing on to Debian's libtesseract. */
#include <jni.h>
#include <stdint.h>
#include <tesseract/capi.h>

#define FN(name) Java_com_googlecode_tesseract_android_TessBaseAPI_##name
#define API(h) ((TessBaseAPI *) (intptr_t) (h))

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) TessBaseAPICreate();
}

JNIEXPORT jboolean JNICALL FN(nativeInit)(JNIEnv *env, jclass cls, jlong h, jstring datapath, jstring language) {
    const char *path = (*env)->GetStringUTFChars(env, datapath, NULL);
    const char *lang = (*env)->GetStringUTFChars(env, language, NULL);
    int rc = TessBaseAPIInit3(API(h), path, lang);
    (*env)->ReleaseStringUTFChars(env, datapath, path);
    (*env)->ReleaseStringUTFChars(env, language, lang);
    return rc == 0;
}

/* gray: one byte a pixel, width * height of them */
JNIEXPORT void JNICALL FN(nativeSetImage)(JNIEnv *env, jclass cls, jlong h, jbyteArray gray, jint width, jint height) {
    jbyte *data = (*env)->GetByteArrayElements(env, gray, NULL);
    TessBaseAPISetImage(API(h), (const unsigned char *) data, width, height, 1, width);
    (*env)->ReleaseByteArrayElements(env, gray, data, JNI_ABORT);
}

/* null when there is no image or nothing could be recognised */
JNIEXPORT jstring JNICALL FN(nativeGetUTF8Text)(JNIEnv *env, jclass cls, jlong h) {
    char *text = TessBaseAPIGetUTF8Text(API(h));
    if (text == NULL) {
        return NULL;
    }
    jstring result = (*env)->NewStringUTF(env, text);
    TessDeleteText(text);
    return result;
}

JNIEXPORT void JNICALL FN(nativeClear)(JNIEnv *env, jclass cls, jlong h) {
    TessBaseAPIClear(API(h));
}

JNIEXPORT void JNICALL FN(nativeEnd)(JNIEnv *env, jclass cls, jlong h) {
    TessBaseAPIEnd(API(h));
    TessBaseAPIDelete(API(h));
}
