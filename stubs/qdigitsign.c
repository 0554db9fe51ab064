/* Stand-in for libqdigitsign, the native qdigitsign library: each JNI entry point hands its
   arguments on to stubs/LibQDigitSign.java, which does the work. Library-wide options use context 0. */
#include <jni.h>

static jlong call(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass cls = (*env)->FindClass(env, "LibQDigitSign");
    va_list args;
    va_start(args, sig);
    jlong ret = (*env)->CallStaticLongMethodV(env, cls, (*env)->GetStaticMethodID(env, cls, name, sig), args);
    va_end(args);
    return ret;
}

#define W(name) JNICALL Java_com_garneno_jqdigitsign_QDigitSignWrapper_qdigitsign_1##name
#define STRING "setString", "(JILjava/lang/String;)J"
#define INT "setInt", "(JII)J"
#define SET(name, method, type) JNIEXPORT jlong W(name)(JNIEnv *env, jclass c, jlong ctx, jint option, type value) \
    { return call(env, method, ctx, option, value); }
#define CONTEXT(name, method) JNIEXPORT jlong W(name)(JNIEnv *env, jclass c, jlong ctx) { return call(env, method, "(J)J", ctx); }

JNIEXPORT jlong W(set_1string)(JNIEnv *env, jclass c, jint option, jstring value) { return call(env, STRING, (jlong)0, option, value); }
JNIEXPORT jlong W(set_1int)(JNIEnv *env, jclass c, jint option, jint value) { return call(env, INT, (jlong)0, option, value); }
JNIEXPORT void W(cleanup)(JNIEnv *env, jclass c) { call(env, "cleanup", "(J)J", (jlong)0); }

JNIEXPORT jlong W(sign_1init)(JNIEnv *env, jclass c) { return call(env, "init", "()J"); }
SET(sign_1set_1string, STRING, jstring)
SET(sign_1set_1int, INT, jint)
CONTEXT(sign_1sign, "sign")
CONTEXT(sign_1cleanup, "cleanup")

JNIEXPORT jlong W(verify_1init)(JNIEnv *env, jclass c) { return call(env, "init", "()J"); }
SET(verify_1set_1string, STRING, jstring)
SET(verify_1set_1int, INT, jint)
CONTEXT(verify_1verify, "verify")
CONTEXT(verify_1cleanup, "cleanup")
