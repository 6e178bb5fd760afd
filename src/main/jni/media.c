/* MediaFunctionManager (the medium, from indata.xml) and Measurer (pressure, flow, power).
 * indata: <indata><defaults/><manufacturer name><media name><concentration value rho cp kv="k1;k2">
 *         <cf t="degC" f="f1;f2"/> where f divides the valve Kv. Base units: mbar, m3/h, degC, W. */
#include "sensorcore.h"

#include <math.h>
#include <stdio.h>
#include <string.h>

#define MAXK 16
#define MAXT 16

static struct {
    char man[64], media[64], tsrc[64], dtsrc[64];
    double conc, tconst, dtconst, rho, cp, sw1, sw2, swdt;  /* switches: 0 or 1 */
    int nk, nt;
    double kv[MAXK], t[MAXT], f[MAXT][MAXK];
} M = { "General", "Water", "Const", "Const", 0, 20, 20, 998.2, 4186, 1, 1, 1 };

/* g_mu held from here to the natives. */
static xmlNodePtr media_node(const char *man, const char *media)
{
    return xml_child(xml_child(xml_root(INDATA), "manufacturer", man), "media", media);
}

/* rho, cp and the cf grid of (manufacturer, media, concentration); water without a grid if unknown. */
static void select_medium(void)
{
    xmlNodePtr c = xml_child(media_node(M.man, M.media), "concentration", NULL);
    while (c && xml_num(c, "value", NAN) != M.conc)
        c = xml_find(c->next, "concentration", NULL);
    if (!c)
        logmsg(LOG_I, "media: no %s/%s/%g, using water", M.man, M.media, M.conc);
    M.rho = xml_num(c, "rho", cfg.rho);
    M.cp = xml_num(c, "cp", cfg.cp);
    M.nk = xml_list(c, "kv", M.kv, MAXK);
    M.nt = 0;
    for (xmlNodePtr r = xml_child(c, "cf", NULL); r && M.nt < MAXT; r = xml_find(r->next, "cf", NULL))
        if (xml_list(r, "f", M.f[M.nt], MAXK) == M.nk)
            M.t[M.nt++] = xml_num(r, "t", 0);
}

/* Divisor of the valve Kv: bilinear in (Kv, T), clamped; 1 without a grid. */
static double correction(double kv, double t)
{
    double row[MAXT];
    if (!M.nk || !M.nt)
        return 1;
    for (int i = 0; i < M.nt; i++)
        row[i] = interp(M.kv, M.f[i], M.nk, kv);
    return interp(M.t, row, M.nt, t);
}

static int probe(double t)
{
    return !isnan(t) && t >= -75;
}

static double medium_t(double t1, double t2)
{
    if (!strcmp(M.tsrc, "T1") && probe(t1))
        return t1;
    if (!strcmp(M.tsrc, "T2") && probe(t2))
        return t2;
    return M.tconst;
}

static void set_str(JNIEnv *env, jstring s, char *dst, size_t sz, int reselect)
{
    char v[64];
    jstr(env, s, v, sizeof v);
    pthread_mutex_lock(&g_mu);
    snprintf(dst, sz, "%s", v);
    if (reselect)
        select_medium();
    pthread_mutex_unlock(&g_mu);
}

static jstring get_str_m(JNIEnv *env, const char *src)
{
    char v[64];
    pthread_mutex_lock(&g_mu);
    snprintf(v, sizeof v, "%s", src);
    pthread_mutex_unlock(&g_mu);
    return (*env)->NewStringUTF(env, v);
}

static void set_num(double *dst, double v, int reselect)
{
    pthread_mutex_lock(&g_mu);
    *dst = v;
    if (reselect)
        select_medium();
    pthread_mutex_unlock(&g_mu);
}

static double get_num(const double *src)
{
    pthread_mutex_lock(&g_mu);
    double v = *src;
    pthread_mutex_unlock(&g_mu);
    return v;
}

#define MFM(name) Java_net_obmetra_balance_natives_MediaFunctionManager_##name

JNIEXPORT void JNICALL MFM(loadIndata)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&g_mu);
    xmlNodePtr d = xml_child(xml_root(INDATA), "defaults", NULL);
    if (!d)
        logmsg(LOG_E, "indata: no <defaults>");
    if (!xml_attr(d, "manufacturer", M.man, sizeof M.man))
        snprintf(M.man, sizeof M.man, "General");
    if (!xml_attr(d, "media", M.media, sizeof M.media))
        snprintf(M.media, sizeof M.media, "Water");
    if (!xml_attr(d, "tsource", M.tsrc, sizeof M.tsrc))
        snprintf(M.tsrc, sizeof M.tsrc, "Const");
    if (!xml_attr(d, "dtsource", M.dtsrc, sizeof M.dtsrc))
        snprintf(M.dtsrc, sizeof M.dtsrc, "Const");
    M.conc = xml_num(d, "concentration", 0);
    M.tconst = xml_num(d, "tconst", 20);
    M.dtconst = xml_num(d, "dtconst", 20);
    M.sw1 = xml_num(d, "switch1", 1) != 0;
    M.sw2 = xml_num(d, "switch2", 1) != 0;
    M.swdt = xml_num(d, "switchdt", 1) != 0;
    select_medium();
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL MFM(resetMediaFunction)(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&g_mu);
    select_medium();
    pthread_mutex_unlock(&g_mu);
}

