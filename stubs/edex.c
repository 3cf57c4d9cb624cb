/*
 * STAND-IN for the SDK's native scan engine (libedex, shipped as the asset dexsky.dba), which is
 * not part of this source and is not rebuilt. It implements EdexJNI's native methods plainly:
 *  - signatures come from dexsky.dbx beside this library, one "name,hex bytes" line each; a file
 *    that holds a signature's bytes is reported as that virus.
 *  - scan results are "FILE,<path>,<virus name>" lines, and a last line "<path>,<scanned>,<total>".
 *  - the full scan covers /data/app (user bit 0x10), /system/app (system bit 0x8) and the external
 *    storage directory (sdcard bit 0x2); running processes are not scanned.
 *  - root checks look for su and busybox binaries, superuser apps and "test-keys" in the tags.
 *  - app lists are the installed apps' package files, each followed by ';'.
 *  - NativeEncrypt and ContextCallHIGHT use no cipher and give their text back.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

typedef struct { char *s; size_t n, cap; } buf_t;

static void put(buf_t *b, const char *s) {
    size_t len = strlen(s);
    if (b->n + len + 1 > b->cap) {
        b->cap = (b->n + len + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, s, len + 1);
    b->n += len;
}

/* ---- signatures ---- */
typedef struct { char name[128]; unsigned char bytes[256]; size_t len; } sig_t;
static sig_t sigs[256];
static int sig_count;

static void load_sigs(void) {
    Dl_info info;
    char path[4096], line[1024];
    if (!dladdr((void *)load_sigs, &info)) return;
    snprintf(path, sizeof path, "%s", info.dli_fname);
    char *slash = strrchr(path, '/');
    snprintf(slash ? slash + 1 : path, sizeof path - (slash ? slash + 1 - path : 0), "dexsky.dbx");
    FILE *f = fopen(path, "r");
    if (!f) return;
    while (sig_count < 256 && fgets(line, sizeof line, f)) {
        char *comma = strchr(line, ',');
        if (!comma) continue;
        sig_t *s = &sigs[sig_count];
        *comma = 0;
        snprintf(s->name, sizeof s->name, "%s", line);
        s->len = 0;
        for (char *h = comma + 1; h[0] && h[1] && s->len < sizeof s->bytes; h += 2) {
            unsigned int v;
            if (sscanf(h, "%2x", &v) != 1) break;
            s->bytes[s->len++] = (unsigned char)v;
        }
        if (s->len > 0) sig_count++;
    }
    fclose(f);
}

/* the patterns are read once, when the engine is loaded */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    load_sigs();
    return JNI_VERSION_1_6;
}

/* name of the first signature found in the file, or NULL */
static const char *match_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    buf_t data = {0};
    char chunk[8192];
    size_t r;
    while ((r = fread(chunk, 1, sizeof chunk, f)) > 0) {
        if (data.n + r > data.cap) {
            data.cap = (data.n + r) * 2;
            data.s = realloc(data.s, data.cap);
        }
        memcpy(data.s + data.n, chunk, r);
        data.n += r;
    }
    fclose(f);
    const char *found = NULL;
    for (int i = 0; i < sig_count && !found; i++)
        if (data.n && memmem(data.s, data.n, sigs[i].bytes, sigs[i].len)) found = sigs[i].name;
    free(data.s);
    return found;
}

/* ---- scanning ---- */
typedef struct {
    buf_t found;
    char current[4096];
    int scanned, total, count_only;
} scan_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static void scan_path(scan_t *st, const char *path) {
    struct stat sb;
    if (stat(path, &sb) != 0) return;
    if (S_ISDIR(sb.st_mode)) {
        DIR *d = opendir(path);
        struct dirent *e;
        if (!d) return;
        while ((e = readdir(d)) != NULL) {
            if (!strcmp(e->d_name, ".") || !strcmp(e->d_name, "..")) continue;
            char child[4096];
            snprintf(child, sizeof child, "%s/%s", path, e->d_name);
            scan_path(st, child);
        }
        closedir(d);
        return;
    }
    if (!S_ISREG(sb.st_mode)) return;
    if (st->count_only) { st->total++; return; }
    const char *virus = match_file(path);
    pthread_mutex_lock(&lock);
    if (virus) {
        put(&st->found, "FILE,"); put(&st->found, path);
        put(&st->found, ","); put(&st->found, virus); put(&st->found, "\n");
    }
    snprintf(st->current, sizeof st->current, "%s", path);
    st->scanned++;
    pthread_mutex_unlock(&lock);
}

static jstring status_string(JNIEnv *env, scan_t *st) {
    buf_t out = {0};
    char tail[64];
    put(&out, st->found.s ? st->found.s : "");
    put(&out, st->current);
    snprintf(tail, sizeof tail, ",%d,%d", st->scanned, st->total);
    put(&out, tail);
    jstring r = (*env)->NewStringUTF(env, out.s);
    free(out.s);
    return r;
}

