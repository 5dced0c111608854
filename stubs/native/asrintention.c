/* Stand-in for libasrintention, the native speech and intent library behind
 * com.ralledor.asr (its models can't be had):
 * - TokenizerWrapper: a BERT WordPiece tokenizer reading the vocabulary of tokenizer.json; ids come
 *   without special tokens.
 * - VectorDatabaseJNI: the knowledge base's rows (text, intent, embedding) in SQLite (Debian's
 *   libsqlite3).
 * - ASRRecognizer: speech recognition with Debian's pocketsphinx on 16 kHz PCM. The words it knows
 *   are the whole words of the intent tokenizer's vocabulary (asr_models/intent_models/
 *   tokenizer.json under the model folder) that pocketsphinx can pronounce. An energy VAD cuts the
 *   audio into spoken segments; each one that ends is recognised and reported to
 *   onASRResultNative(text, milliseconds). */
#include <errno.h>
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
#include <sqlite3.h>

/* ---------- tokenizer.json vocabulary ---------- */

typedef struct {
    char **keys;
    int *ids;
    size_t cap, count;
} vocab_t;

static unsigned long hash(const char *s) {
    unsigned long h = 5381;
    while (*s) h = h * 33 + (unsigned char) *s++;
    return h;
}

static void vocab_put(vocab_t *v, char *key, int id) {
    if (2 * (v->count + 1) > v->cap) {
        vocab_t bigger = {0};
        bigger.cap = v->cap ? 2 * v->cap : 1024;
        bigger.keys = calloc(bigger.cap, sizeof *bigger.keys);
        bigger.ids = calloc(bigger.cap, sizeof *bigger.ids);
        for (size_t i = 0; i < v->cap; i++) if (v->keys[i]) vocab_put(&bigger, v->keys[i], v->ids[i]);
        free(v->keys);
        free(v->ids);
        *v = bigger;
    }
    size_t i = hash(key) % v->cap;
    while (v->keys[i] && strcmp(v->keys[i], key) != 0) i = (i + 1) % v->cap;
    if (v->keys[i]) free(v->keys[i]); else v->count++;
    v->keys[i] = key;
    v->ids[i] = id;
}

static int vocab_get(const vocab_t *v, const char *key) {
    if (v->cap == 0) return -1;
    size_t i = hash(key) % v->cap;
    while (v->keys[i]) {
        if (strcmp(v->keys[i], key) == 0) return v->ids[i];
        i = (i + 1) % v->cap;
    }
    return -1;
}

static void vocab_free(vocab_t *v) {
    for (size_t i = 0; i < v->cap; i++) free(v->keys[i]);
    free(v->keys);
    free(v->ids);
    memset(v, 0, sizeof *v);
}

static void put_utf8(char **out, unsigned cp) {
    unsigned char *o = (unsigned char *) *out;
    if (cp < 0x80) { *o++ = cp; }
    else if (cp < 0x800) { *o++ = 0xC0 | (cp >> 6); *o++ = 0x80 | (cp & 0x3F); }
    else if (cp < 0x10000) { *o++ = 0xE0 | (cp >> 12); *o++ = 0x80 | ((cp >> 6) & 0x3F); *o++ = 0x80 | (cp & 0x3F); }
    else { *o++ = 0xF0 | (cp >> 18); *o++ = 0x80 | ((cp >> 12) & 0x3F); *o++ = 0x80 | ((cp >> 6) & 0x3F); *o++ = 0x80 | (cp & 0x3F); }
    *out = (char *) o;
}