/* A media manufacturer of the valve's name is selected; other names ("*", "$CustomValve") change nothing. */
JNIEXPORT void JNICALL MFM(setValveManufacturer)(JNIEnv *env, jclass c, jstring jman)
{
    char man[64];
    jstr(env, jman, man, sizeof man);
    pthread_mutex_lock(&g_mu);
    if (xml_child(xml_root(INDATA), "manufacturer", man)) {
        snprintf(M.man, sizeof M.man, "%s", man);
        select_medium();
    }
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL MFM(getManufacturersList)(JNIEnv *env, jclass c, jobject list)
{
    pthread_mutex_lock(&g_mu);
    list_names(env, xml_root(INDATA), "manufacturer", list);
    pthread_mutex_unlock(&g_mu);
}

JNIEXPORT void JNICALL MFM(getMediaList)(JNIEnv *env, jclass c, jstring jman, jobject list)
{
    char man[64];
    jstr(env, jman, man, sizeof man);
    pthread_mutex_lock(&g_mu);
    list_names(env, xml_child(xml_root(INDATA), "manufacturer", man), "media", list);
    pthread_mutex_unlock(&g_mu);
}

/* Declared (medium, manufacturer) but called with (manufacturer, medium): either order works. */
JNIEXPORT void JNICALL MFM(getConcentrationsList)(JNIEnv *env, jclass c, jstring ja, jstring jb, jobject list)
{
    char a[64], b[64];
    jstr(env, ja, a, sizeof a);
    jstr(env, jb, b, sizeof b);
    jclass dc = (*env)->FindClass(env, "java/lang/Double");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, dc, "valueOf", "(D)Ljava/lang/Double;");
    int ok = list_clear(env, list);
    pthread_mutex_lock(&g_mu);
    xmlNodePtr m = media_node(b, a) ? media_node(b, a) : media_node(a, b);
    for (xmlNodePtr n = xml_child(m, "concentration", NULL); n && ok; n = xml_find(n->next, "concentration", NULL)) {
        jobject d = (*env)->CallStaticObjectMethod(env, dc, valueOf, xml_num(n, "value", 0));
        ok = !(*env)->ExceptionCheck(env) && list_add(env, list, d);
    }
    pthread_mutex_unlock(&g_mu);
    (*env)->DeleteLocalRef(env, dc);
}

JNIEXPORT void JNICALL MFM(setManufacturer)(JNIEnv *env, jclass c, jstring s) { set_str(env, s, M.man, sizeof M.man, 1); }
JNIEXPORT jstring JNICALL MFM(getManufacturer)(JNIEnv *env, jclass c) { return get_str_m(env, M.man); }
JNIEXPORT void JNICALL MFM(setMedia)(JNIEnv *env, jclass c, jstring s) { set_str(env, s, M.media, sizeof M.media, 1); }
JNIEXPORT jstring JNICALL MFM(getMedia)(JNIEnv *env, jclass c) { return get_str_m(env, M.media); }
JNIEXPORT void JNICALL MFM(setConcentration)(JNIEnv *env, jclass c, jdouble v) { set_num(&M.conc, v, 1); }
JNIEXPORT jdouble JNICALL MFM(getConcentration)(JNIEnv *env, jclass c) { return get_num(&M.conc); }
JNIEXPORT void JNICALL MFM(setTemperatureSource)(JNIEnv *env, jclass c, jstring s) { set_str(env, s, M.tsrc, sizeof M.tsrc, 0); }
JNIEXPORT jstring JNICALL MFM(getTemperatureSource)(JNIEnv *env, jclass c) { return get_str_m(env, M.tsrc); }
JNIEXPORT void JNICALL MFM(setDTSource)(JNIEnv *env, jclass c, jstring s) { set_str(env, s, M.dtsrc, sizeof M.dtsrc, 0); }
JNIEXPORT jstring JNICALL MFM(getDTSource)(JNIEnv *env, jclass c) { return get_str_m(env, M.dtsrc); }
JNIEXPORT void JNICALL MFM(setTemperatureConst)(JNIEnv *env, jclass c, jdouble v) { set_num(&M.tconst, v, 0); }
JNIEXPORT jdouble JNICALL MFM(getTemperatureConst)(JNIEnv *env, jclass c) { return get_num(&M.tconst); }
JNIEXPORT void JNICALL MFM(setDTConst)(JNIEnv *env, jclass c, jdouble v) { set_num(&M.dtconst, v, 0); }
JNIEXPORT jdouble JNICALL MFM(getDTConst)(JNIEnv *env, jclass c) { return get_num(&M.dtconst); }
JNIEXPORT void JNICALL MFM(setSwitch1)(JNIEnv *env, jclass c, jboolean v) { set_num(&M.sw1, v != 0, 0); }
JNIEXPORT jboolean JNICALL MFM(getSwitch1)(JNIEnv *env, jclass c) { return get_num(&M.sw1) != 0; }
JNIEXPORT void JNICALL MFM(setSwitch2)(JNIEnv *env, jclass c, jboolean v) { set_num(&M.sw2, v != 0, 0); }
JNIEXPORT jboolean JNICALL MFM(getSwitch2)(JNIEnv *env, jclass c) { return get_num(&M.sw2) != 0; }
JNIEXPORT void JNICALL MFM(setSwitchDT)(JNIEnv *env, jclass c, jboolean v) { set_num(&M.swdt, v != 0, 0); }
JNIEXPORT jboolean JNICALL MFM(getSwitchDT)(JNIEnv *env, jclass c) { return get_num(&M.swdt) != 0; }

