/* XmlHelper valve lists and ValveData tables, from valves.xml
 * (<valves><manufacturer name><model name><size name pos="p1;p2" kv="k1;k2"/>). */
#include "sensorcore.h"

#include <math.h>
#include <string.h>

#define MAXP 64

typedef struct { int n; double pos[MAXP], kv[MAXP]; } table_t;

JNIEXPORT void JNICALL Java_net_obmetra_balance_natives_XmlHelper_getValveManufacturers(JNIEnv *env, jclass c, jobject list)
{
    pthread_mutex_lock(&g_mu);
    list_names(env, xml_root(VALVES), "manufacturer", list);
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_net_obmetra_balance_natives_XmlHelper_getValveModels(JNIEnv *env, jclass c, jstring jman, jobject list)
{
    char man[128];
    jstr(env, jman, man, sizeof man);
    pthread_mutex_lock(&g_mu);
    list_names(env, xml_child(xml_root(VALVES), "manufacturer", man), "model", list);
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL Java_net_obmetra_balance_natives_XmlHelper_getValveSizes(JNIEnv *env, jclass c, jstring jman, jstring jmodel, jobject list)
{
    char man[128], model[128];
    jstr(env, jman, man, sizeof man);
    jstr(env, jmodel, model, sizeof model);
    pthread_mutex_lock(&g_mu);
    list_names(env, xml_child(xml_child(xml_root(VALVES), "manufacturer", man), "model", model), "size", list);
    pthread_mutex_unlock(&g_mu);
}

/* The table of the valve named by vd's fields; manufacturer "*" stands for astericsManufacturer or,
 * if that is empty, the first manufacturer having the model. */
static int xml_table(JNIEnv *env, jobject vd, table_t *t)
{
    char man[128], ast[128], model[128], size[128];
    get_str(env, vd, "manufacturer", man, sizeof man);
    get_str(env, vd, "astericsManufacturer", ast, sizeof ast);
    get_str(env, vd, "model", model, sizeof model);
    get_str(env, vd, "size", size, sizeof size);
    pthread_mutex_lock(&g_mu);
    xmlNodePtr m = xml_child(xml_root(VALVES), "manufacturer", strcmp(man, "*") ? man : ast[0] ? ast : NULL);
    if (!strcmp(man, "*") && !ast[0])
        while (m && !xml_child(m, "model", model))
            m = xml_find(m->next, "manufacturer", NULL);
    xmlNodePtr s = xml_child(xml_child(m, "model", model), "size", size);
    int np = xml_list(s, "pos", t->pos, MAXP), nk = xml_list(s, "kv", t->kv, MAXP);
    pthread_mutex_unlock(&g_mu);
    t->n = np < nk ? np : nk;
    if (!s)
        logmsg(LOG_D, "valves: no table for %s/%s/%s", man, model, size);
    return s != NULL;
}

static int get_array(JNIEnv *env, jobject vd, const char *name, double *out)
{
    jclass c = (*env)->GetObjectClass(env, vd);
    jdoubleArray a = (*env)->GetObjectField(env, vd, (*env)->GetFieldID(env, c, name, "[D"));
    int n = a ? (*env)->GetArrayLength(env, a) : 0;
    if (n > MAXP)
        n = MAXP;
    if (n)
        (*env)->GetDoubleArrayRegion(env, a, 0, n, out);
    (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, c);
    return n;
}

/* The object's own arrays when set (copies lose astericsManufacturer), else the XML table. */
static int table(JNIEnv *env, jobject vd, table_t *t)
{
    int np = get_array(env, vd, "posData", t->pos), nk = get_array(env, vd, "kvData", t->kv);
    t->n = np < nk ? np : nk;
    if (!t->n)
        xml_table(env, vd, t);
    return t->n;
}

static jdoubleArray array(JNIEnv *env, const double *v, int n)
{
    jdoubleArray a = (*env)->NewDoubleArray(env, n);
    if (a)
        (*env)->SetDoubleArrayRegion(env, a, 0, n, v);
    return a;
}

JNIEXPORT jobject JNICALL Java_net_obmetra_balance_natives_ValveData_initializeNative(JNIEnv *env, jclass c, jobject vd)
{
    table_t t;
    return vd && xml_table(env, vd, &t) && t.n ? vd : NULL;
}

JNIEXPORT jdoubleArray JNICALL Java_net_obmetra_balance_natives_ValveData_initPosData(JNIEnv *env, jclass c, jobject vd)
{
    table_t t = { 0 };
    if (vd)
        xml_table(env, vd, &t);
    return array(env, t.pos, t.n);
}

JNIEXPORT jdoubleArray JNICALL Java_net_obmetra_balance_natives_ValveData_initKvData(JNIEnv *env, jclass c, jobject vd)
{
    table_t t = { 0 };
    if (vd)
        xml_table(env, vd, &t);
    return array(env, t.kv, t.n);
}

JNIEXPORT jdouble JNICALL Java_net_obmetra_balance_natives_ValveData_findKvNative(JNIEnv *env, jclass c, jobject vd, jdouble pos)
{
    table_t t;
    return vd && table(env, vd, &t) ? interp(t.pos, t.kv, t.n, pos) : NAN;
}

JNIEXPORT jdouble JNICALL Java_net_obmetra_balance_natives_ValveData_findPositionNative(JNIEnv *env, jclass c, jobject vd, jdouble kv)
{
    table_t t;
    return vd && table(env, vd, &t) ? interp(t.kv, t.pos, t.n, kv) : NAN;
}
