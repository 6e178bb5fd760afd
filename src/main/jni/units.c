/* UnitHelper: display = base * factor + offset, from units.xml (<units><category><unit/>). */
#include "sensorcore.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char category[32]; double factor, offset; int decimals; } unit_t;

jint unit_new(void)
{
    unit_t *u = calloc(1, sizeof *u);
    if (!u)
        return 0;
    u->factor = 1;
    u->decimals = 2;
    return peer_new(PEER_UNIT, u);
}

/* The UnitManager keys of the two pressures name the category "pressure". g_mu held. */
static xmlNodePtr category(const char *name)
{
    if (!strcmp(name, "diff_pressure") || !strcmp(name, "stat_pressure"))
        name = "pressure";
    return xml_child(xml_root(UNITS), "category", name);
}

/* Unit `name` of the peer's category; "" or an unknown name gives the category default. */
static void set_unit(JNIEnv *env, jobject self, jstring jname)
{
    char name[64], def[64];
    jint h = get_ptr(env, self);
    unit_t *u = peer_get(h, PEER_UNIT);
    if (!u)
        return;
    jstr(env, jname, name, sizeof name);
    pthread_mutex_lock(&g_mu);
    xmlNodePtr c = category(u->category), n = name[0] ? xml_child(c, "unit", name) : NULL;
    if (!n && xml_attr(c, "default", def, sizeof def))
        n = xml_child(c, "unit", def);
    if (!n)
        logmsg(LOG_E, "units: no unit '%s' nor a default in category '%s'", name, u->category);
    else if (name[0] && !xml_is(n, "name", name))
        logmsg(LOG_I, "units: unknown unit '%s' in '%s', using the default", name, u->category);
    u->factor = xml_num(n, "factor", 1);
    u->offset = xml_num(n, "offset", 0);
    u->decimals = (int)xml_num(n, "decimals", 2);
    pthread_mutex_unlock(&g_mu);
    peer_put(env, h);
}

static unit_t get_unit(JNIEnv *env, jobject self)
{
    unit_t r = { "", 1, 0, 2 };
    jint h = get_ptr(env, self);
    unit_t *u = peer_get(h, PEER_UNIT);
    if (u) {
        pthread_mutex_lock(&g_mu);
        r = *u;
        pthread_mutex_unlock(&g_mu);
        peer_put(env, h);
    }
    return r;
}

JNIEXPORT void JNICALL Java_net_obmetra_balance_natives_UnitHelper_initialize(JNIEnv *env, jobject self, jstring category, jstring name)
{
    jint h = get_ptr(env, self);
    unit_t *u = peer_get(h, PEER_UNIT);
    if (!u)
        return;
    pthread_mutex_lock(&g_mu);
    jstr(env, category, u->category, sizeof u->category);
    pthread_mutex_unlock(&g_mu);
    peer_put(env, h);
    set_unit(env, self, name);
}

JNIEXPORT void JNICALL Java_net_obmetra_balance_natives_UnitHelper_switchUnitImpl(JNIEnv *env, jobject self, jstring name)
{
    set_unit(env, self, name);
}

JNIEXPORT jdouble JNICALL Java_net_obmetra_balance_natives_UnitHelper_calculate(JNIEnv *env, jobject self, jdouble v)
{
    unit_t u = get_unit(env, self);
    return v * u.factor + u.offset;
}

JNIEXPORT jdouble JNICALL Java_net_obmetra_balance_natives_UnitHelper_reverseCalculate(JNIEnv *env, jobject self, jdouble v)
{
    unit_t u = get_unit(env, self);
    return (v - u.offset) / u.factor;
}

JNIEXPORT jstring JNICALL Java_net_obmetra_balance_natives_UnitHelper_formatValue(JNIEnv *env, jobject self, jdouble v)
{
    char buf[64];
    fmt(buf, sizeof buf, get_unit(env, self).decimals, v);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jstring JNICALL Java_net_obmetra_balance_natives_UnitHelper_calculateString(JNIEnv *env, jobject self, jdouble v)
{
    char buf[64];
    unit_t u = get_unit(env, self);
    fmt(buf, sizeof buf, u.decimals, v * u.factor + u.offset);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL Java_net_obmetra_balance_natives_UnitHelper_getUnits(JNIEnv *env, jclass c, jstring jcategory, jobject list)
{
    char cat[32];
    jstr(env, jcategory, cat, sizeof cat);
    pthread_mutex_lock(&g_mu);
    list_names(env, category(cat), "unit", list);
    pthread_mutex_unlock(&g_mu);
}