JNIEXPORT jdouble JNICALL MFM(calculateCorrectionFactor)(JNIEnv *env, jclass c, jdouble kv, jdouble t)
{
    pthread_mutex_lock(&g_mu);
    double f = correction(kv, t);
    pthread_mutex_unlock(&g_mu);
    return f;
}

/* ---- Measurer ---- */

/* Sensor reading p(x) = C0 + C1 x + C2 x^2 + C3 x^3 in mbar; zeroed with the bypass-open reading. */
static double diff_pressure(JNIEnv *env, jobject sd)
{
    double c0 = get_dbl(env, sd, "C0"), c1 = get_dbl(env, sd, "C1"), c2 = get_dbl(env, sd, "C2"), c3 = get_dbl(env, sd, "C3");
    double x = get_dbl(env, sd, "stabilizedPressureValue"), o = get_dbl(env, sd, "refOpen");
    return (c0 + x * (c1 + x * (c2 + x * c3))) - (c0 + o * (c1 + o * (c2 + o * c3)));
}

/* m3/h from Kv, the Kv divisor f and dp in mbar. */
static double flow(double kv, double f, double dp)
{
    return kv / f * (dp < 0 ? -1 : 1) * sqrt(fabs(dp) / 1000);
}

#define MEASURER(name) Java_net_obmetra_balance_natives_Measurer_##name

JNIEXPORT jdouble JNICALL MEASURER(getDiffPressure)(JNIEnv *env, jclass c, jobject sd)
{
    return sd ? diff_pressure(env, sd) : NAN;
}

JNIEXPORT jdouble JNICALL MEASURER(getStaticPressure)(JNIEnv *env, jclass c, jobject sd)
{
    return sd ? get_dbl(env, sd, "kStap") * (get_dbl(env, sd, "refOpen") - get_dbl(env, sd, "refATM")) : NAN;
}

/* getFlow(ValveData, double): the double is dp in bar, the valve's kv already corrected. */
JNIEXPORT jdouble JNICALL MEASURER(getFlow__Lnet_obmetra_balance_natives_ValveData_2D)(JNIEnv *env, jclass c, jobject vd, jdouble dp_bar)
{
    return vd ? flow(get_dbl(env, vd, "kv"), 1, dp_bar * 1000) : NAN;
}

JNIEXPORT jdouble JNICALL MEASURER(getFlow__Lnet_obmetra_balance_natives_ValveData_2Lnet_obmetra_balance_natives_SensorData_2)(JNIEnv *env, jclass c, jobject vd, jobject sd)
{
    if (!vd || !sd)
        return NAN;
    double kv = get_dbl(env, vd, "kv"), t1 = get_dbl(env, sd, "tempExt1"), t2 = get_dbl(env, sd, "tempExt2");
    pthread_mutex_lock(&g_mu);
    double f = correction(kv, medium_t(t1, t2));
    pthread_mutex_unlock(&g_mu);
    return flow(kv, f, diff_pressure(env, sd));
}

/* getPower(SensorData, double): the double is the valve Kv. W = Q/3600 * rho * cp * dT. */
JNIEXPORT jdouble JNICALL MEASURER(getPower)(JNIEnv *env, jclass c, jobject sd, jdouble kv)
{
    if (!sd)
        return NAN;
    double t1 = get_dbl(env, sd, "tempExt1"), t2 = get_dbl(env, sd, "tempExt2"), dt = NAN;
    pthread_mutex_lock(&g_mu);
    double f = correction(kv, medium_t(t1, t2)), rho = M.rho, cp = M.cp;
    if (!strcmp(M.dtsrc, "Const"))
        dt = M.dtconst;
    else if (!strcmp(M.dtsrc, "Meas") && probe(t1) && probe(t2))
        dt = fabs(t1 - t2);
    pthread_mutex_unlock(&g_mu);
    double q = flow(kv, f, diff_pressure(env, sd));
    return (q < 0 ? 0 : q) / 3600 * rho * cp * dt;
}
