/*
 * Stand-in for the native library sbm, the maker's speech segment detection engine, which
 * can't be had here. It is written from how sbm.Sbm calls it and implements just the 21 native
 * methods that Sbm declares.
 *
 * What it does:
 * - Each instance (its address is the id) holds settings by name and type: SBM variables and
 *   VAD int parameters are integers; VAD parameters may also be reals, strings or byte
 *   blocks. A new instance holds a value for every name that Sbm reads in open().
 * - Audio is cut into frames of FE:ShiftPts samples. A frame is speech when its mean absolute
 *   amplitude reaches VAD:Threshold (this stand-in's reading of that name). The segment starts
 *   at the first speech frame, its audio beginning up to SBM:HeadMargin frames earlier, and
 *   ends after SBM:MaxGap non-speech frames in a row, which belong to it.
 *
 * What it leaves out: the model given to setSBMMode is kept but not interpreted, the mode is
 * only kept, and there is no noise reduction: VAD:Output and GMMW:NScale are held and read
 * back, and the audio goes out as it came in, in both modes. The other settings are held
 * only.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

enum { WAITING, IN_SEGMENT, ENDED };
enum { ERR_NO_INSTANCE = 1, ERR_NO_MODE, ERR_NO_VARIABLE };

typedef struct setting {
    char *name;
    char type; /* 'I' int, 'R' real, 'S' string, 'P' byte block */
    int i;
    double r;
    char *s; /* string or byte block */
    struct setting *next;
} setting;

typedef struct {
    int err;
    char msg[256];
} error;

typedef struct {
    setting *settings;
    error last;
    int mode_set, mode;
    char *model;
    int state, gap;
    short *pending; /* samples of a frame not yet whole */
    int npending;
    short *head; /* frames before the start, at most SBM:HeadMargin of them */
    int nhead;
    short *queue; /* segment audio waiting to be read, from qstart to nqueue */
    int qstart, nqueue, capqueue;
} instance;

static error common;

static void set_error(instance *sbm, int err, const char *msg, const char *name) {
    error *e = sbm ? &sbm->last : &common;
    e->err = err;
    strcpy(e->msg, msg);
    if (name) {
        strncat(e->msg, name, sizeof e->msg - strlen(e->msg) - 1);
    }
    if (sbm) {
        common = *e;
    }
}

static instance *get(jlong id) {
    if (id == 0) {
        set_error(NULL, ERR_NO_INSTANCE, "no SBM instance", NULL);
    }
    return (instance *) (intptr_t) id;
}

static setting *find(instance *sbm, const char *name) {
    setting *s;
    for (s = sbm->settings; s && strcmp(s->name, name) != 0; s = s->next) {
    }
    return s;
}

/* The setting under this name, added when it is new; its old string or block is freed. */
static setting *put(instance *sbm, const char *name, char type) {
    setting *s = find(sbm, name);
    if (!s) {
        s = calloc(1, sizeof *s);
        s->name = strdup(name);
        s->next = sbm->settings;
        sbm->settings = s;
    }
    free(s->s);
    s->s = NULL;
    s->type = type;
    return s;
}

/* The setting under this name and type, or NULL with the error set. */
static setting *lookup(instance *sbm, const char *name, char type) {
    setting *s = find(sbm, name);
    if (!s || s->type != type) {
        set_error(sbm, ERR_NO_VARIABLE, "no such variable: ", name);
        return NULL;
    }
    return s;
}

static int int_of(instance *sbm, const char *name) {
    setting *s = lookup(sbm, name, 'I');
    return s ? s->i : 0;
}

static const struct { const char *name; char type; double value; } defaults[] = {
    {"SBM:HeadMargin", 'I', 30}, {"SBM:TailMargin", 'I', 0}, {"SBM:MaxGap", 'I', 20},
    {"SBM:Majority", 'I', 1}, {"SBM:MajorityFrames", 'I', 1}, {"SBM:MajorityVotes", 'I', 1},
    {"SBM:MajorityFrames_Pause", 'I', 1}, {"SBM:MajorityVotes_Pause", 'I', 1},
    {"SBM:StartFromBeginning", 'I', 0}, {"SBM:VADUnit", 'I', 10},
    {"FE:SampFreq", 'R', 16000}, {"FE:FramePts", 'I', 400}, {"FE:ShiftPts", 'I', 160},
    {"FE:PreEmp", 'R', 0.97}, {"FE:NumChan", 'I', 1}, {"FE:NumFFT", 'I', 512},
    {"FE:NumFB", 'I', 24}, {"PKF:InitFrame", 'I', 10}, {"PKF:DrvVar", 'R', 0.1},
    {"PKF:CumR", 'R', 0.9}, {"VAD:ProbN2S", 'R', 0.1}, {"VAD:ProbS2N", 'R', 0.1},
    {"VAD:Threshold", 'R', 300}, {"VAD:FilLen", 'I', 5}, {"VAD:MaxSDuration", 'I', 1000},
    {"VAD:MaxNDuration", 'I', 1000}, {"VAD:MaxGap", 'I', 20}, {"GMMW:NScale", 'R', 1.0},
    {"GMMW:Forget", 'R', 0.99},
};