/* the JSON string starting at *p (at its opening quote), unescaped; *p moves past it */
static char *json_string(const char **p) {
    const char *s = *p + 1;
    char *out = malloc(strlen(s) + 1), *o = out;
    while (*s && *s != '"') {
        if (*s == '\\' && s[1]) {
            s++;
            switch (*s) {
                case 'n': *o++ = '\n'; break;
                case 't': *o++ = '\t'; break;
                case 'r': *o++ = '\r'; break;
                case 'b': *o++ = '\b'; break;
                case 'f': *o++ = '\f'; break;
                case 'u': {
                    unsigned cp = (unsigned) strtoul((char[]) {s[1], s[2], s[3], s[4], 0}, NULL, 16);
                    s += 4;
                    if (cp >= 0xD800 && cp < 0xDC00 && s[1] == '\\' && s[2] == 'u') {
                        unsigned low = (unsigned) strtoul((char[]) {s[3], s[4], s[5], s[6], 0}, NULL, 16);
                        cp = 0x10000 + ((cp - 0xD800) << 10) + (low - 0xDC00);
                        s += 6;
                    }
                    put_utf8(&o, cp);
                    break;
                }
                default: *o++ = *s;
            }
            s++;
        } else {
            *o++ = *s++;
        }
    }
    *o = '\0';
    *p = *s ? s + 1 : s;
    return out;
}

/* reads "vocab": {"token": id, ...} of tokenizer.json into v; 0 when there is none */
static int load_vocab(const char *path, vocab_t *v) {
    FILE *f = fopen(path, "rb");
    if (f == NULL) return 0;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *json = malloc(size + 1);
    size_t got = fread(json, 1, size, f);
    json[got] = '\0';
    fclose(f);
    const char *p = strstr(json, "\"vocab\"");
    if (p != NULL) p = strchr(p + 7, '{');
    if (p == NULL) {
        free(json);
        return 0;
    }
    p++;
    while (*p) {
        while (*p == ' ' || *p == '\n' || *p == '\r' || *p == '\t' || *p == ',') p++;
        if (*p != '"') break;
        char *key = json_string(&p);
        while (*p == ' ' || *p == ':') p++;
        vocab_put(v, key, (int) strtol(p, (char **) &p, 10));
    }
    free(json);
    return v->count > 0;
}

/* ---------- TokenizerWrapper ---------- */

static vocab_t tokenizer_vocab;
static pthread_mutex_t tokenizer_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jboolean JNICALL Java_com_ralledor_asr_TokenizerWrapper_nativeInitTokenizerFromFile(JNIEnv *env, jobject self, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&tokenizer_lock);
    vocab_free(&tokenizer_vocab);
    int ok = load_vocab(path, &tokenizer_vocab) && vocab_get(&tokenizer_vocab, "[UNK]") >= 0;
    pthread_mutex_unlock(&tokenizer_lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ok;
}

JNIEXPORT void JNICALL Java_com_ralledor_asr_TokenizerWrapper_nativeReleaseTokenizer(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&tokenizer_lock);
    vocab_free(&tokenizer_vocab);
    pthread_mutex_unlock(&tokenizer_lock);
}

JNIEXPORT void JNICALL Java_com_ralledor_asr_TokenizerWrapper_nativeDeinitializeTokenizer(JNIEnv *env, jobject self) {
    Java_com_ralledor_asr_TokenizerWrapper_nativeReleaseTokenizer(env, self);
}

static int is_cjk(unsigned cp) {
    return (cp >= 0x4E00 && cp <= 0x9FFF) || (cp >= 0x3400 && cp <= 0x4DBF) || (cp >= 0xF900 && cp <= 0xFAFF)
           || (cp >= 0x20000 && cp <= 0x2FA1F);
}

/* WordPiece of one word: greedy longest match, "##" before pieces after the first */
static void wordpiece(const char *word, int *ids, int *count, int unk) {
    size_t length = strlen(word), start = 0;
    int first = *count;
    char piece[512];
    if (length > 100) {
        ids[(*count)++] = unk;
        return;
    }
    while (start < length) {
        int found = -1;
        size_t end = length;
        for (; end > start; end--) {
            if ((word[end] & 0xC0) == 0x80) continue;
            snprintf(piece, sizeof piece, "%s%.*s", start > 0 ? "##" : "", (int) (end - start), word + start);
            if ((found = vocab_get(&tokenizer_vocab, piece)) >= 0) break;
        }
        if (found < 0) {
            *count = first;
            ids[(*count)++] = unk;
            return;
        }
        ids[(*count)++] = found;
        start = end;
    }
}

