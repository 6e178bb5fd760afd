/* Sensor: the wire protocol spoken through BluetoothStream.write/readAll.
 *
 * Frames are ASCII, STX (2) + fields joined by ';' + ETX (3). Requests and replies:
 *   INIT          -> INIT;name;model;version;protocol;C0;C1;C2;C3;kStap;enkel
 *   KA            -> KA
 *   BAT           -> BAT;capacity;used            (mAh)
 *   TEMP          -> TEMP;T1;T2;internal          (degC, NaN = no probe)
 *   CLOSE;n       -> CLOSE;x   bypass closed, mean of n samples
 *   OPEN;n        -> OPEN;x    bypass open (zero dp at line pressure)
 *   ATM;n         -> ATM;x     both ports at atmosphere
 *   NAME;text     -> NAME;text
 * x are raw counts: p(x) = C0 + C1 x + C2 x^2 + C3 x^3 is mbar, so dp = p(close) - p(open) and the
 * static pressure is kStap * (open - atm). A reply is taken from its last STX on; a reply to another
 * request word (one too late for its own request) is stale and skipped. */
#include "sensorcore.h"

#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXF 16     /* fields of a reply */
#define MAXAVG 16   /* length of the dp filter */
#define FAILS 3     /* failed requests in a row that end the connection */

typedef struct {
    char name[64], model[64], version[64], protocol[64];
    double c[4], kstap, enkel, stab, open, atm, t1, t2, tint;
    int capacity, used;
} data_t;

typedef struct {
    pthread_mutex_t io, mu;     /* io: one request at a time; mu: the fields below */
    jweak stream;
    int established, fails, stabilize, nfilt, ifilt;
    double filt[MAXAVG];
    data_t d;
} sensor_t;

static jmethodID m_write, m_readall, m_connected;

jint stream_new(JNIEnv *env, jobject stream)
{
    jclass c = (*env)->GetObjectClass(env, stream);
    pthread_mutex_lock(&g_mu);
    m_write = (*env)->GetMethodID(env, c, "write", "([BI)Z");
    m_readall = (*env)->GetMethodID(env, c, "readAll", "([B[I)Z");
    m_connected = (*env)->GetMethodID(env, c, "isConnected", "()Z");
    pthread_mutex_unlock(&g_mu);
    (*env)->DeleteLocalRef(env, c);
    return peer_new(PEER_STREAM, (*env)->NewWeakGlobalRef(env, stream));
}

JNIEXPORT jint JNICALL Java_net_obmetra_balance_natives_Sensor_create(JNIEnv *env, jclass c, jint stream)
{
    jweak w = peer_get(stream, PEER_STREAM);
    if (!w) {
        logmsg(LOG_E, "sensor: no stream peer %d", stream);
        return 0;
    }
    sensor_t *s = calloc(1, sizeof *s);
    if (s) {
        pthread_mutex_init(&s->io, NULL);
        pthread_mutex_init(&s->mu, NULL);
        s->stream = (*env)->NewWeakGlobalRef(env, w);
        s->d.t1 = s->d.t2 = s->d.tint = NAN;
    }
    peer_put(env, stream);
    return s ? peer_new(PEER_SENSOR, s) : 0;
}

void sensor_destroy(JNIEnv *env, void *p)
{
    sensor_t *s = p;
    (*env)->DeleteWeakGlobalRef(env, s->stream);
    pthread_mutex_destroy(&s->io);
    pthread_mutex_destroy(&s->mu);
    free(s);
}

/* A BluetoothStream method returning boolean; an exception counts as false and is cleared. */
static jboolean call(JNIEnv *env, jobject obj, jmethodID m, ...)
{
    va_list ap;
    va_start(ap, m);
    jboolean r = (*env)->CallBooleanMethodV(env, obj, m, ap);
    va_end(ap);
    if (!(*env)->ExceptionCheck(env))
        return r;
    (*env)->ExceptionClear(env);
    return JNI_FALSE;
}

/* One exchange; io held. Splits the reply into f[] (f[0] = the request word). Returns the number
 * of fields, 0 on failure. */
static int exchange(JNIEnv *env, sensor_t *s, const char *req, char *reply, char **f)
{
    char out[128];
    size_t wlen = strcspn(req, ";");
    int n = snprintf(out, sizeof out, "\002%s\003", req), nf = 0;
    jobject obj = (*env)->NewLocalRef(env, s->stream);
    jbyteArray buf = NULL;
    jintArray cnt = NULL;
    if (!obj || !call(env, obj, m_connected))
        goto done;
    buf = (*env)->NewByteArray(env, n);
    cnt = (*env)->NewIntArray(env, 1);
    (*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *)out);
    if (!call(env, obj, m_write, buf, n))
        goto done;
    (*env)->DeleteLocalRef(env, buf);
    buf = (*env)->NewByteArray(env, 1024);
    for (int tries = 0; tries < 3 && !nf; tries++) {
        jint len = 0;
        if (!call(env, obj, m_readall, buf, cnt))
            break;
        (*env)->GetIntArrayRegion(env, cnt, 0, 1, &len);
        len = len < 0 ? 0 : len > 1023 ? 1023 : len;
        (*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *)reply);
        reply[len] = 0;
        char *p = strrchr(reply, 2);
        if (!p) {
            logmsg(LOG_E, "sensor: damaged reply to %s", req);
            break;
        }
        if (strncmp(p + 1, req, wlen) || (p[1 + wlen] && p[1 + wlen] != ';')) {
            logmsg(LOG_D, "sensor: skipped reply '%s' to %s", p + 1, req);
            continue;
        }
        logmsg(LOG_V, "sensor: %s -> %s", req, p + 1);
        for (char *q = p + 1; q && nf < MAXF; nf++) {
            f[nf] = q;
            if ((q = strchr(q, ';')))
                *q++ = 0;
        }
    }
