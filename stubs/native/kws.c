/* Stand-in for libkws, the sherpa-onnx keyword spotter behind com.ralledor.kws.SherpaKwsJNI
 * (its models can't be had): spots the keywords with Debian's pocketsphinx keyword search on
 * 16 kHz PCM. Keywords come from keywords.txt (one phrase a line) and setKeywords; the threshold
 * t (0..1, higher is stricter) from config.ini [KWS] keywords_threshold and setKeywordsThreshold,
 * used as pocketsphinx's threshold 10^(-50 (1 - t)). A lexicon.txt ("word phone phone ...") adds
 * pronunciations. processAudio queues samples; processAudioFrame decodes them and reports each
 * keyword found to onKeywordDetectedNative. Both are called from different threads: a lock keeps
 * each handle's state. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <pocketsphinx.h>

#define HMM "/usr/share/pocketsphinx/model/en-us/en-us"
#define DICT "/usr/share/pocketsphinx/model/en-us/cmudict-en-us.dict"
#define FN(name) Java_com_ralledor_kws_SherpaKwsJNI_##name

typedef struct {
    pthread_mutex_t lock;
    jclass cls;
    ps_decoder_t *ps;
    char **keywords;
    int keyword_count;
    float threshold;
    int running;
    char search_file[512];
    int16_t *pending;
    size_t pending_count, pending_cap;
} kws_t;

#define KWS(h) ((kws_t *) (intptr_t) (h))

static long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

static void set_keywords(kws_t *k, char **words, int count) {
    for (int i = 0; i < k->keyword_count; i++) free(k->keywords[i]);
    free(k->keywords);
    k->keywords = words;
    k->keyword_count = count;
}

/* the phrase of a keywords.txt line: lowercase, trimmed; NULL for blanks and comments */
static char *phrase(const char *line) {
    while (*line == ' ' || *line == '\t') line++;
    if (*line == '\0' || *line == '#' || *line == '\n' || *line == '\r') return NULL;
    char *p = strdup(line);
    size_t n = strcspn(p, "\r\n");
    while (n > 0 && (p[n - 1] == ' ' || p[n - 1] == '\t')) n--;
    p[n] = '\0';
    for (char *c = p; *c; c++) if (*c >= 'A' && *c <= 'Z') *c += 'a' - 'A';
    return p;
}

/* (re)builds the keyword search; 0 when a keyword has a word pocketsphinx can't say */
static int build_search(kws_t *k) {
    if (k->ps == NULL || k->keyword_count == 0) return 0;
    FILE *f = fopen(k->search_file, "w");
    if (f == NULL) return 0;
    double threshold = pow(10.0, -50.0 * (1.0 - k->threshold));
    for (int i = 0; i < k->keyword_count; i++) fprintf(f, "%s /%g/\n", k->keywords[i], threshold);
    fclose(f);
    if (k->running) ps_end_utt(k->ps);
    int ok = ps_set_kws(k->ps, "kws", k->search_file) == 0 && ps_set_search(k->ps, "kws") == 0;
    if (k->running) ps_start_utt(k->ps);
    return ok;
}

static float config_threshold(const char *path, float fallback) {
    FILE *f = fopen(path, "r");
    if (f == NULL) return fallback;
    char line[256];
    int in_kws = 0;
    float value = fallback;
    while (fgets(line, sizeof line, f) != NULL) {
        char *l = line;
        while (*l == ' ' || *l == '\t') l++;
        if (*l == '[') {
            in_kws = strncmp(l, "[KWS]", 5) == 0;
        } else if (in_kws && strncmp(l, "keywords_threshold", 18) == 0 && strchr(l, '=') != NULL) {
            value = strtof(strchr(l, '=') + 1, NULL);
            break;
        }
    }
    fclose(f);
    return value;
}

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *env, jclass cls) {
    kws_t *k = calloc(1, sizeof *k);
    pthread_mutex_init(&k->lock, NULL);
    k->cls = (*env)->NewGlobalRef(env, cls);
    k->threshold = 0.25f;
    return (jlong) (intptr_t) k;
}