JNIEXPORT jintArray JNICALL Java_com_ralledor_asr_TokenizerWrapper_nativeEncode(JNIEnv *env, jobject self, jstring jtext) {
    const char *text = (*env)->GetStringUTFChars(env, jtext, NULL);
    size_t length = strlen(text);
    int *ids = malloc((length + 1) * sizeof *ids), count = 0;
    char *word = malloc(length + 1);
    size_t w = 0;
    pthread_mutex_lock(&tokenizer_lock);
    int unk = vocab_get(&tokenizer_vocab, "[UNK]");
    for (const unsigned char *p = (const unsigned char *) text; ; ) {
        unsigned cp = *p;
        int bytes = cp < 0x80 ? 1 : cp < 0xE0 ? 2 : cp < 0xF0 ? 3 : 4;
        if (cp >= 0x80) {
            cp &= 0xFF >> (bytes + 1);
            for (int i = 1; i < bytes && p[i]; i++) cp = (cp << 6) | (p[i] & 0x3F);
        }
        int space = cp == 0 || cp == ' ' || cp == '\t' || cp == '\n' || cp == '\r';
        int alone = (cp < 0x80 && cp > ' ' && !((cp >= '0' && cp <= '9') || (cp >= 'a' && cp <= 'z') || (cp >= 'A' && cp <= 'Z')))
                    || is_cjk(cp);
        if (space || alone) {
            if (w > 0) {
                word[w] = '\0';
                wordpiece(word, ids, &count, unk);
                w = 0;
            }
            if (alone) {
                memcpy(word, p, bytes);
                word[bytes] = '\0';
                int id = vocab_get(&tokenizer_vocab, word);
                ids[count++] = id >= 0 ? id : unk;
            }
        } else {
            for (int i = 0; i < bytes; i++) word[w++] = (bytes == 1 && p[i] >= 'A' && p[i] <= 'Z') ? p[i] + 32 : p[i];
        }
        if (cp == 0) break;
        p += bytes;
    }
    pthread_mutex_unlock(&tokenizer_lock);
    jintArray result = (*env)->NewIntArray(env, count);
    (*env)->SetIntArrayRegion(env, result, 0, count, ids);
    free(ids);
    free(word);
    (*env)->ReleaseStringUTFChars(env, jtext, text);
    return result;
}

/* ---------- VectorDatabaseJNI ---------- */

static sqlite3 *db;
static pthread_mutex_t db_lock = PTHREAD_MUTEX_INITIALIZER;

static void make_parents(const char *path) {
    char dir[1024];
    snprintf(dir, sizeof dir, "%s", path);
    for (char *p = dir + 1; *p; p++) {
        if (*p == '/') {
            *p = '\0';
            mkdir(dir, 0755);
            *p = '/';
        }
    }
}

JNIEXPORT jboolean JNICALL Java_com_ralledor_asr_VectorDatabaseJNI_nativeInitialize(JNIEnv *env, jobject self, jstring jpath) {
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    pthread_mutex_lock(&db_lock);
    if (db != NULL) sqlite3_close(db);
    make_parents(path);
    int ok = sqlite3_open(path, &db) == SQLITE_OK
             && sqlite3_exec(db, "CREATE TABLE IF NOT EXISTS vectors (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                                 " text TEXT NOT NULL, intent TEXT NOT NULL, embedding BLOB NOT NULL)", NULL, NULL, NULL) == SQLITE_OK;
    if (!ok && db != NULL) {
        sqlite3_close(db);
        db = NULL;
    }
    pthread_mutex_unlock(&db_lock);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return ok;
}

/* runs sql once for each row i of the arrays, binding the strings of strings[] (in order) and
 * then, if embeddings is not NULL, that row's embedding; all rows or none */