done:
    (*env)->DeleteLocalRef(env, buf);
    (*env)->DeleteLocalRef(env, cnt);
    (*env)->DeleteLocalRef(env, obj);
    pthread_mutex_lock(&s->mu);
    s->fails = nf ? 0 : s->fails + 1;
    if (s->fails >= FAILS && s->established) {
        logmsg(LOG_E, "sensor: %d requests failed, connection lost", FAILS);
        s->established = 0;
    }
    pthread_mutex_unlock(&s->mu);
    if (!nf)
        logmsg(LOG_I, "sensor: request %s failed", req);
    return nf;
}

static double val(char *s)
{
    return num(s, NULL);
}

/* mAh: a count >= 0. */
static int mah(char *s)
{
    double v = val(s);
    return v >= 0 && v < 1e9 ? (int)v : 0;
}

static sensor_t *acquire(JNIEnv *env, jobject self, jint *h)
{
    *h = get_ptr(env, self);
    return peer_get(*h, PEER_SENSOR);
}

/* Sends req and hands the reply (fields f[0..n-1]) to store() under mu if it has at least min fields. */
static void request(JNIEnv *env, jobject self, const char *req, int min, void (*store)(sensor_t *, char **))
{
    char reply[1024], *f[MAXF];
    jint h;
    sensor_t *s = acquire(env, self, &h);
    if (!s)
        return;
    pthread_mutex_lock(&s->io);
    int n = exchange(env, s, req, reply, f);
    pthread_mutex_unlock(&s->io);
    if (n && n < min)
        logmsg(LOG_E, "sensor: short reply to %s", req);
    else if (n && store) {
        pthread_mutex_lock(&s->mu);
        store(s, f);
        pthread_mutex_unlock(&s->mu);
    }
    peer_put(env, h);
}

static void store_init(sensor_t *s, char **f)
{
    snprintf(s->d.name, sizeof s->d.name, "%s", f[1]);
    snprintf(s->d.model, sizeof s->d.model, "%s", f[2]);
    snprintf(s->d.version, sizeof s->d.version, "%s", f[3]);
    snprintf(s->d.protocol, sizeof s->d.protocol, "%s", f[4]);
    for (int i = 0; i < 4; i++)
        s->d.c[i] = val(f[5 + i]);
    s->d.kstap = val(f[9]);
    s->d.enkel = val(f[10]);
    s->established = 1;
    s->nfilt = s->ifilt = 0;
}

static void store_battery(sensor_t *s, char **f)
{
    s->d.capacity = mah(f[1]);
    s->d.used = mah(f[2]);
    if (s->d.used > s->d.capacity)
        s->d.used = s->d.capacity;
}

static void store_temperature(sensor_t *s, char **f)
{
    s->d.t1 = val(f[1]);
    s->d.t2 = val(f[2]);
    s->d.tint = val(f[3]);
}

/* With stabilizing on, the close value is the mean of the last filter_n readings. */
static void store_close(sensor_t *s, char **f)
{
    double x = val(f[1]), sum = 0;
    int len = config().filter_n;
    len = len < 1 ? 1 : len > MAXAVG ? MAXAVG : len;
    if (!s->stabilize) {
        s->d.stab = x;
        return;
    }
    s->filt[s->ifilt] = x;
    s->ifilt = (s->ifilt + 1) % len;
    if (s->nfilt < len)
        s->nfilt++;
    for (int i = 0; i < s->nfilt; i++)
        sum += s->filt[i];
    s->d.stab = sum / s->nfilt;
}

static void store_open(sensor_t *s, char **f)
{
    s->d.open = val(f[1]);
}

static void store_atm(sensor_t *s, char **f)
{
    s->d.atm = val(f[1]);
}

/* The flags under mu: op changes them, then the established flag is returned. */
enum { ASK, STABILIZE, CLEAR_FILTER, DROP };

static jboolean flags(JNIEnv *env, jobject self, int op, int on)
{
    jint h;
    sensor_t *s = acquire(env, self, &h);
    if (!s)
        return JNI_FALSE;
    pthread_mutex_lock(&s->mu);
    if (op == STABILIZE)
        s->stabilize = on;
    if (op == STABILIZE || op == CLEAR_FILTER)
        s->nfilt = s->ifilt = 0;
    if (op == DROP)
        s->established = 0;
    jboolean r = s->established != 0;
    pthread_mutex_unlock(&s->mu);
    peer_put(env, h);
    return r;
}

