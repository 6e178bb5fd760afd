/* Logging, numbers, XML slots, JNI helpers, the peer table; NativeObject, NativeLogging, XmlHelper. */
#include "sensorcore.h"

#include <float.h>
#include <locale.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <libxml/parser.h>

static int log_level = LOG_D;
static locale_t c_locale;
static xmlDocPtr docs[4];
pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
struct config cfg = { 998.2, 4186, 4, 16, 4 };

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    xmlInitParser();
    c_locale = newlocale(LC_ALL_MASK, "C", (locale_t)0);
    return JNI_VERSION_1_6;
}

void logmsg(int lvl, const char *fmt, ...)
{
    if (lvl < __atomic_load_n(&log_level, __ATOMIC_RELAXED))
        return;
    va_list ap;
    va_start(ap, fmt);
    flockfile(stderr);
    fprintf(stderr, "sensorcore %c: ", "VDIE"[lvl]);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    funlockfile(stderr);
    va_end(ap);
}

JNIEXPORT void JNICALL Java_net_obmetra_balance_natives_NativeLogging_setLogLvl(JNIEnv *env, jclass c, jint lvl)
{
    __atomic_store_n(&log_level, lvl < LOG_V ? LOG_V : lvl > LOG_E ? LOG_E : lvl, __ATOMIC_RELAXED);
}

double num(const char *s, char **end)
{
    return strtod_l(s, end, c_locale);
}

/* "--" for the values Java's Utils.isNullValue rejects; no "-0". */
void fmt(char *buf, size_t sz, int decimals, double v)
{
    if (isnan(v) || isinf(v) || v == DBL_MAX) {
        snprintf(buf, sz, "--");
        return;
    }
    if (fabs(v) < 0.5 * pow(10, -decimals))
        v = 0;
    locale_t old = uselocale(c_locale);
    snprintf(buf, sz, "%.*f", decimals, v);
    uselocale(old);
}

/* Linear interpolation in ascending x, clamped to the ends. */
double interp(const double *x, const double *y, int n, double v)
{
    if (n <= 0 || isnan(v))
        return NAN;
    if (v <= x[0])
        return y[0];
    for (int i = 1; i < n; i++)
        if (v <= x[i])
            return y[i - 1] + (y[i] - y[i - 1]) * (v - x[i - 1]) / (x[i] - x[i - 1]);
    return y[n - 1];
}

/* ---- XML ---- */

JNIEXPORT void JNICALL Java_net_obmetra_balance_natives_XmlHelper_setXml(JNIEnv *env, jclass c, jint type, jstring text)
{
    if (type < VALVES || type > UNITS || !text) {
        logmsg(LOG_E, "setXml: no slot %d", type);
        return;
    }
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    if (!s)
        return;
    xmlDocPtr d = xmlReadMemory(s, (int)strlen(s), NULL, "UTF-8", XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING);
    (*env)->ReleaseStringUTFChars(env, text, s);
    if (!d)
        logmsg(LOG_E, "setXml: slot %d is not well-formed XML, left empty", type);
    pthread_mutex_lock(&g_mu);
    xmlFreeDoc(docs[type]);
    docs[type] = d;
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_net_obmetra_balance_natives_XmlHelper_initializeFormulas(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&g_mu);
    xmlNodePtr w = xml_child(xml_root(CONFIG), "water", NULL), s = xml_child(xml_root(CONFIG), "sensor", NULL);
    cfg.rho = xml_num(w, "rho", cfg.rho);
    cfg.cp = xml_num(w, "cp", cfg.cp);
    cfg.close_n = (int)xml_num(s, "close", cfg.close_n);
    cfg.open_n = (int)xml_num(s, "open", cfg.open_n);
    cfg.filter_n = (int)xml_num(s, "filter", cfg.filter_n);
    pthread_mutex_unlock(&g_mu);
}

struct config config(void)
{
    pthread_mutex_lock(&g_mu);
    struct config c = cfg;
    pthread_mutex_unlock(&g_mu);
    return c;
}

xmlNodePtr xml_root(int slot)
{
    return docs[slot] ? xmlDocGetRootElement(docs[slot]) : NULL;
}

/* First element from n on (n and its next siblings) named tag, with attribute name == name if given. */
xmlNodePtr xml_find(xmlNodePtr n, const char *tag, const char *name)
{
    for (; n; n = n->next)
        if (n->type == XML_ELEMENT_NODE && xmlStrEqual(n->name, BAD_CAST tag) && (!name || xml_is(n, "name", name)))
            return n;
    return NULL;
}

int xml_is(xmlNodePtr n, const char *attr, const char *value)
{
    xmlChar *s = n ? xmlGetProp(n, BAD_CAST attr) : NULL;
    int r = s && !strcmp((char *)s, value);
    xmlFree(s);
    return r;
}

int xml_attr(xmlNodePtr n, const char *attr, char *buf, size_t sz)
{
    xmlChar *s = n ? xmlGetProp(n, BAD_CAST attr) : NULL;
    if (s)
        snprintf(buf, sz, "%s", (char *)s);
    xmlFree(s);
    return s != NULL;
}

double xml_num(xmlNodePtr n, const char *attr, double def)
{
    xmlChar *s = n ? xmlGetProp(n, BAD_CAST attr) : NULL;
    char *end;
    double v = s ? num((char *)s, &end) : def;
    if (s && end == (char *)s)
        v = def;
    xmlFree(s);
    return v;
}