/* the directories of a full scan option; external storage is asked of android.os.Environment */
static int option_dirs(JNIEnv *env, int option, char dirs[3][4096]) {
    int n = 0;
    if (option & 0x10) strcpy(dirs[n++], "/data/app");
    if (option & 0x8) strcpy(dirs[n++], "/system/app");
    if (option & 0x2) {
        jclass envc = (*env)->FindClass(env, "android/os/Environment");
        jobject file = (*env)->CallStaticObjectMethod(env, envc,
            (*env)->GetStaticMethodID(env, envc, "getExternalStorageDirectory", "()Ljava/io/File;"));
        jstring p = (*env)->CallObjectMethod(env, file,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, file), "getPath", "()Ljava/lang/String;"));
        const char *c = (*env)->GetStringUTFChars(env, p, NULL);
        snprintf(dirs[n++], 4096, "%s", c);
        (*env)->ReleaseStringUTFChars(env, p, c);
    }
    return n;
}

JNIEXPORT jstring JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_ScanObjectsEx(JNIEnv *env, jobject self, jint type, jstring paths) {
    scan_t st = {0};
    const char *c = (*env)->GetStringUTFChars(env, paths, NULL);
    char *list = strdup(c), *save = NULL;
    (*env)->ReleaseStringUTFChars(env, paths, c);
    for (char *p = strtok_r(list, ";", &save); p; p = strtok_r(NULL, ";", &save)) scan_path(&st, p);
    free(list);
    st.total = st.scanned;
    jstring r = status_string(env, &st);
    free(st.found.s);
    return r;
}

JNIEXPORT jint JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_GetScanFileCount(JNIEnv *env, jobject self, jint type) {
    char dirs[3][4096];
    scan_t st = {0};
    st.count_only = 1;
    for (int i = 0, n = option_dirs(env, type, dirs); i < n; i++) scan_path(&st, dirs[i]);
    return st.total;
}

/* the full scan runs on its own thread; GetEngineStatus reports it */
static scan_t full;
static char full_dirs[3][4096];
static int full_dir_count;
static pthread_t full_thread;
static int full_started;

static void *full_scan(void *arg) {
    for (int i = 0; i < full_dir_count; i++) scan_path(&full, full_dirs[i]);
    return NULL;
}

JNIEXPORT jstring JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_ScanObjectsThreadEx(JNIEnv *env, jobject self, jint type) {
    if (full_started) pthread_join(full_thread, NULL);
    free(full.found.s);
    memset(&full, 0, sizeof full);
    full_dir_count = option_dirs(env, type, full_dirs);
    full.count_only = 1;
    for (int i = 0; i < full_dir_count; i++) scan_path(&full, full_dirs[i]);
    full.count_only = 0;
    full_started = pthread_create(&full_thread, NULL, full_scan, NULL) == 0;
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_GetEngineStatus(JNIEnv *env, jobject self, jint ver) {
    pthread_mutex_lock(&lock);
    jstring r = status_string(env, &full);
    pthread_mutex_unlock(&lock);
    return r;
}

/* ---- root checks ---- */
static int exists(const char *path) { struct stat sb; return stat(path, &sb) == 0; }

static int any_of(const char **paths, buf_t *evidence) {
    int found = 0;
    for (; *paths; paths++)
        if (exists(*paths)) { put(evidence, *paths); put(evidence, ";"); found = 1; }
    return found;
}

/* flags[0..3]: su binary, test-keys, superuser app, busybox; returns how many were found */
static int root_evidence(JNIEnv *env, jstring tags, buf_t *evidence, int flags[4]) {
    static const char *su[] = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
                               "/data/local/xbin/su", "/data/local/bin/su", NULL};
    static const char *apps[] = {"/system/app/Superuser.apk", "/system/app/SuperSU.apk", NULL};
    static const char *busybox[] = {"/system/bin/busybox", "/system/xbin/busybox", NULL};
    const char *t = tags ? (*env)->GetStringUTFChars(env, tags, NULL) : NULL;
    flags[0] = any_of(su, evidence);
    flags[1] = t && strstr(t, "test-keys") != NULL;
    if (flags[1]) put(evidence, "test-keys;");
    if (t) (*env)->ReleaseStringUTFChars(env, tags, t);
    flags[2] = any_of(apps, evidence);
    flags[3] = any_of(busybox, evidence);
    return flags[0] + flags[1] + flags[2] + flags[3];
}