JNIEXPORT jlong JNICALL Java_sbm_Sbm_beginSBM(JNIEnv *env, jobject self) {
    instance *sbm = calloc(1, sizeof *sbm);
    size_t k;
    for (k = 0; k < sizeof defaults / sizeof defaults[0]; k++) {
        setting *s = put(sbm, defaults[k].name, defaults[k].type);
        s->i = (int) defaults[k].value;
        s->r = defaults[k].value;
    }
    put(sbm, "VAD:Output", 'S')->s = strdup("OBS_WAV");
    return (jlong) (intptr_t) sbm;
}

JNIEXPORT void JNICALL Java_sbm_Sbm_endSBM(JNIEnv *env, jobject self, jlong id) {
    instance *sbm = get(id);
    setting *s, *next;
    if (!sbm) {
        return;
    }
    for (s = sbm->settings; s; s = next) {
        next = s->next;
        free(s->name);
        free(s->s);
        free(s);
    }
    free(sbm->model);
    free(sbm->pending);
    free(sbm->head);
    free(sbm->queue);
    free(sbm);
}

JNIEXPORT void JNICALL Java_sbm_Sbm_setSBMMode(JNIEnv *env, jobject self, jlong id, jint mode,
                                               jbyteArray model, jint size) {
    instance *sbm = get(id);
    if (!sbm) {
        return;
    }
    free(sbm->model);
    sbm->model = malloc(size > 0 ? size : 1);
    (*env)->GetByteArrayRegion(env, model, 0, size, (jbyte *) sbm->model);
    sbm->mode = mode;
    sbm->mode_set = 1;
}

static void append(instance *sbm, const short *frame, int n) {
    if (sbm->nqueue + n > sbm->capqueue) {
        memmove(sbm->queue, sbm->queue + sbm->qstart, (sbm->nqueue - sbm->qstart) * sizeof(short));
        sbm->nqueue -= sbm->qstart;
        sbm->qstart = 0;
        if (sbm->nqueue + n > sbm->capqueue) {
            sbm->capqueue = 2 * (sbm->nqueue + n);
            sbm->queue = realloc(sbm->queue, sbm->capqueue * sizeof(short));
        }
    }
    memcpy(sbm->queue + sbm->nqueue, frame, n * sizeof(short));
    sbm->nqueue += n;
}

/* Keeps the last margin samples of head. */
static void keep_head(instance *sbm, int margin) {
    if (sbm->nhead > margin) {
        memmove(sbm->head, sbm->head + sbm->nhead - margin, margin * sizeof(short));
        sbm->nhead = margin;
    }
}