static jboolean each_row(JNIEnv *env, const char *sql, jobjectArray *strings, int string_count, jobjectArray embeddings) {
    jsize rows = (*env)->GetArrayLength(env, strings[0]);
    for (int s = 1; s < string_count; s++) if ((*env)->GetArrayLength(env, strings[s]) != rows) return JNI_FALSE;
    if (embeddings != NULL && (*env)->GetArrayLength(env, embeddings) != rows) return JNI_FALSE;
    pthread_mutex_lock(&db_lock);
    sqlite3_stmt *stmt = NULL;
    int ok = db != NULL && sqlite3_exec(db, "BEGIN", NULL, NULL, NULL) == SQLITE_OK
             && sqlite3_prepare_v2(db, sql, -1, &stmt, NULL) == SQLITE_OK;
    for (jsize i = 0; ok && i < rows; i++) {
        sqlite3_reset(stmt);
        for (int s = 0; s < string_count; s++) {
            jstring js = (*env)->GetObjectArrayElement(env, strings[s], i);
            const char *chars = (*env)->GetStringUTFChars(env, js, NULL);
            sqlite3_bind_text(stmt, s + 1, chars, -1, SQLITE_TRANSIENT);
            (*env)->ReleaseStringUTFChars(env, js, chars);
        }
        if (embeddings != NULL) {
            jfloatArray e = (*env)->GetObjectArrayElement(env, embeddings, i);
            jsize n = (*env)->GetArrayLength(env, e);
            jfloat *values = (*env)->GetFloatArrayElements(env, e, NULL);
            sqlite3_bind_blob(stmt, string_count + 1, values, n * (int) sizeof(jfloat), SQLITE_TRANSIENT);
            (*env)->ReleaseFloatArrayElements(env, e, values, JNI_ABORT);
        }
        ok = sqlite3_step(stmt) == SQLITE_DONE;
    }
    sqlite3_finalize(stmt);
    if (db != NULL) sqlite3_exec(db, ok ? "COMMIT" : "ROLLBACK", NULL, NULL, NULL);
    pthread_mutex_unlock(&db_lock);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_ralledor_asr_VectorDatabaseJNI_nativeBatchAdd(JNIEnv *env, jobject self,
        jobjectArray texts, jobjectArray intents, jobjectArray embeddings) {
    jobjectArray strings[] = {texts, intents};
    return each_row(env, "INSERT INTO vectors (text, intent, embedding) VALUES (?, ?, ?)", strings, 2, embeddings);
}

JNIEXPORT jboolean JNICALL Java_com_ralledor_asr_VectorDatabaseJNI_nativeBatchDelete(JNIEnv *env, jobject self,
        jobjectArray texts, jobjectArray intents) {
    jobjectArray strings[] = {texts, intents};
    return each_row(env, "DELETE FROM vectors WHERE text = ? AND intent = ?", strings, 2, NULL);
}

JNIEXPORT jboolean JNICALL Java_com_ralledor_asr_VectorDatabaseJNI_nativeBatchUpdate(JNIEnv *env, jobject self,
        jobjectArray oldTexts, jobjectArray oldIntents, jobjectArray newTexts, jobjectArray newIntents, jobjectArray newEmbeddings) {
    jobjectArray strings[] = {newTexts, newIntents, oldTexts, oldIntents};
    return each_row(env, "UPDATE vectors SET text = ?1, intent = ?2, embedding = ?5 WHERE text = ?3 AND intent = ?4",
                    strings, 4, newEmbeddings);
}

JNIEXPORT jboolean JNICALL Java_com_ralledor_asr_VectorDatabaseJNI_nativeBatchModify(JNIEnv *env, jobject self,
        jobjectArray texts, jobjectArray oldIntents, jobjectArray newIntents) {
    jobjectArray strings[] = {texts, oldIntents, newIntents};
    return each_row(env, "UPDATE vectors SET intent = ?3 WHERE text = ?1 AND intent = ?2", strings, 3, NULL);
}

/* {float[][] embeddings, String[] texts, String[] intents} in the order the rows were added */
JNIEXPORT jobjectArray JNICALL Java_com_ralledor_asr_VectorDatabaseJNI_nativeGetAllEmbeddings(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&db_lock);
    sqlite3_stmt *stmt = NULL;
    int count = 0;
    if (db == NULL || sqlite3_prepare_v2(db, "SELECT COUNT(*) FROM vectors", -1, &stmt, NULL) != SQLITE_OK) {
        pthread_mutex_unlock(&db_lock);
        return NULL;
    }
    if (sqlite3_step(stmt) == SQLITE_ROW) count = sqlite3_column_int(stmt, 0);
    sqlite3_finalize(stmt);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray vectors = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "[F"), NULL);
    jobjectArray texts = (*env)->NewObjectArray(env, count, string_class, NULL);
    jobjectArray intents = (*env)->NewObjectArray(env, count, string_class, NULL);
    sqlite3_prepare_v2(db, "SELECT text, intent, embedding FROM vectors ORDER BY id", -1, &stmt, NULL);
    for (int i = 0; i < count && sqlite3_step(stmt) == SQLITE_ROW; i++) {
        (*env)->SetObjectArrayElement(env, texts, i, (*env)->NewStringUTF(env, (const char *) sqlite3_column_text(stmt, 0)));
        (*env)->SetObjectArrayElement(env, intents, i, (*env)->NewStringUTF(env, (const char *) sqlite3_column_text(stmt, 1)));
        int n = sqlite3_column_bytes(stmt, 2) / (int) sizeof(jfloat);
        jfloatArray v = (*env)->NewFloatArray(env, n);
        (*env)->SetFloatArrayRegion(env, v, 0, n, (const jfloat *) sqlite3_column_blob(stmt, 2));
        (*env)->SetObjectArrayElement(env, vectors, i, v);
    }
    sqlite3_finalize(stmt);
    pthread_mutex_unlock(&db_lock);
    jobjectArray result = (*env)->NewObjectArray(env, 3, (*env)->FindClass(env, "java/lang/Object"), NULL);
    (*env)->SetObjectArrayElement(env, result, 0, vectors);
    (*env)->SetObjectArrayElement(env, result, 1, texts);
    (*env)->SetObjectArrayElement(env, result, 2, intents);
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_ralledor_asr_VectorDatabaseJNI_nativeClearAll(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&db_lock);
    int ok = db != NULL && sqlite3_exec(db, "DELETE FROM vectors", NULL, NULL, NULL) == SQLITE_OK;
    pthread_mutex_unlock(&db_lock);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_ralledor_asr_VectorDatabaseJNI_nativeGetItemCount(JNIEnv *env, jobject self) {
    int count = 0;
    sqlite3_stmt *stmt = NULL;
    pthread_mutex_lock(&db_lock);
    if (db != NULL && sqlite3_prepare_v2(db, "SELECT COUNT(*) FROM vectors", -1, &stmt, NULL) == SQLITE_OK
        && sqlite3_step(stmt) == SQLITE_ROW) {
        count = sqlite3_column_int(stmt, 0);
    }
    sqlite3_finalize(stmt);
    pthread_mutex_unlock(&db_lock);
    return count;
}

