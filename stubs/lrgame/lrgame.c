/*
 * Stand-in for the game's native engine "lrgame" (C, Lua), which is not part of this project.
 * It implements every native method of JniProxy, Dranevel and EjoySDK and does no game work: each
 * call is logged through android.util.Log with tag "lrgame", one line a call, the method name and
 * then its arguments separated by spaces (numbers in decimal, arrays joined with commas, a String
 * as it is, a byte[] as text up to its first zero byte, null as "null").
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jclass logClass;
static jmethodID logI;
static jlong lastState = 0;

typedef struct { char *buf; size_t len, cap; } Line;

static void put(Line *l, const char *s, size_t n) {
    if (l->len + n + 1 > l->cap) {
        l->cap = (l->len + n + 1) * 2;
        l->buf = realloc(l->buf, l->cap);
    }
    memcpy(l->buf + l->len, s, n);
    l->len += n;
    l->buf[l->len] = 0;
}

static void putStr(Line *l, const char *s) { put(l, " ", 1); put(l, s, strlen(s)); }

static void putNum(Line *l, const char *fmt, double v, long long i, int isFloat) {
    char tmp[64];
    if (isFloat) snprintf(tmp, sizeof tmp, fmt, v); else snprintf(tmp, sizeof tmp, fmt, i);
    putStr(l, tmp);
}
#define PUT_INT(l, v) putNum(l, "%lld", 0, (long long)(v), 0)
#define PUT_FLOAT(l, v) putNum(l, "%g", (double)(v), 0, 1)

static void putJString(JNIEnv *env, Line *l, jstring s) {
    if (s == NULL) { putStr(l, "null"); return; }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    putStr(l, c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void putBytes(JNIEnv *env, Line *l, jbyteArray a) {
    if (a == NULL) { putStr(l, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
    jsize end = 0;
    while (end < n && b[end] != 0) end++;
    put(l, " ", 1);
    put(l, (const char *)b, end);
    (*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
}

static void putInts(JNIEnv *env, Line *l, jintArray a) {
    if (a == NULL) { putStr(l, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    jint *v = (*env)->GetIntArrayElements(env, a, NULL);
    char tmp[32];
    put(l, " ", 1);
    for (jsize i = 0; i < n; i++) {
        snprintf(tmp, sizeof tmp, i ? ",%d" : "%d", v[i]);
        put(l, tmp, strlen(tmp));
    }
    (*env)->ReleaseIntArrayElements(env, a, v, JNI_ABORT);
}

static void putFloats(JNIEnv *env, Line *l, jfloatArray a) {
    if (a == NULL) { putStr(l, "null"); return; }
    jsize n = (*env)->GetArrayLength(env, a);
    jfloat *v = (*env)->GetFloatArrayElements(env, a, NULL);
    char tmp[64];
    put(l, " ", 1);
    for (jsize i = 0; i < n; i++) {
        snprintf(tmp, sizeof tmp, i ? ",%g" : "%g", (double)v[i]);
        put(l, tmp, strlen(tmp));
    }
    (*env)->ReleaseFloatArrayElements(env, a, v, JNI_ABORT);
}

static void putObject(JNIEnv *env, Line *l, jobject o) {
    if (o == NULL) { putStr(l, "null"); return; }
    jclass c = (*env)->FindClass(env, "java/lang/Object");
    jmethodID m = (*env)->GetMethodID(env, c, "toString", "()Ljava/lang/String;");
    putJString(env, l, (jstring)(*env)->CallObjectMethod(env, o, m));
}

static Line start(const char *name) {
    Line l = { NULL, 0, 0 };
    put(&l, name, strlen(name));
    return l;
}

static void emit(JNIEnv *env, Line *l) {
    jstring tag = (*env)->NewStringUTF(env, "lrgame");
    jstring msg = (*env)->NewStringUTF(env, l->buf);
    (*env)->CallStaticIntMethod(env, logClass, logI, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    free(l->buf);
}

static void logName(JNIEnv *env, const char *name) { Line l = start(name); emit(env, &l); }

static void logInt(JNIEnv *env, const char *name, jint v) { Line l = start(name); PUT_INT(&l, v); emit(env, &l); }

static void logTouch(JNIEnv *env, const char *name, jint id, jfloat x, jfloat y) {
    Line l = start(name); PUT_INT(&l, id); PUT_FLOAT(&l, x); PUT_FLOAT(&l, y); emit(env, &l);
}

static void logTouches(JNIEnv *env, const char *name, jintArray ids, jfloatArray xs, jfloatArray ys) {
    Line l = start(name); putInts(env, &l, ids); putFloats(env, &l, xs); putFloats(env, &l, ys); emit(env, &l);
}

static void logIntString(JNIEnv *env, const char *name, jint v, jstring s) {
    Line l = start(name); PUT_INT(&l, v); putJString(env, &l, s); emit(env, &l);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    (*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6);
    jclass c = (*env)->FindClass(env, "android/util/Log");
    logClass = (*env)->NewGlobalRef(env, c);
    logI = (*env)->GetStaticMethodID(env, logClass, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    return JNI_VERSION_1_6;
}

/* com.torbenix.lr.JniProxy */
#define JP(name) JNICALL Java_com_torbenix_lr_JniProxy_##name
JNIEXPORT void JP(nativeOnResume)(JNIEnv *env, jclass c) { logName(env, "nativeOnResume"); }
JNIEXPORT void JP(nativeOnPause)(JNIEnv *env, jclass c) { logName(env, "nativeOnPause"); }
JNIEXPORT void JP(nativeOnDestroy)(JNIEnv *env, jclass c) { logName(env, "nativeOnDestroy"); }
JNIEXPORT void JP(nativeSetAssetManager)(JNIEnv *env, jclass c, jobject am) {
    Line l = start("nativeSetAssetManager"); putObject(env, &l, am); emit(env, &l);
}
JNIEXPORT void JP(nativeSetPath)(JNIEnv *env, jclass c, jstring apk, jstring extra) {
    Line l = start("nativeSetPath"); putJString(env, &l, apk); putJString(env, &l, extra); emit(env, &l);
}
JNIEXPORT void JP(nativeInit)(JNIEnv *env, jclass c) { logName(env, "nativeInit"); }
JNIEXPORT void JP(nativeResize)(JNIEnv *env, jclass c, jint w, jint h) {
    Line l = start("nativeResize"); PUT_INT(&l, w); PUT_INT(&l, h); emit(env, &l);
}
JNIEXPORT void JP(nativeRender)(JNIEnv *env, jclass c, jfloat delta) {
    Line l = start("nativeRender"); PUT_FLOAT(&l, delta); emit(env, &l);
}
JNIEXPORT jlong JP(nativeGetLuaState)(JNIEnv *env, jclass c) { logName(env, "nativeGetLuaState"); return lastState; }
JNIEXPORT void JP(nativeTouchBegin)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { logTouch(env, "nativeTouchBegin", id, x, y); }
JNIEXPORT void JP(nativeTouchMove)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys) { logTouches(env, "nativeTouchMove", ids, xs, ys); }
JNIEXPORT void JP(nativeTouchEnd)(JNIEnv *env, jclass c, jint id, jfloat x, jfloat y) { logTouch(env, "nativeTouchEnd", id, x, y); }
JNIEXPORT void JP(nativeTouchCancel)(JNIEnv *env, jclass c, jintArray ids, jfloatArray xs, jfloatArray ys) { logTouches(env, "nativeTouchCancel", ids, xs, ys); }
JNIEXPORT void JP(nativeMessage)(JNIEnv *env, jclass c, jint flag, jbyteArray data) {
    Line l = start("nativeMessage"); PUT_INT(&l, flag); putBytes(env, &l, data); emit(env, &l);
}
JNIEXPORT void JP(nativeMessageNull)(JNIEnv *env, jclass c, jint flag) { logInt(env, "nativeMessageNull", flag); }
JNIEXPORT void JP(nativeOnCallbackSuccess)(JNIEnv *env, jclass c, jint cbid, jstring s) { logIntString(env, "nativeOnCallbackSuccess", cbid, s); }
JNIEXPORT void JP(nativeOnCallbackFail)(JNIEnv *env, jclass c, jint cbid, jstring s) { logIntString(env, "nativeOnCallbackFail", cbid, s); }
JNIEXPORT void JP(nativeOnProgress)(JNIEnv *env, jclass c, jint cbid, jstring s, jfloat p) {
    Line l = start("nativeOnProgress"); PUT_INT(&l, cbid); putJString(env, &l, s); PUT_FLOAT(&l, p); emit(env, &l);
}
JNIEXPORT void JP(textFieldEnd)(JNIEnv *env, jclass c, jint idx) { logInt(env, "textFieldEnd", idx); }
JNIEXPORT void JP(textFieldBegin)(JNIEnv *env, jclass c, jint idx) { logInt(env, "textFieldBegin", idx); }
JNIEXPORT void JP(textFieldReturn)(JNIEnv *env, jclass c, jint idx) { logInt(env, "textFieldReturn", idx); }
JNIEXPORT void JP(videoReady)(JNIEnv *env, jclass c) { logName(env, "videoReady"); }
JNIEXPORT void JP(videoEnd)(JNIEnv *env, jclass c) { logName(env, "videoEnd"); }
JNIEXPORT void JP(videoError)(JNIEnv *env, jclass c) { logName(env, "videoError"); }