/* "1;2.5;3" -> out[], returns the count. */
int xml_list(xmlNodePtr n, const char *attr, double *out, int max)
{
    xmlChar *s = n ? xmlGetProp(n, BAD_CAST attr) : NULL;
    int k = 0;
    for (char *p = (char *)s, *end; p && k < max; p = end + 1) {
        out[k] = num(p, &end);
        if (end == p)
            break;
        k++;
        end += strspn(end, " \t\n");
        if (*end != ';')
            break;
    }
    xmlFree(s);
    return k;
}

/* ---- JNI helpers ---- */

void jstr(JNIEnv *env, jstring s, char *buf, size_t sz)
{
    const char *u = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(buf, sz, "%s", u ? u : "");
    if (u)
        (*env)->ReleaseStringUTFChars(env, s, u);
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return f;
}

jint get_ptr(JNIEnv *env, jobject self)
{
    return (*env)->GetIntField(env, self, field(env, self, "m_ptr", "I"));
}

double get_dbl(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetDoubleField(env, o, field(env, o, name, "D"));
}

void get_str(JNIEnv *env, jobject o, const char *name, char *buf, size_t sz)
{
    jstring s = (*env)->GetObjectField(env, o, field(env, o, name, "Ljava/lang/String;"));
    jstr(env, s, buf, sz);
    (*env)->DeleteLocalRef(env, s);
}

/* The list helpers return 0 when Java threw; the exception is left for the caller of the native. */
int list_clear(JNIEnv *env, jobject list)
{
    jclass c = (*env)->GetObjectClass(env, list);
    (*env)->CallVoidMethod(env, list, (*env)->GetMethodID(env, c, "clear", "()V"));
    (*env)->DeleteLocalRef(env, c);
    return !(*env)->ExceptionCheck(env);
}

int list_add(JNIEnv *env, jobject list, jobject item)
{
    jclass c = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, c, "add", "(Ljava/lang/Object;)Z"), item);
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, item);
    return !(*env)->ExceptionCheck(env);
}

/* Clears list, then adds the name attributes of parent's <tag> children. g_mu held. */
void list_names(JNIEnv *env, xmlNodePtr parent, const char *tag, jobject list)
{
    char name[128];
    int ok = list_clear(env, list);
    for (xmlNodePtr n = xml_child(parent, tag, NULL); n && ok; n = xml_find(n->next, tag, NULL))
        if (xml_attr(n, "name", name, sizeof name))
            ok = list_add(env, list, (*env)->NewStringUTF(env, name));
}

/* ---- peers ---- */

typedef struct { int kind, refs, dead; void *p; } slot_t;
static slot_t *slots;
static int nslots;
static pthread_mutex_t t_mu = PTHREAD_MUTEX_INITIALIZER;

int peer_new(int kind, void *p)
{
    int i = 0;
    pthread_mutex_lock(&t_mu);
    while (i < nslots && slots[i].kind)
        i++;
    if (i == nslots) {
        slot_t *s = realloc(slots, (nslots * 2 + 16) * sizeof *s);
        if (!s) {
            pthread_mutex_unlock(&t_mu);
            return 0;
        }
        memset(s + nslots, 0, (nslots + 16) * sizeof *s);
        slots = s;
        nslots = nslots * 2 + 16;
    }
    slots[i] = (slot_t){ kind, 0, 0, p };
    pthread_mutex_unlock(&t_mu);
    return i + 1;
}

void *peer_get(int h, int kind)
{
    void *p = NULL;
    pthread_mutex_lock(&t_mu);
    if (h > 0 && h <= nslots && slots[h - 1].kind == kind && !slots[h - 1].dead) {
        slots[h - 1].refs++;
        p = slots[h - 1].p;
    }
    pthread_mutex_unlock(&t_mu);
    return p;
}

static void destroy(JNIEnv *env, slot_t *s)
{
    if (s->kind == PEER_STREAM)
        (*env)->DeleteWeakGlobalRef(env, s->p);
    else if (s->kind == PEER_SENSOR)
        sensor_destroy(env, s->p);
    else
        free(s->p);
    *s = (slot_t){ 0 };
}

void peer_put(JNIEnv *env, int h)
{
    pthread_mutex_lock(&t_mu);
    slot_t *s = &slots[h - 1];
    if (--s->refs == 0 && s->dead)
        destroy(env, s);
    pthread_mutex_unlock(&t_mu);
}

JNIEXPORT jint JNICALL Java_net_obmetra_balance_natives_NativeObject_create(JNIEnv *env, jclass c, jobject obj, jstring cls)
{
    char k[32];
    jstr(env, cls, k, sizeof k);
    if (!strcmp(k, "JavaUnitHelper"))
        return unit_new();
    if (!strcmp(k, "JavaBluetoothStream"))
        return stream_new(env, obj);
    logmsg(LOG_E, "create: unknown peer class '%s'", k);
    return 0;
}

JNIEXPORT void JNICALL Java_net_obmetra_balance_natives_NativeObject_free(JNIEnv *env, jclass c, jint h)
{
    pthread_mutex_lock(&t_mu);
    if (h > 0 && h <= nslots && slots[h - 1].kind && !slots[h - 1].dead) {
        slots[h - 1].dead = 1;
        if (slots[h - 1].refs == 0)
            destroy(env, &slots[h - 1]);
    }
    pthread_mutex_unlock(&t_mu);
}