JNIEXPORT void JNICALL Java_com_ralledor_asr_VectorDatabaseJNI_nativeRelease(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&db_lock);
    if (db != NULL) sqlite3_close(db);
    db = NULL;
    pthread_mutex_unlock(&db_lock);
}

/* ---------- ASRRecognizer ---------- */

#define HMM "/usr/share/pocketsphinx/model/en-us/en-us"
#define DICT "/usr/share/pocketsphinx/model/en-us/cmudict-en-us.dict"
#define FRAME 320            /* 20 ms */
#define START_FRAMES 3       /* speech this long starts a segment */
#define END_FRAMES 30        /* silence this long ends it */
#define PREROLL_FRAMES 30    /* audio kept from before the start */
#define MAX_SEGMENT (16000 * 15)

static struct {
    pthread_mutex_t lock;
    ps_decoder_t *ps;
    jobject recognizer;
    int16_t *pending;        /* received, not yet looked at */
    size_t pending_count, pending_cap;
    int16_t *segment;        /* the spoken segment so far (with pre-roll) */
    size_t segment_count;
    int in_speech, speech_run, silence_run;
    double noise;            /* running noise floor (RMS) */
} asr = {PTHREAD_MUTEX_INITIALIZER};

static long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

static int speakable(const char *word) {
    for (const char *c = word; *c; c++) if (!((*c >= 'a' && *c <= 'z') || *c == '\'')) return 0;
    return word[0] != '\0';
}

