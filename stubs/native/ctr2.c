/*
 * Stand-in for the game's native engine (libctr2.so), which this repository does not hold.
 * Each native that the Java layer reaches writes one android.util.Log line, tag "ctr2", naming the
 * call and its arguments. nativeBackPressed answers false and getTags answers "". No game logic.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* Writes the formatted line through android.util.Log.i. */
static void log_line(JNIEnv *env, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(line, sizeof line, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "ctr2"), (*env)->NewStringUTF(env, line));
}

/* Copies String.valueOf(object) into buffer. */
static const char *text(JNIEnv *env, jobject object, char *buffer, size_t size) {
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, string, valueOf, object);
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return buffer;
}

#define TEXT(object, buffer) text(env, object, buffer, sizeof buffer)

/* com.zf.ZRenderer */

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeOnPause(JNIEnv *env, jobject self) {
    log_line(env, "nativeOnPause()");
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeOnResume(JNIEnv *env, jobject self) {
    log_line(env, "nativeOnResume()");
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeOnDestroy(JNIEnv *env, jobject self) {
    log_line(env, "nativeOnDestroy()");
}

JNIEXPORT jboolean JNICALL Java_com_zf_ZRenderer_nativeBackPressed(JNIEnv *env, jobject self) {
    log_line(env, "nativeBackPressed() -> false");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeMenuPressed(JNIEnv *env, jobject self) {
    log_line(env, "nativeMenuPressed()");
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeSaveState(JNIEnv *env, jobject self, jobject state) {
    char a[512];
    log_line(env, "nativeSaveState(%s)", TEXT(state, a));
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeRestoreState(JNIEnv *env, jobject self, jobject state) {
    char a[512];
    log_line(env, "nativeRestoreState(%s)", TEXT(state, a));
}

JNIEXPORT void JNICALL Java_com_zf_ZRenderer_nativeSurfaceViewDisplayCutoutApplied(JNIEnv *env, jobject self,
        jint top, jint bottom, jint left, jint right) {
    log_line(env, "nativeSurfaceViewDisplayCutoutApplied(%d, %d, %d, %d)", top, bottom, left, right);
}

/* com.zf.pushes.ZPushesManagerOL */

JNIEXPORT jstring JNICALL Java_com_zf_pushes_ZPushesManagerOL_getTags(JNIEnv *env, jobject self) {
    log_line(env, "getTags() -> \"\"");
    return (*env)->NewStringUTF(env, "");
}

/* bridge.billing.BillingCallbacks */

JNIEXPORT void JNICALL Java_bridge_billing_BillingCallbacks_reportPurchaseDetailed(JNIEnv *env, jclass type,
        jstring currency, jstring name, jint quantity, jstring description, jstring itemId, jstring category,
        jstring receipt, jdouble price) {
    char a[128], b[128], c[256], d[128], e[128], f[256];
    log_line(env, "reportPurchaseDetailed(%s, %s, %d, %s, %s, %s, %s, %f)", TEXT(currency, a), TEXT(name, b),
             quantity, TEXT(description, c), TEXT(itemId, d), TEXT(category, e), TEXT(receipt, f), price);
}

JNIEXPORT void JNICALL Java_bridge_billing_BillingCallbacks_reportPurchase(JNIEnv *env, jclass type,
        jstring currency, jstring name, jstring price) {
    char a[128], b[128], c[128];
    log_line(env, "reportPurchase(%s, %s, %s)", TEXT(currency, a), TEXT(name, b), TEXT(price, c));
}

JNIEXPORT void JNICALL Java_bridge_billing_BillingCallbacks_reportEvent(JNIEnv *env, jclass type,
        jstring eventId, jstring eventValue) {
    char a[256], b[256];
    log_line(env, "reportEvent(%s, %s)", TEXT(eventId, a), TEXT(eventValue, b));
}

JNIEXPORT void JNICALL Java_bridge_billing_BillingCallbacks_reportMessage(JNIEnv *env, jclass type, jstring message) {
    char a[512];
    log_line(env, "reportMessage(%s)", TEXT(message, a));
}

JNIEXPORT void JNICALL Java_bridge_billing_BillingCallbacks_reportFlush(JNIEnv *env, jclass type) {
    log_line(env, "reportFlush()");
}

JNIEXPORT void JNICALL Java_bridge_billing_BillingCallbacks_reportScreen(JNIEnv *env, jclass type, jstring itemId) {
    char a[256];
    log_line(env, "reportScreen(%s)", TEXT(itemId, a));
}

JNIEXPORT void JNICALL Java_bridge_billing_BillingCallbacks_reportClear(JNIEnv *env, jclass type) {
    log_line(env, "reportClear()");
}

JNIEXPORT void JNICALL Java_bridge_billing_BillingCallbacks_reportTrackEvent(JNIEnv *env, jclass type, jstring itemId) {
    char a[256];
    log_line(env, "reportTrackEvent(%s)", TEXT(itemId, a));
}

JNIEXPORT void JNICALL Java_bridge_billing_BillingCallbacks_reportSendEvent(JNIEnv *env, jclass type, jstring itemId) {
    char a[256];
    log_line(env, "reportSendEvent(%s)", TEXT(itemId, a));
}
