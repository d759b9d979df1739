/*
 * Stand-in for the KidsAtoZ game's native code (libgame and libnative, which are not in
 * this repository). Built into both libraries: with -DGAME the game's natives, without it
 * APIDelegateNDK's dispatcher. It does what the game does at start (nativeInit: register
 * the NDK delegate and log in) and logs through android.util.Log what the game receives.
 */
#include <jni.h>

#define TAG "KidsAtoZGame"

static void logInfo(JNIEnv *env, const char *msg, jstring extra)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring text = (*env)->NewStringUTF(env, msg);
    if (extra != NULL) {
        jclass string = (*env)->FindClass(env, "java/lang/String");
        jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
        text = (jstring) (*env)->CallObjectMethod(env, text, concat, extra);
    }
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, TAG), text);
}

#ifdef GAME

JNIEXPORT void JNICALL Java_com_melrania_KidsAtoZ_KidsAtoZ_nativeInit(JNIEnv *env, jobject self)
{
    jclass ndk = (*env)->FindClass(env, "com/melrania/FingerprintNDK");
    jmethodID getAPI = (*env)->GetStaticMethodID(env, ndk, "GetAPI", "()Lcom/melrania/FingerprintNDK;");
    jobject api = (*env)->CallStaticObjectMethod(env, ndk, getAPI);
    (*env)->CallVoidMethod(env, api, (*env)->GetMethodID(env, ndk, "setDelegate", "()V"));
    (*env)->CallVoidMethod(env, api, (*env)->GetMethodID(env, ndk, "login", "()V"));
    logInfo(env, "nativeInit: delegate set, login requested", NULL);
}

JNIEXPORT void JNICALL Java_com_melrania_KidsAtoZ_KidsAtoZ_cominit(JNIEnv *env, jobject self)
{
    logInfo(env, "cominit", NULL);
}

JNIEXPORT void JNICALL Java_com_melrania_KidsAtoZ_KidsAtoZ_setSubTrue(JNIEnv *env, jobject self)
{
    logInfo(env, "setSubTrue: subscription locked", NULL);
}

JNIEXPORT void JNICALL Java_com_melrania_KidsAtoZ_KidsAtoZ_setSubFalse(JNIEnv *env, jobject self)
{
    logInfo(env, "setSubFalse: subscription unlocked", NULL);
}

JNIEXPORT void JNICALL Java_com_melrania_KidsAtoZ_KidsAtoZ_setPurchase(JNIEnv *env, jobject self)
{
    logInfo(env, "setPurchase: purchase requested", NULL);
}

JNIEXPORT void JNICALL Java_com_melrania_KidsAtoZ_KidsAtoZ_nativeParentalGate(JNIEnv *env, jobject self)
{
    logInfo(env, "nativeParentalGate: gate requested", NULL);
}

#else

JNIEXPORT void JNICALL Java_com_melrania_APIDelegateNDK_nativeDispatchDirect(JNIEnv *env, jclass cls, jstring message)
{
    logInfo(env, "nativeDispatchDirect: ", message);
}

#endif