JNIEXPORT jboolean JNICALL Java_com_ralledor_asr_ASRRecognizer_nativeInitASR(JNIEnv *env, jobject self, jstring jdir, jstring jconfig) {
    const char *dir = (*env)->GetStringUTFChars(env, jdir, NULL);
    char path[1024];
    snprintf(path, sizeof path, "%s/asr_models/intent_models/tokenizer.json", dir);
    (*env)->ReleaseStringUTFChars(env, jdir, dir);
    vocab_t words = {0};
    if (!load_vocab(path, &words)) return JNI_FALSE;
    cmd_ln_t *config = cmd_ln_init(NULL, ps_args(), TRUE, "-hmm", HMM, "-dict", DICT, "-cmn", "batch", "-wip", "0.1", "-lw", "9",
                                   "-logfn", "/dev/null", NULL);
    ps_decoder_t *ps = config != NULL ? ps_init(config) : NULL;
    size_t size = 128;
    char *grammar = NULL;
    int known = 0;
    if (ps != NULL) {
        for (size_t i = 0; i < words.cap; i++) if (words.keys[i]) size += strlen(words.keys[i]) + 3;
        grammar = malloc(size);
        strcpy(grammar, "#JSGF V1.0; grammar asr; public <utterance> = <word>+; <word> = ");
        for (size_t i = 0; i < words.cap; i++) {
            if (words.keys[i] && speakable(words.keys[i]) && ps_lookup_word(ps, words.keys[i]) != NULL) {
                if (known++) strcat(grammar, " | ");
                strcat(grammar, words.keys[i]);
            }
        }
        strcat(grammar, ";");
    }
    vocab_free(&words);
    int ok = known > 0 && ps_set_jsgf_string(ps, "asr", grammar) == 0 && ps_set_search(ps, "asr") == 0;
    free(grammar);
    if (!ok) {
        if (ps != NULL) ps_free(ps);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&asr.lock);
    if (asr.ps != NULL) ps_free(asr.ps);
    if (asr.recognizer != NULL) (*env)->DeleteGlobalRef(env, asr.recognizer);
    asr.ps = ps;
    asr.recognizer = (*env)->NewGlobalRef(env, self);
    asr.pending_count = asr.segment_count = 0;
    asr.in_speech = asr.speech_run = asr.silence_run = 0;
    asr.noise = 0;
    if (asr.segment == NULL) asr.segment = malloc(MAX_SEGMENT * sizeof *asr.segment);
    pthread_mutex_unlock(&asr.lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_ralledor_asr_ASRRecognizer_nativeProcessAudio(JNIEnv *env, jobject self, jbyteArray audio, jint bytes) {
    jsize length = (*env)->GetArrayLength(env, audio);
    if (bytes > length) bytes = length;
    size_t n = (size_t) bytes / 2;
    if (n == 0) return;
    pthread_mutex_lock(&asr.lock);
    if (asr.ps != NULL) {
        if (asr.pending_count + n > asr.pending_cap) {
            asr.pending_cap = 2 * (asr.pending_count + n);
            asr.pending = realloc(asr.pending, asr.pending_cap * sizeof *asr.pending);
        }
        (*env)->GetByteArrayRegion(env, audio, 0, (jsize) (n * 2), (jbyte *) (asr.pending + asr.pending_count));
        asr.pending_count += n;
    }
    pthread_mutex_unlock(&asr.lock);
}

static void reset_vad(void) {
    asr.segment_count = 0;
    asr.in_speech = asr.speech_run = asr.silence_run = 0;
}

/* recognises the segment; returns the text (to free) or NULL, and its time in ms */
static char *recognise_segment(long *ms) {
    long start = now_ms();
    int32 score;
    char *text = NULL;
    if (ps_start_utt(asr.ps) == 0) {
        ps_process_raw(asr.ps, asr.segment, asr.segment_count, FALSE, TRUE);
        ps_end_utt(asr.ps);
        const char *hyp = ps_get_hyp(asr.ps, &score);
        if (hyp != NULL && hyp[0]) text = strdup(hyp);
    }
    *ms = now_ms() - start;
    reset_vad();
    return text;
}

JNIEXPORT void JNICALL Java_com_ralledor_asr_ASRRecognizer_nativeProcessAudioFrame(JNIEnv *env, jobject self) {
    char *texts[16];
    long times[16];
    int found = 0;
    pthread_mutex_lock(&asr.lock);
    size_t used = 0;
    while (asr.ps != NULL && asr.pending_count - used >= FRAME) {
        int16_t *frame = asr.pending + used;
        used += FRAME;
        double energy = 0;
        for (int i = 0; i < FRAME; i++) energy += (double) frame[i] * frame[i];
        double rms = sqrt(energy / FRAME);
        if (asr.noise == 0 || rms < asr.noise) asr.noise = rms; else if (!asr.in_speech) asr.noise += (rms - asr.noise) * 0.01;
        int speech = rms > 300 && rms > 4 * asr.noise;
        if (!asr.in_speech) {
            /* keep the pre-roll only */
            if (asr.segment_count + FRAME > PREROLL_FRAMES * FRAME) {
                memmove(asr.segment, asr.segment + FRAME, (asr.segment_count - FRAME) * sizeof *asr.segment);
                asr.segment_count -= FRAME;
            }
            asr.speech_run = speech ? asr.speech_run + 1 : 0;
            if (asr.speech_run >= START_FRAMES) {
                asr.in_speech = 1;
                asr.silence_run = 0;
            }
        } else {
            asr.silence_run = speech ? 0 : asr.silence_run + 1;
        }
        memcpy(asr.segment + asr.segment_count, frame, FRAME * sizeof *frame);
        asr.segment_count += FRAME;
        if (asr.in_speech && (asr.silence_run >= END_FRAMES || asr.segment_count + FRAME > MAX_SEGMENT) && found < 16) {
            texts[found] = recognise_segment(&times[found]);
            if (texts[found] != NULL) found++;
        }
    }
    memmove(asr.pending, asr.pending + used, (asr.pending_count - used) * sizeof *asr.pending);
    asr.pending_count -= used;
    jobject recognizer = asr.recognizer != NULL ? (*env)->NewLocalRef(env, asr.recognizer) : NULL;
    pthread_mutex_unlock(&asr.lock);
    if (recognizer == NULL) return;
    jmethodID callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, recognizer), "onASRResultNative", "(Ljava/lang/String;J)V");
    for (int i = 0; i < found; i++) {
        (*env)->CallVoidMethod(env, recognizer, callback, (*env)->NewStringUTF(env, texts[i]), (jlong) times[i]);
        free(texts[i]);
    }
}