JNIEXPORT jstring JNICALL FN(nativeValidateModelFiles)(JNIEnv *env, jclass cls, jstring jdir) {
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
    char path[1024], json[1200];
    struct stat st;
    const char *missing = NULL;
    if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode)) {
        missing = dir;
    } else {
        snprintf(path, sizeof path, "%s/keywords.txt", dir);
        if (stat(path, &st) != 0) missing = path;
        snprintf(path, sizeof path, "%s/config.ini", dir);
        if (missing == NULL && stat(path, &st) != 0) missing = path;
    }
    if (missing == NULL && stat(HMM "/mdef", &st) != 0) missing = HMM;
    if (missing == NULL) {
        snprintf(json, sizeof json, "{\"isValid\":true,\"errorMessage\":\"\"}");
    } else {
        snprintf(json, sizeof json, "{\"isValid\":false,\"errorMessage\":\"missing: %s\"}", missing);
    }
    (*env)->ReleaseStringUTFChars(env, jdir, dir);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jboolean JNICALL FN(nativeInitializeWithConfig)(JNIEnv *env, jclass cls, jlong h,
        jstring jdir, jstring jkeywords, jstring jconfig, jstring jlexicon) {
    kws_t *k = KWS(h);
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
    const char *keywords = (*env)->GetStringUTFChars(env, jkeywords, NULL);
    const char *config = (*env)->GetStringUTFChars(env, jconfig, NULL);
    const char *lexicon = (*env)->GetStringUTFChars(env, jlexicon, NULL);
    int ok = 0;
    pthread_mutex_lock(&k->lock);
    FILE *f = fopen(keywords, "r");
    if (f != NULL) {
        char line[512], **words = NULL;
        int count = 0;
        while (fgets(line, sizeof line, f) != NULL) {
            char *p = phrase(line);
            if (p != NULL) {
                words = realloc(words, (count + 1) * sizeof *words);
                words[count++] = p;
            }
        }
        fclose(f);
        set_keywords(k, words, count);
        k->threshold = config_threshold(config, k->threshold);
        if (k->ps == NULL) {
            cmd_ln_t *c = cmd_ln_init(NULL, ps_args(), TRUE, "-hmm", HMM, "-dict", DICT, "-logfn", "/dev/null", NULL);
            k->ps = c != NULL ? ps_init(c) : NULL;
        }
        FILE *lex = lexicon[0] ? fopen(lexicon, "r") : NULL;
        if (lex != NULL && k->ps != NULL) {
            char word[128], phones[384];
            while (fscanf(lex, "%127s %383[^\n]", word, phones) == 2) ps_add_word(k->ps, word, phones, FALSE);
            fclose(lex);
        }
        snprintf(k->search_file, sizeof k->search_file, "%s/.kws_search.txt", dir);
        ok = build_search(k);
    }
    pthread_mutex_unlock(&k->lock);
    (*env)->ReleaseStringUTFChars(env, jdir, dir);
    (*env)->ReleaseStringUTFChars(env, jkeywords, keywords);
    (*env)->ReleaseStringUTFChars(env, jconfig, config);
    (*env)->ReleaseStringUTFChars(env, jlexicon, lexicon);
    return ok;
}

static void report_status(JNIEnv *env, kws_t *k, jlong h, int running) {
    jmethodID m = (*env)->GetStaticMethodID(env, k->cls, "onStatusChangedNative", "(JZ)V");
    (*env)->CallStaticVoidMethod(env, k->cls, m, h, (jboolean) running);
}

JNIEXPORT jboolean JNICALL FN(nativeStart)(JNIEnv *env, jclass cls, jlong h) {
    kws_t *k = KWS(h);
    pthread_mutex_lock(&k->lock);
    int ok = k->ps != NULL && k->keyword_count > 0;
    if (ok && !k->running) {
        k->pending_count = 0;
        ps_start_utt(k->ps);
        k->running = 1;
    }
    pthread_mutex_unlock(&k->lock);
    if (ok) report_status(env, k, h, 1);
    return ok;
}