/* com.dranevel.Dranevel */
#define DR(name) JNICALL Java_com_dranevel_Dranevel_##name
JNIEXPORT jboolean DR(engineInit)(JNIEnv *env, jclass c, jobject am) {
    Line l = start("engineInit"); putObject(env, &l, am); emit(env, &l);
    return JNI_TRUE;
}
JNIEXPORT void DR(engineDestory)(JNIEnv *env, jclass c) { logName(env, "engineDestory"); }
JNIEXPORT void DR(enginePause)(JNIEnv *env, jclass c) { logName(env, "enginePause"); }
JNIEXPORT void DR(engineResume)(JNIEnv *env, jclass c) { logName(env, "engineResume"); }

/* com.torbenix.ejoysdk.EjoySDK */
#define EJ(name) JNICALL Java_com_torbenix_ejoysdk_EjoySDK_##name
JNIEXPORT jlong EJ(ejoySDKinit)(JNIEnv *env, jclass c, jlong state, jobject am) {
    Line l = start("ejoySDKinit"); PUT_INT(&l, state); putObject(env, &l, am); emit(env, &l);
    return state;
}
JNIEXPORT jlong EJ(luaNewState)(JNIEnv *env, jclass c) {
    lastState += 1;
    Line l = start("luaNewState"); PUT_INT(&l, lastState); emit(env, &l);
    return lastState;
}
JNIEXPORT void EJ(luaClose)(JNIEnv *env, jclass c, jlong state) {
    Line l = start("luaClose"); PUT_INT(&l, state); emit(env, &l);
}
JNIEXPORT void EJ(luaCallback)(JNIEnv *env, jclass c, jlong state, jstring type, jint cbid, jstring msg, jbyteArray chunk) {
    Line l = start("luaCallback"); PUT_INT(&l, state); putJString(env, &l, type); PUT_INT(&l, cbid);
    putJString(env, &l, msg); putBytes(env, &l, chunk); emit(env, &l);
}
JNIEXPORT jstring EJ(nativeDoString)(JNIEnv *env, jclass c, jlong state, jstring code) {
    Line l = start("nativeDoString"); PUT_INT(&l, state); putJString(env, &l, code); emit(env, &l);
    return (*env)->NewStringUTF(env, "");
}
