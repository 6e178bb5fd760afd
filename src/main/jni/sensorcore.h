/* Shared parts of the native core: logging, numbers, the XML slots, JNI helpers, the peer table. */
#ifndef SENSORCORE_H
#define SENSORCORE_H

#define _GNU_SOURCE
#include <jni.h>
#include <libxml/tree.h>
#include <pthread.h>
#include <stddef.h>

/* Only the JNIEXPORT functions leave the library. */
#pragma GCC visibility push(hidden)

enum { LOG_V, LOG_D, LOG_I, LOG_E };
void logmsg(int lvl, const char *fmt, ...) __attribute__((format(printf, 2, 3)));

/* Numbers in the "C" locale whatever the process locale is. */
double num(const char *s, char **end);
void fmt(char *buf, size_t sz, int decimals, double v);
double interp(const double *x, const double *y, int n, double v);

/* The four XML slots of XmlHelper.setXml; g_mu guards them and all state derived from them. */
enum { VALVES, INDATA, CONFIG, UNITS };
extern pthread_mutex_t g_mu;
xmlNodePtr xml_root(int slot);
xmlNodePtr xml_find(xmlNodePtr n, const char *tag, const char *name);
#define xml_child(p, tag, name) xml_find((p) ? (p)->children : NULL, tag, name)
int xml_is(xmlNodePtr n, const char *attr, const char *value);
int xml_attr(xmlNodePtr n, const char *attr, char *buf, size_t sz);
double xml_num(xmlNodePtr n, const char *attr, double def);
int xml_list(xmlNodePtr n, const char *attr, double *out, int max);

/* Config constants (initializeFormulas): cfg with g_mu held, or a copy from config(). */
struct config { double rho, cp; int close_n, open_n, filter_n; };
extern struct config cfg;
struct config config(void);

/* JNI helpers. */
void jstr(JNIEnv *env, jstring s, char *buf, size_t sz);
jint get_ptr(JNIEnv *env, jobject self);
double get_dbl(JNIEnv *env, jobject o, const char *field);
void get_str(JNIEnv *env, jobject o, const char *field, char *buf, size_t sz);
int list_clear(JNIEnv *env, jobject list);
int list_add(JNIEnv *env, jobject list, jobject item);
void list_names(JNIEnv *env, xmlNodePtr parent, const char *tag, jobject list);

/* Peers: Java keeps an int handle (NativeObject.m_ptr) into this table. peer_get takes a
 * reference that peer_put gives back; NativeObject.free destroys the peer once none is held. */
enum { PEER_UNIT = 1, PEER_STREAM, PEER_SENSOR };
int peer_new(int kind, void *p);
void *peer_get(int h, int kind);
void peer_put(JNIEnv *env, int h);
void sensor_destroy(JNIEnv *env, void *s);

jint unit_new(void);
jint stream_new(JNIEnv *env, jobject stream);

#pragma GCC visibility pop
#endif