JNIEXPORT jboolean JNICALL FN(nativeStop)(JNIEnv *env, jclass cls, jlong h) {
    kws_t *k = KWS(h);
    pthread_mutex_lock(&k->lock);
    int was = k->running;
    if (was) {
        ps_end_utt(k->ps);
        k->running = 0;
    }
    pthread_mutex_unlock(&k->lock);
    if (was) report_status(env, k, h, 0);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(nativeIsRunning)(JNIEnv *env, jclass cls, jlong h) {
    return KWS(h)->running;
}

JNIEXPORT void JNICALL FN(nativeProcessAudio)(JNIEnv *env, jclass cls, jlong h, jshortArray audio, jint n) {
    kws_t *k = KWS(h);
    jsize length = (*env)->GetArrayLength(env, audio);
    if (n > length) n = length;
    if (n <= 0) return;
    pthread_mutex_lock(&k->lock);
    if (k->running) {
        if (k->pending_count + n > k->pending_cap) {
            k->pending_cap = 2 * (k->pending_count + n);
            k->pending = realloc(k->pending, k->pending_cap * sizeof *k->pending);
        }
        (*env)->GetShortArrayRegion(env, audio, 0, n, k->pending + k->pending_count);
        k->pending_count += n;
    }
    pthread_mutex_unlock(&k->lock);
}

JNIEXPORT void JNICALL FN(nativeProcessAudioFrame)(JNIEnv *env, jclass cls, jlong h) {
    kws_t *k = KWS(h);
    char keyword[512] = "";
    pthread_mutex_lock(&k->lock);
    if (k->running && k->pending_count > 0) {
        ps_process_raw(k->ps, k->pending, k->pending_count, FALSE, FALSE);
        k->pending_count = 0;
        int32 score;
        const char *hyp = ps_get_hyp(k->ps, &score);
        if (hyp != NULL && hyp[0]) {
            snprintf(keyword, sizeof keyword, "%s", hyp);
            size_t n = strlen(keyword);
            while (n > 0 && keyword[n - 1] == ' ') keyword[--n] = '\0';
            ps_end_utt(k->ps);
            ps_start_utt(k->ps);
        }
    }
    pthread_mutex_unlock(&k->lock);
    if (keyword[0]) {
        long ts = now_ms();
        char json[700];
        snprintf(json, sizeof json, "{\"keyword\":\"%s\",\"timestamp\":%ld}", keyword, ts);
        jmethodID m = (*env)->GetStaticMethodID(env, k->cls, "onKeywordDetectedNative", "(JLjava/lang/String;Ljava/lang/String;J)V");
        (*env)->CallStaticVoidMethod(env, k->cls, m, h, (*env)->NewStringUTF(env, keyword), (*env)->NewStringUTF(env, json), (jlong) ts);
    }
}

JNIEXPORT void JNICALL FN(nativeSetKeywords)(JNIEnv *env, jclass cls, jlong h, jobjectArray jwords) {
    kws_t *k = KWS(h);
    jsize n = (*env)->GetArrayLength(env, jwords);
    char **words = NULL;
    int count = 0;
    for (jsize i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, jwords, i);
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        char *p = phrase(chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
        if (p != NULL) {
            words = realloc(words, (count + 1) * sizeof *words);
            words[count++] = p;
        }
    }
    pthread_mutex_lock(&k->lock);
    set_keywords(k, words, count);
    if (k->search_file[0] && !build_search(k)) {
        pthread_mutex_unlock(&k->lock);
        jmethodID m = (*env)->GetStaticMethodID(env, k->cls, "onErrorNative", "(JLjava/lang/String;)V");
        (*env)->CallStaticVoidMethod(env, k->cls, m, h, (*env)->NewStringUTF(env, "keywords can not be spotted"));
        return;
    }
    pthread_mutex_unlock(&k->lock);
}

JNIEXPORT void JNICALL FN(nativeSetKeywordsThreshold)(JNIEnv *env, jclass cls, jlong h, jfloat threshold) {
    kws_t *k = KWS(h);
    pthread_mutex_lock(&k->lock);
    k->threshold = threshold;
    if (k->search_file[0]) build_search(k);
    pthread_mutex_unlock(&k->lock);
}

JNIEXPORT void JNICALL FN(nativeDeinitialize)(JNIEnv *env, jclass cls, jlong h) {
    kws_t *k = KWS(h);
    pthread_mutex_lock(&k->lock);
    if (k->ps != NULL) {
        if (k->running) ps_end_utt(k->ps);
        ps_free(k->ps);
        k->ps = NULL;
    }
    k->running = 0;
    k->search_file[0] = '\0';
    pthread_mutex_unlock(&k->lock);
}

JNIEXPORT void JNICALL FN(nativeDestroy)(JNIEnv *env, jclass cls, jlong h) {
    kws_t *k = KWS(h);
    FN(nativeDeinitialize)(env, cls, h);
    set_keywords(k, NULL, 0);
    free(k->pending);
    (*env)->DeleteGlobalRef(env, k->cls);
    pthread_mutex_destroy(&k->lock);
    free(k);
}
