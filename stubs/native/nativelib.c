/* Stand-in for libnativelib, the native OCR behind tech.cydatra.nova_ocr.ocr.OCRHelper (its
 * detection, recognition and classification models can't be had): reads the text in the given
 * region of the image with Debian's libtesseract and its English data. The recognition dictionary
 * limits the characters it may read; the three model files must be readable. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <leptonica/allheaders.h>
#include <tesseract/capi.h>

static int readable(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return 0;
    }
    fclose(f);
    return 1;
}

/* the dictionary's characters, one a line, as one string; NULL if it can't be read */
static char *dictionary(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return NULL;
    }
    size_t size = 0, cap = 256;
    char *chars = malloc(cap), line[64];
    while (fgets(line, sizeof line, f) != NULL) {
        size_t n = strcspn(line, "\r\n");
        if (size + n + 1 > cap) {
            cap = 2 * (size + n + 1);
            chars = realloc(chars, cap);
        }
        memcpy(chars + size, line, n);
        size += n;
    }
    chars[size] = '\0';
    fclose(f);
    return chars;
}

JNIEXPORT jstring JNICALL Java_tech_cydatra_nova_1ocr_ocr_OCRHelper_startOCR(JNIEnv *env, jobject self,
        jstring jimg, jstring jdet, jstring jrec, jstring jcls, jstring jdict,
        jint x, jint y, jint width, jint height) {
    const char *img = (*env)->GetStringUTFChars(env, jimg, NULL);
    const char *det = (*env)->GetStringUTFChars(env, jdet, NULL);
    const char *rec = (*env)->GetStringUTFChars(env, jrec, NULL);
    const char *cls = (*env)->GetStringUTFChars(env, jcls, NULL);
    const char *dict_path = (*env)->GetStringUTFChars(env, jdict, NULL);
    const char *error = NULL;
    char *text = NULL, *chars = NULL;
    PIX *pix = NULL;
    TessBaseAPI *api = NULL;

    if (!readable(det) || !readable(rec) || !readable(cls)) {
        error = "model can not be read";
    } else if ((chars = dictionary(dict_path)) == NULL) {
        error = "dictionary can not be read";
    } else if ((pix = pixRead(img)) == NULL) {
        error = "image can not be read";
    } else {
        api = TessBaseAPICreate();
        if (TessBaseAPIInit3(api, NULL, "eng") != 0) {
            error = "recognizer can not start";
        } else {
            TessBaseAPISetVariable(api, "tessedit_char_whitelist", chars);
            TessBaseAPISetImage2(api, pix);
            TessBaseAPISetRectangle(api, x, y, width, height);
            text = TessBaseAPIGetUTF8Text(api);
        }
    }
    jstring result = (*env)->NewStringUTF(env, error != NULL ? error : text != NULL ? text : "");

    if (text != NULL) {
        TessDeleteText(text);
    }
    if (api != NULL) {
        TessBaseAPIEnd(api);
        TessBaseAPIDelete(api);
    }
    if (pix != NULL) {
        pixDestroy(&pix);
    }
    free(chars);
    (*env)->ReleaseStringUTFChars(env, jimg, img);
    (*env)->ReleaseStringUTFChars(env, jdet, det);
    (*env)->ReleaseStringUTFChars(env, jrec, rec);
    (*env)->ReleaseStringUTFChars(env, jcls, cls);
    (*env)->ReleaseStringUTFChars(env, jdict, dict_path);
    return result;
}
