/* Stand-in for the host device's EGL (the natives of com.google.android.gles_jni.EGLImpl, and the
 * class set-up of GLImpl), which Robolectric leaves out: a display, configs, contexts and window
 * surfaces that draw nothing, so the code's GL paths run under the host example. The host loads it
 * for the class loader that loads those classes (host.Host). */
#include <jni.h>

#define EGL(name) Java_com_google_android_gles_1jni_EGLImpl_##name
#define EGL_SUCCESS 0x3000

JNIEXPORT void JNICALL EGL(_1nativeClassInit)(JNIEnv *env, jclass cls) {
}

JNIEXPORT void JNICALL Java_com_google_android_gles_1jni_GLImpl__1nativeClassInit(JNIEnv *env, jclass cls) {
}

JNIEXPORT jlong JNICALL EGL(_1eglGetDisplay)(JNIEnv *env, jobject self, jobject native_display) {
    return 1;
}

JNIEXPORT jboolean JNICALL EGL(eglInitialize)(JNIEnv *env, jobject self, jobject display, jintArray version) {
    if (version != NULL && (*env)->GetArrayLength(env, version) >= 2) {
        jint v[2] = {1, 4};
        (*env)->SetIntArrayRegion(env, version, 0, 2, v);
    }
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL EGL(eglChooseConfig)(JNIEnv *env, jobject self, jobject display, jintArray attributes,
        jobjectArray configs, jint size, jintArray count) {
    if (configs != NULL && size > 0) {
        jclass impl = (*env)->FindClass(env, "com/google/android/gles_jni/EGLConfigImpl");
        jobject config = (*env)->NewObject(env, impl, (*env)->GetMethodID(env, impl, "<init>", "(J)V"), (jlong) 1);
        (*env)->SetObjectArrayElement(env, configs, 0, config);
    }
    jint one = 1;
    (*env)->SetIntArrayRegion(env, count, 0, 1, &one);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL EGL(eglGetConfigAttrib)(JNIEnv *env, jobject self, jobject display, jobject config, jint attribute, jintArray value) {
    jint v = 8;
    (*env)->SetIntArrayRegion(env, value, 0, 1, &v);
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL EGL(_1eglCreateContext)(JNIEnv *env, jobject self, jobject display, jobject config, jobject share, jintArray attributes) {
    return 1;
}

JNIEXPORT jlong JNICALL EGL(_1eglCreateWindowSurface)(JNIEnv *env, jobject self, jobject display, jobject config, jobject window, jintArray attributes) {
    return 1;
}

JNIEXPORT jlong JNICALL EGL(_1eglCreateWindowSurfaceTexture)(JNIEnv *env, jobject self, jobject display, jobject config, jobject window, jintArray attributes) {
    return 1;
}

JNIEXPORT jboolean JNICALL EGL(eglMakeCurrent)(JNIEnv *env, jobject self, jobject display, jobject draw, jobject read, jobject context) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL EGL(eglSwapBuffers)(JNIEnv *env, jobject self, jobject display, jobject surface) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL EGL(eglDestroySurface)(JNIEnv *env, jobject self, jobject display, jobject surface) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL EGL(eglDestroyContext)(JNIEnv *env, jobject self, jobject display, jobject context) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL EGL(eglTerminate)(JNIEnv *env, jobject self, jobject display) {
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL EGL(eglGetError)(JNIEnv *env, jobject self) {
    return EGL_SUCCESS;
}
