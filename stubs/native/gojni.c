/* Stand-in for libgojni, the gomobile build of the Go ONVIF library behind drarolor.Drarolor and
 * drarolor.Ptz, and for the cameras it talks to (neither can be had). A camera answers at every
 * address of this machine; the first Ptz made for an address sets that camera's user and password,
 * and later ones must give the same. Each camera keeps its pan, tilt, zoom, focus and iris, whether
 * it is moving, its presets and its stream address. A Ptz is a refnum naming its camera. */
#include <arpa/inet.h>
#include <ifaddrs.h>
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_CAMERAS 64
#define MAX_PTZ 1024
#define MAX_PRESETS 32
#define FIELD 128

typedef struct {
    char token[FIELD], name[FIELD];
    double pan, tilt, zoom;
} preset_t;

typedef struct {
    char address[FIELD], user[FIELD], password[FIELD];
    double pan, tilt, zoom, focus, iris;
    int moving, zooming, presets_count, next_token;
    preset_t presets[MAX_PRESETS];
} camera_t;

static camera_t cameras[MAX_CAMERAS];
static int cameras_count;
static camera_t *ptz[MAX_PTZ]; /* by refnum */
static int ptz_count = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void copy(JNIEnv *env, jstring s, char *out) {
    out[0] = '\0';
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, FIELD, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

static void throw(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
}

static double clamp(double v) {
    return v < -1 ? -1 : v > 1 ? 1 : v;
}

/* true for a loopback address or one of this machine's interfaces */
static int on_this_machine(const char *address) {
    struct addrinfo hints = {0}, *found;
    hints.ai_family = AF_UNSPEC;
    hints.ai_flags = AI_NUMERICHOST;
    if (getaddrinfo(address, NULL, &hints, &found) != 0) {
        return 0;
    }
    int local = 0;
    if (found->ai_family == AF_INET) {
        struct in_addr a = ((struct sockaddr_in *) found->ai_addr)->sin_addr;
        local = (ntohl(a.s_addr) >> 24) == 127;
    } else if (found->ai_family == AF_INET6) {
        local = IN6_IS_ADDR_LOOPBACK(&((struct sockaddr_in6 *) found->ai_addr)->sin6_addr);
    }
    struct ifaddrs *ifs, *i;
    if (!local && getifaddrs(&ifs) == 0) {
        for (i = ifs; i != NULL && !local; i = i->ifa_next) {
            if (i->ifa_addr == NULL || i->ifa_addr->sa_family != found->ai_family) {
                continue;
            }
            if (found->ai_family == AF_INET) {
                local = ((struct sockaddr_in *) i->ifa_addr)->sin_addr.s_addr
                        == ((struct sockaddr_in *) found->ai_addr)->sin_addr.s_addr;
            } else {
                local = memcmp(&((struct sockaddr_in6 *) i->ifa_addr)->sin6_addr,
                               &((struct sockaddr_in6 *) found->ai_addr)->sin6_addr, 16) == 0;
            }
        }
        freeifaddrs(ifs);
    }
    freeaddrinfo(found);
    return local;
}

static camera_t *camera_at(const char *address) {
    for (int i = 0; i < cameras_count; i++) {
        if (strcmp(cameras[i].address, address) == 0) {
            return &cameras[i];
        }
    }
    return NULL;
}

/* the camera at url whose credentials are name and password, or NULL */
static jboolean authorised(JNIEnv *env, jstring name, jstring password, jstring url) {
    char n[FIELD], p[FIELD], u[FIELD];
    copy(env, name, n);
    copy(env, password, p);
    copy(env, url, u);
    pthread_mutex_lock(&lock);
    camera_t *c = camera_at(u);
    jboolean ok = c != NULL && strcmp(c->user, n) == 0 && strcmp(c->password, p) == 0;
    pthread_mutex_unlock(&lock);
    return ok;
}

JNIEXPORT void JNICALL Java_drarolor_Drarolor__1init(JNIEnv *env, jclass cls) {
}

JNIEXPORT jboolean JNICALL Java_drarolor_Drarolor_ping(JNIEnv *env, jclass cls, jstring addr) {
    char a[FIELD];
    copy(env, addr, a);
    return on_this_machine(a);
}

JNIEXPORT jboolean JNICALL Java_drarolor_Drarolor_checkOnvif(JNIEnv *env, jclass cls, jstring url) {
    return Java_drarolor_Drarolor_ping(env, cls, url);
}

/* the cameras found from the address given: the one answering there when it is this machine's */
JNIEXPORT jstring JNICALL Java_drarolor_Drarolor_getDevices(JNIEnv *env, jclass cls, jstring ip) {
    char a[FIELD];
    copy(env, ip, a);
    return (*env)->NewStringUTF(env, on_this_machine(a) ? a : "");
}

/* every camera here has pan and tilt, iris, zoom and focus */
JNIEXPORT jboolean JNICALL Java_drarolor_Drarolor_checkAuth(JNIEnv *env, jclass cls, jstring name, jstring password, jstring url) {
    return authorised(env, name, password, url);
}

JNIEXPORT jboolean JNICALL Java_drarolor_Drarolor_hasPtz(JNIEnv *env, jclass cls, jstring name, jstring password, jstring url) {
    return authorised(env, name, password, url);
}

JNIEXPORT jboolean JNICALL Java_drarolor_Drarolor_checkIris(JNIEnv *env, jclass cls, jstring name, jstring password, jstring url) {
    return authorised(env, name, password, url);
}

JNIEXPORT jboolean JNICALL Java_drarolor_Drarolor_checkZoom(JNIEnv *env, jclass cls, jstring name, jstring password, jstring url) {
    return authorised(env, name, password, url);
}

JNIEXPORT jboolean JNICALL Java_drarolor_Drarolor_checkFocus(JNIEnv *env, jclass cls, jstring name, jstring password, jstring url) {
    return authorised(env, name, password, url);
}

JNIEXPORT jint JNICALL Java_drarolor_Ptz__1_1NewPtz(JNIEnv *env, jclass cls, jstring url, jstring username, jstring password) {
    char u[FIELD], n[FIELD], p[FIELD];
    copy(env, url, u);
    copy(env, username, n);
    copy(env, password, p);
    if (!on_this_machine(u)) {
        throw(env, "no ONVIF device answers at this address");
        return 0;
    }
    pthread_mutex_lock(&lock);
    camera_t *c = camera_at(u);
    const char *error = NULL;
    if (c == NULL && cameras_count < MAX_CAMERAS) {
        c = &cameras[cameras_count++];
        memset(c, 0, sizeof *c);
        strcpy(c->address, u);
        strcpy(c->user, n);
        strcpy(c->password, p);
        c->next_token = 1;
    }
    if (c == NULL || ptz_count >= MAX_PTZ) {
        error = "too many devices";
    } else if (strcmp(c->user, n) != 0 || strcmp(c->password, p) != 0) {
        error = "not authorized";
    }
    int refnum = 0;
    if (error == NULL) {
        refnum = ptz_count++;
        ptz[refnum] = c;
    }
    pthread_mutex_unlock(&lock);
    if (error != NULL) {
        throw(env, error);
    }
    return refnum;
}

static jint refnum_of(JNIEnv *env, jobject self) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "refnum", "I");
    return (*env)->GetIntField(env, self, f);
}