#define SENSOR(name) Java_net_obmetra_balance_natives_Sensor_##name

JNIEXPORT void JNICALL SENSOR(onRequestInitialize)(JNIEnv *env, jobject self)
{
    flags(env, self, DROP, 0);
    request(env, self, "INIT", 11, store_init);
}

JNIEXPORT void JNICALL SENSOR(onRequestKeepAlive)(JNIEnv *env, jobject self)
{
    request(env, self, "KA", 1, NULL);
}

JNIEXPORT void JNICALL SENSOR(onRequestBatteryStatus)(JNIEnv *env, jobject self)
{
    request(env, self, "BAT", 3, store_battery);
}

JNIEXPORT void JNICALL SENSOR(onRequestTemperature)(JNIEnv *env, jobject self)
{
    request(env, self, "TEMP", 4, store_temperature);
}

static void counted(JNIEnv *env, jobject self, const char *word, int n, void (*store)(sensor_t *, char **))
{
    char req[32];
    snprintf(req, sizeof req, "%s;%d", word, n < 1 ? 1 : n);
    request(env, self, req, 2, store);
}

JNIEXPORT void JNICALL SENSOR(onRequestAverageCloseValue)(JNIEnv *env, jobject self)
{
    counted(env, self, "CLOSE", config().close_n, store_close);
}

JNIEXPORT void JNICALL SENSOR(onRequestAverageOpenValue)(JNIEnv *env, jobject self)
{
    counted(env, self, "OPEN", config().open_n, store_open);
}

JNIEXPORT void JNICALL SENSOR(onRequestAverageATMValue)(JNIEnv *env, jobject self, jint samples)
{
    counted(env, self, "ATM", samples, store_atm);
}

JNIEXPORT void JNICALL SENSOR(onRequestSetUserName)(JNIEnv *env, jobject self)
{
    char req[80];
    jint h;
    sensor_t *s = acquire(env, self, &h);
    if (!s)
        return;
    pthread_mutex_lock(&s->mu);
    snprintf(req, sizeof req, "NAME;%s", s->d.name);
    pthread_mutex_unlock(&s->mu);
    peer_put(env, h);
    request(env, self, req, 2, NULL);
}

JNIEXPORT void JNICALL SENSOR(stabilizePressure)(JNIEnv *env, jobject self, jboolean on)
{
    flags(env, self, STABILIZE, on);
}

JNIEXPORT void JNICALL SENSOR(clearDiffFilter)(JNIEnv *env, jobject self)
{
    flags(env, self, CLEAR_FILTER, 0);
}

JNIEXPORT void JNICALL SENSOR(clearSensorConnection)(JNIEnv *env, jobject self)
{
    flags(env, self, DROP, 0);
}

JNIEXPORT jboolean JNICALL SENSOR(isConnectionEstablished)(JNIEnv *env, jobject self)
{
    return flags(env, self, ASK, 0);
}

static void put_dbl(JNIEnv *env, jobject o, jclass c, const char *name, double v)
{
    (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, c, name, "D"), v);
}

static void put_str(JNIEnv *env, jobject o, jclass c, const char *name, const char *v)
{
    jstring s = (*env)->NewStringUTF(env, v);
    (*env)->SetObjectField(env, o, (*env)->GetFieldID(env, c, name, "Ljava/lang/String;"), s);
    (*env)->DeleteLocalRef(env, s);
}

/* A new SensorData holding the latest value of every field. */
JNIEXPORT jobject JNICALL SENSOR(getData)(JNIEnv *env, jobject self)
{
    static const char *cn[] = { "C0", "C1", "C2", "C3" };
    jint h;
    data_t d;
    sensor_t *s = acquire(env, self, &h);
    jclass c = (*env)->FindClass(env, "net/obmetra/balance/natives/SensorData");
    jobject o = c ? (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V")) : NULL;
    if (!s || !o) {
        if (s)
            peer_put(env, h);
        return o;
    }
    pthread_mutex_lock(&s->mu);
    d = s->d;
    pthread_mutex_unlock(&s->mu);
    peer_put(env, h);
    for (int i = 0; i < 4; i++)
        put_dbl(env, o, c, cn[i], d.c[i]);
    put_dbl(env, o, c, "kStap", d.kstap);
    put_dbl(env, o, c, "enkel", d.enkel);
    put_dbl(env, o, c, "stabilizedPressureValue", d.stab);
    put_dbl(env, o, c, "refOpen", d.open);
    put_dbl(env, o, c, "refATM", d.atm);
    put_dbl(env, o, c, "tempExt1", d.t1);
    put_dbl(env, o, c, "tempExt2", d.t2);
    put_dbl(env, o, c, "tempInt", d.tint);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "batteryCapacity", "I"), d.capacity);
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, c, "batteryUsed", "I"), d.used);
    put_str(env, o, c, "sensorName", d.name);
    put_str(env, o, c, "sensorModel", d.model);
    put_str(env, o, c, "sensorVersion", d.version);
    put_str(env, o, c, "sensorProtocol", d.protocol);
    return o;
}
