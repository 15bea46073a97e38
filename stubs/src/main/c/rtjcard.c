/*
 * Stand-in for the native library rtjcard: each Java_nornedor_nativeAPI_* function passes its
 * arguments to the static Java method of the same name in pcsc.PCSC, the PC/SC stand-in, and
 * returns its answer. A Java exception there is left pending, so the caller gets it.
 */
#include <jni.h>
#include <stdarg.h>

static jint pass(JNIEnv *env, const char *name, const char *signature, ...)
{
    jclass pcsc = (*env)->FindClass(env, "pcsc/PCSC");
    jmethodID method;
    va_list args;
    jint result;
    if (pcsc == NULL)
        return 0;
    method = (*env)->GetStaticMethodID(env, pcsc, name, signature);
    if (method == NULL)
        return 0;
    va_start(args, signature);
    result = (*env)->CallStaticIntMethodV(env, pcsc, method, args);
    va_end(args);
    return result;
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardEstablishContext(JNIEnv *env, jclass c,
    jint scope, jlong reserved1, jlong reserved2, jlongArray context)
{
    return pass(env, "SCardEstablishContext", "(IJJ[J)I", scope, reserved1, reserved2, context);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardReleaseContext(JNIEnv *env, jclass c, jlong context)
{
    return pass(env, "SCardReleaseContext", "(J)I", context);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardListReaders(JNIEnv *env, jclass c,
    jlong context, jcharArray groups, jcharArray readers, jintArray length)
{
    return pass(env, "SCardListReaders", "(J[C[C[I)I", context, groups, readers, length);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardConnect(JNIEnv *env, jclass c,
    jlong context, jcharArray reader, jint share, jint protocols, jlongArray card, jintArray active)
{
    return pass(env, "SCardConnect", "(J[CII[J[I)I", context, reader, share, protocols, card, active);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardDisconnect(JNIEnv *env, jclass c, jlong card, jint disposition)
{
    return pass(env, "SCardDisconnect", "(JI)I", card, disposition);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardBeginTransaction(JNIEnv *env, jclass c, jlong card)
{
    return pass(env, "SCardBeginTransaction", "(J)I", card);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardEndTransaction(JNIEnv *env, jclass c, jlong card, jint disposition)
{
    return pass(env, "SCardEndTransaction", "(JI)I", card, disposition);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_getSCARDIOREQUEST(JNIEnv *env, jclass c, jint type, jlongArray request)
{
    return pass(env, "getSCARDIOREQUEST", "(I[J)I", type, request);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardTransmit(JNIEnv *env, jclass c,
    jlong card, jlong sendRequest, jbyteArray send, jint sendLength,
    jlongArray receiveRequest, jbyteArray receive, jintArray receiveLength)
{
    return pass(env, "SCardTransmit", "(JJ[BI[J[B[I)I",
                card, sendRequest, send, sendLength, receiveRequest, receive, receiveLength);
}