/* the Ptz's camera, locked; NULL (with an exception thrown) for an unknown refnum */
static camera_t *camera_of(JNIEnv *env, jobject self) {
    jint refnum = refnum_of(env, self);
    pthread_mutex_lock(&lock);
    if (refnum <= 0 || refnum >= ptz_count) {
        pthread_mutex_unlock(&lock);
        throw(env, "unknown device");
        return NULL;
    }
    return ptz[refnum];
}

#define MOVE(name, body) \
    JNIEXPORT void JNICALL Java_drarolor_Ptz_##name(JNIEnv *env, jobject self, jdouble v) { \
        camera_t *c = camera_of(env, self); \
        if (c == NULL) return; \
        body; \
        pthread_mutex_unlock(&lock); \
    }

MOVE(up, (c->tilt = clamp(c->tilt + v), c->moving = 1))
MOVE(down, (c->tilt = clamp(c->tilt - v), c->moving = 1))
MOVE(left, (c->pan = clamp(c->pan - v), c->moving = 1))
MOVE(right, (c->pan = clamp(c->pan + v), c->moving = 1))
MOVE(leftUp, (c->pan = clamp(c->pan - v), c->tilt = clamp(c->tilt + v), c->moving = 1))
MOVE(rightUp, (c->pan = clamp(c->pan + v), c->tilt = clamp(c->tilt + v), c->moving = 1))
MOVE(leftDown, (c->pan = clamp(c->pan - v), c->tilt = clamp(c->tilt - v), c->moving = 1))
MOVE(rightDown, (c->pan = clamp(c->pan + v), c->tilt = clamp(c->tilt - v), c->moving = 1))
MOVE(bigZoom, (c->zoom = clamp(c->zoom + v), c->zooming = 1))
MOVE(smallZoom, (c->zoom = clamp(c->zoom - v), c->zooming = 1))
MOVE(bigFocus, (c->focus = clamp(c->focus + v)))
MOVE(smallFocus, (c->focus = clamp(c->focus - v)))
MOVE(bigIris, (c->iris = clamp(c->iris + v)))
MOVE(smallIris, (c->iris = clamp(c->iris - v)))