/* Takes one frame of shift samples; head holds margin + shift samples. */
static void frame(instance *sbm, const short *f, int shift, int margin, double threshold,
                  int max_gap) {
    long sum = 0;
    int k;
    for (k = 0; k < shift; k++) {
        sum += abs(f[k]);
    }
    int speech = (double) sum / shift >= threshold;
    if (sbm->state == WAITING && !speech) {
        memcpy(sbm->head + sbm->nhead, f, shift * sizeof(short));
        sbm->nhead += shift;
        keep_head(sbm, margin);
        return;
    }
    if (sbm->state == WAITING) {
        sbm->state = IN_SEGMENT;
        append(sbm, sbm->head, sbm->nhead);
        sbm->nhead = 0;
    }
    append(sbm, f, shift);
    sbm->gap = speech ? 0 : sbm->gap + 1;
    if (sbm->gap >= max_gap) {
        sbm->state = ENDED;
    }
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_detectSBM(JNIEnv *env, jobject self, jlong id,
                                              jshortArray buff, jint size) {
    instance *sbm = get(id);
    int shift, margin, max_gap, n, k;
    if (!sbm) {
        return -1;
    }
    if (!sbm->mode_set) {
        set_error(sbm, ERR_NO_MODE, "detectSBM before setSBMMode", NULL);
        return -1;
    }
    shift = int_of(sbm, "FE:ShiftPts");
    if (shift <= 0) {
        set_error(sbm, ERR_NO_VARIABLE, "FE:ShiftPts is not positive", NULL);
        return -1;
    }
    setting *t = lookup(sbm, "VAD:Threshold", 'R');
    margin = int_of(sbm, "SBM:HeadMargin") * shift;
    max_gap = int_of(sbm, "SBM:MaxGap");
    keep_head(sbm, margin); /* SBM:HeadMargin may have been lowered */
    sbm->head = realloc(sbm->head, (margin + shift) * sizeof(short));
    n = size / 2;
    sbm->pending = realloc(sbm->pending, (sbm->npending + n) * sizeof(short));
    (*env)->GetShortArrayRegion(env, buff, 0, n, sbm->pending + sbm->npending);
    sbm->npending += n;
    for (k = 0; sbm->state != ENDED && sbm->npending - k >= shift; k += shift) {
        frame(sbm, sbm->pending + k, shift, margin, t ? t->r : 0, max_gap);
    }
    /* After the end, what is left is dropped. */
    sbm->npending = sbm->state == ENDED ? 0 : sbm->npending - k;
    memmove(sbm->pending, sbm->pending + k, sbm->npending * sizeof(short));
    return 0;
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_readSBM(JNIEnv *env, jobject self, jlong id,
                                            jshortArray buff, jint size) {
    instance *sbm = get(id);
    int n, left;
    if (!sbm) {
        return -2;
    }
    n = size / 2;
    left = sbm->nqueue - sbm->qstart;
    if (sbm->state == WAITING || (sbm->state == IN_SEGMENT && left < n)) {
        return 0;
    }
    if (left == 0) {
        return -1;
    }
    if (n > left) {
        n = left;
    }
    (*env)->SetShortArrayRegion(env, buff, 0, n, sbm->queue + sbm->qstart);
    sbm->qstart += n;
    return n * 2;
}

JNIEXPORT void JNICALL Java_sbm_Sbm_resetSBM(JNIEnv *env, jobject self, jlong id) {
    instance *sbm = get(id);
    if (sbm) {
        sbm->state = WAITING;
        sbm->gap = sbm->npending = sbm->nhead = sbm->qstart = sbm->nqueue = 0;
    }
}

JNIEXPORT void JNICALL Java_sbm_Sbm_stopSBM(JNIEnv *env, jobject self, jlong id) {
    instance *sbm = get(id);
    if (sbm) {
        sbm->state = ENDED;
        sbm->npending = 0;
    }
}

/* Calls body with sbm and the name as C text, when id is an instance. */
#define WITH_NAME(jname, body)                                         \
    instance *sbm = get(id);                                           \
    if (sbm) {                                                         \
        const char *name = (*env)->GetStringUTFChars(env, jname, NULL); \
        body;                                                          \
        (*env)->ReleaseStringUTFChars(env, jname, name);               \
    }

JNIEXPORT jint JNICALL Java_sbm_Sbm_setSBMVariavle(JNIEnv *env, jobject self, jlong id,
                                                   jstring jname, jint value) {
    jint held = 0;
    WITH_NAME(jname, held = put(sbm, name, 'I')->i = value)
    return held;
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetPointerParameter(JNIEnv *env, jobject self, jlong id,
                                                        jstring jname, jbyteArray value,
                                                        jint size) {
    WITH_NAME(jname, {
        setting *s = put(sbm, name, 'P');
        s->s = malloc(size > 0 ? size : 1);
        s->i = size;
        (*env)->GetByteArrayRegion(env, value, 0, size, (jbyte *) s->s);
    })
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetStringParameter(JNIEnv *env, jobject self, jlong id,
                                                       jstring jname, jstring value) {
    WITH_NAME(jname, {
        const char *text = (*env)->GetStringUTFChars(env, value, NULL);
        put(sbm, name, 'S')->s = strdup(text);
        (*env)->ReleaseStringUTFChars(env, value, text);
    })
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetIntParameter(JNIEnv *env, jobject self, jlong id,
                                                    jstring jname, jint value) {
    WITH_NAME(jname, put(sbm, name, 'I')->i = value)
}

JNIEXPORT void JNICALL Java_sbm_Sbm_SetRealParameter(JNIEnv *env, jobject self, jlong id,
                                                     jstring jname, jdouble value) {
    WITH_NAME(jname, put(sbm, name, 'R')->r = value)
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_GetVADVariableInt(JNIEnv *env, jobject self, jlong id,
                                                      jstring jname) {
    jint value = 0;
    WITH_NAME(jname, value = int_of(sbm, name))
    return value;
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_getSBMVariable(JNIEnv *env, jobject self, jlong id,
                                                   jstring jname) {
    return Java_sbm_Sbm_GetVADVariableInt(env, self, id, jname);
}

JNIEXPORT jdouble JNICALL Java_sbm_Sbm_GetVADVariableReal(JNIEnv *env, jobject self, jlong id,
                                                          jstring jname) {
    jdouble value = 0;
    WITH_NAME(jname, {
        setting *s = lookup(sbm, name, 'R');
        value = s ? s->r : 0;
    })
    return value;
}

JNIEXPORT jstring JNICALL Java_sbm_Sbm_GetVADVariableStr(JNIEnv *env, jobject self, jlong id,
                                                         jstring jname) {
    jstring value = NULL;
    WITH_NAME(jname, {
        setting *s = lookup(sbm, name, 'S');
        value = s ? (*env)->NewStringUTF(env, s->s) : NULL;
    })
    return value;
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_GetLastError(JNIEnv *env, jobject self) {
    return common.err;
}

JNIEXPORT jstring JNICALL Java_sbm_Sbm_GetLastErrorMessage(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, common.msg);
}

JNIEXPORT jint JNICALL Java_sbm_Sbm_getSBMLastError(JNIEnv *env, jobject self, jlong id) {
    return id ? ((instance *) (intptr_t) id)->last.err : common.err;
}

JNIEXPORT jstring JNICALL Java_sbm_Sbm_getSBMLastErrorMessage(JNIEnv *env, jobject self,
                                                              jlong id) {
    return (*env)->NewStringUTF(env, id ? ((instance *) (intptr_t) id)->last.msg : common.msg);
}