/* ends the VAD's state: the segment under way is dropped */
JNIEXPORT void JNICALL Java_com_ralledor_asr_ASRRecognizer_nativeFlushVAD(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&asr.lock);
    reset_vad();
    pthread_mutex_unlock(&asr.lock);
}

/* drops the audio received and not yet looked at, and the segment under way */
JNIEXPORT void JNICALL Java_com_ralledor_asr_ASRRecognizer_nativeClearBuffer(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&asr.lock);
    asr.pending_count = 0;
    reset_vad();
    pthread_mutex_unlock(&asr.lock);
}

JNIEXPORT void JNICALL Java_com_ralledor_asr_ASRRecognizer_nativeReleaseASR(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&asr.lock);
    if (asr.ps != NULL) ps_free(asr.ps);
    asr.ps = NULL;
    if (asr.recognizer != NULL) (*env)->DeleteGlobalRef(env, asr.recognizer);
    asr.recognizer = NULL;
    asr.pending_count = 0;
    reset_vad();
    pthread_mutex_unlock(&asr.lock);
}

JNIEXPORT void JNICALL Java_com_ralledor_asr_ASRRecognizer_nativeDeinitializeASR(JNIEnv *env, jobject self) {
    Java_com_ralledor_asr_ASRRecognizer_nativeReleaseASR(env, self);
}