JNIEXPORT void JNICALL Java_drarolor_Ptz_panTiltStop(JNIEnv *env, jobject self) {
    camera_t *c = camera_of(env, self);
    if (c == NULL) return;
    c->moving = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_drarolor_Ptz_zoomStop(JNIEnv *env, jobject self) {
    camera_t *c = camera_of(env, self);
    if (c == NULL) return;
    c->zooming = 0;
    pthread_mutex_unlock(&lock);
}

/* rtsp://[user:password@]address:554/onvif1 */
JNIEXPORT jstring JNICALL Java_drarolor_Ptz_getVideoUrl(JNIEnv *env, jobject self, jboolean hasAuth) {
    camera_t *c = camera_of(env, self);
    if (c == NULL) return NULL;
    char url[4 * FIELD];
    if (hasAuth) {
        snprintf(url, sizeof url, "rtsp://%s:%s@%s:554/onvif1", c->user, c->password, c->address);
    } else {
        snprintf(url, sizeof url, "rtsp://%s:554/onvif1", c->address);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, url);
}

static preset_t *find_preset(camera_t *c, const char *token) {
    for (int i = 0; i < c->presets_count; i++) {
        if (strcmp(c->presets[i].token, token) == 0) {
            return &c->presets[i];
        }
    }
    return NULL;
}

/* stores the camera's position under token (a new one when empty); returns the token */
JNIEXPORT jstring JNICALL Java_drarolor_Ptz_presetSet(JNIEnv *env, jobject self, jstring token, jstring name) {
    char t[FIELD], n[FIELD];
    copy(env, token, t);
    copy(env, name, n);
    camera_t *c = camera_of(env, self);
    if (c == NULL) return NULL;
    if (!t[0]) {
        do {
            snprintf(t, FIELD, "%d", c->next_token++);
        } while (find_preset(c, t) != NULL);
    }
    preset_t *p = find_preset(c, t);
    if (p == NULL && c->presets_count == MAX_PRESETS) {
        pthread_mutex_unlock(&lock);
        throw(env, "too many presets");
        return NULL;
    }
    if (p == NULL) {
        p = &c->presets[c->presets_count++];
        strcpy(p->token, t);
    }
    strcpy(p->name, n);
    p->pan = c->pan;
    p->tilt = c->tilt;
    p->zoom = c->zoom;
    jstring result = (*env)->NewStringUTF(env, p->token);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_drarolor_Ptz_presetCall(JNIEnv *env, jobject self, jstring token) {
    char t[FIELD];
    copy(env, token, t);
    camera_t *c = camera_of(env, self);
    if (c == NULL) return;
    preset_t *p = find_preset(c, t);
    if (p != NULL) {
        c->pan = p->pan;
        c->tilt = p->tilt;
        c->zoom = p->zoom;
    }
    pthread_mutex_unlock(&lock);
    if (p == NULL) {
        throw(env, "no such preset");
    }
}

/* {"Preset":[{"token":..,"Name":..,"PTZPosition":{"PanTilt":{"x":..,"y":..},"Zoom":{"x":..}}}, ...]} */
JNIEXPORT jstring JNICALL Java_drarolor_Ptz_presetList(JNIEnv *env, jobject self) {
    camera_t *c = camera_of(env, self);
    if (c == NULL) return NULL;
    size_t cap = 64 + (size_t) c->presets_count * (3 * FIELD + 128), n = 0;
    char *json = malloc(cap);
    n += snprintf(json + n, cap - n, "{\"Preset\":[");
    for (int i = 0; i < c->presets_count; i++) {
        preset_t *p = &c->presets[i];
        n += snprintf(json + n, cap - n,
                "%s{\"token\":\"%s\",\"Name\":\"%s\",\"PTZPosition\":{\"PanTilt\":{\"x\":%g,\"y\":%g},\"Zoom\":{\"x\":%g}}}",
                i ? "," : "", p->token, p->name, p->pan, p->tilt, p->zoom);
    }
    snprintf(json + n, cap - n, "]}");
    pthread_mutex_unlock(&lock);
    jstring result = (*env)->NewStringUTF(env, json);
    free(json);
    return result;
}