JNIEXPORT jstring JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_SystemCheck(JNIEnv *env, jobject self, jint ver, jstring tags) {
    buf_t out = {0};
    int flags[4];
    char tail[32];
    put(&out, "");
    int count = root_evidence(env, tags, &out, flags);
    if (ver == 1)
        snprintf(tail, sizeof tail, ",%d,%d,%d,%d,%d", count > 0, flags[0], flags[1], flags[2], flags[3]);
    else
        snprintf(tail, sizeof tail, ",%d", count > 0);
    put(&out, tail);
    jstring r = (*env)->NewStringUTF(env, out.s);
    free(out.s);
    return r;
}

JNIEXPORT jstring JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_CheckRootingEvidence(JNIEnv *env, jobject self, jint ver, jstring tags) {
    buf_t out = {0};
    int flags[4];
    char tail[16];
    put(&out, "");
    snprintf(tail, sizeof tail, ",%d", root_evidence(env, tags, &out, flags));
    put(&out, tail);
    jstring r = (*env)->NewStringUTF(env, out.s);
    free(out.s);
    return r;
}

/* ---- app lists: 0 user apps, 1 system apps, 4 apps with a running process, else all ---- */
JNIEXPORT jstring JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_GetScanAppList(JNIEnv *env, jobject self, jobject context, jint type) {
    jclass ctxc = (*env)->GetObjectClass(env, context);
    jobject pm = (*env)->CallObjectMethod(env, context,
        (*env)->GetMethodID(env, ctxc, "getPackageManager", "()Landroid/content/pm/PackageManager;"));
    jobject apps = (*env)->CallObjectMethod(env, pm,
        (*env)->GetMethodID(env, (*env)->GetObjectClass(env, pm), "getInstalledApplications", "(I)Ljava/util/List;"), 0);
    jclass listc = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, listc, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listc, "get", "(I)Ljava/lang/Object;");
    jclass aic = (*env)->FindClass(env, "android/content/pm/ApplicationInfo");
    jfieldID flagsf = (*env)->GetFieldID(env, aic, "flags", "I");
    jfieldID srcf = (*env)->GetFieldID(env, aic, "sourceDir", "Ljava/lang/String;");
    jfieldID procf = (*env)->GetFieldID(env, aic, "processName", "Ljava/lang/String;");
    buf_t running = {0}, out = {0};
    put(&out, "");
    if (type == 4) {
        jstring name = (*env)->NewStringUTF(env, "activity");
        jobject am = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, ctxc, "getSystemService", "(Ljava/lang/String;)Ljava/lang/Object;"), name);
        jobject procs = (*env)->CallObjectMethod(env, am,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, am), "getRunningAppProcesses", "()Ljava/util/List;"));
        jclass pic = (*env)->FindClass(env, "android/app/ActivityManager$RunningAppProcessInfo");
        jfieldID pnamef = (*env)->GetFieldID(env, pic, "processName", "Ljava/lang/String;");
        put(&running, ";");
        for (int i = 0, n = procs ? (*env)->CallIntMethod(env, procs, size) : 0; i < n; i++) {
            jstring pn = (*env)->GetObjectField(env, (*env)->CallObjectMethod(env, procs, get, i), pnamef);
            const char *c = (*env)->GetStringUTFChars(env, pn, NULL);
            put(&running, c); put(&running, ";");
            (*env)->ReleaseStringUTFChars(env, pn, c);
        }
    }
    for (int i = 0, n = (*env)->CallIntMethod(env, apps, size); i < n; i++) {
        jobject ai = (*env)->CallObjectMethod(env, apps, get, i);
        int system = (*env)->GetIntField(env, ai, flagsf) & 1;
        if ((type == 0 && system) || (type == 1 && !system)) continue;
        if (type == 4) {
            jstring pn = (*env)->GetObjectField(env, ai, procf);
            if (!pn) continue;
            const char *c = (*env)->GetStringUTFChars(env, pn, NULL);
            char key[1024];
            snprintf(key, sizeof key, ";%s;", c);
            (*env)->ReleaseStringUTFChars(env, pn, c);
            if (!strstr(running.s, key)) continue;
        }
        jstring src = (*env)->GetObjectField(env, ai, srcf);
        if (!src) continue;
        const char *c = (*env)->GetStringUTFChars(env, src, NULL);
        put(&out, c); put(&out, ";");
        (*env)->ReleaseStringUTFChars(env, src, c);
    }
    jstring r = (*env)->NewStringUTF(env, out.s);
    free(out.s);
    free(running.s);
    return r;
}

JNIEXPORT jstring JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_NativeEncrypt(JNIEnv *env, jobject self, jstring data) {
    return data;
}

JNIEXPORT jstring JNICALL Java_kr_co_zenvenix_vguard2_EdexJNI_ContextCallHIGHT(JNIEnv *env, jobject self, jobject context, jstring data) {
    return data;
}
