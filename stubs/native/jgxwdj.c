/*
 * Stand-in for the game's native side, libjgxwdj, which WDJPlatform loads over JNI. It keeps the
 * WDJPlatform that setJavaObject hands it, logs each callback under tag jgxwdj through
 * android.util.Log, and finishes a paid order (finishPurchase) as the game does once the item is
 * delivered.
 */
#include <jni.h>
#include <stdio.h>

static jobject platform = NULL;

static void logInfo(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "jgxwdj"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_zennobex_android_wdj_WDJPlatform_setJavaObject(JNIEnv *env, jobject thiz)
{
    if (platform != NULL)
    {
        (*env)->DeleteGlobalRef(env, platform);
    }
    platform = (*env)->NewGlobalRef(env, thiz);
    logInfo(env, "setJavaObject");
}

JNIEXPORT void JNICALL Java_com_zennobex_android_wdj_WDJPlatform_nativeOnLoginDone(JNIEnv *env, jobject thiz, jint status)
{
    char text[64];
    snprintf(text, sizeof text, "nativeOnLoginDone %d", (int) status);
    logInfo(env, text);
}

JNIEXPORT void JNICALL Java_com_zennobex_android_wdj_WDJPlatform_nativeOnPayDone(JNIEnv *env, jobject thiz, jint status, jstring productId, jstring orderId, jstring userData)
{
    const char *product = (*env)->GetStringUTFChars(env, productId, NULL);
    const char *order = (*env)->GetStringUTFChars(env, orderId, NULL);
    const char *user = (*env)->GetStringUTFChars(env, userData, NULL);
    char text[1024];
    snprintf(text, sizeof text, "nativeOnPayDone %d %s %s %s", (int) status, product, order, user);
    (*env)->ReleaseStringUTFChars(env, productId, product);
    (*env)->ReleaseStringUTFChars(env, orderId, order);
    (*env)->ReleaseStringUTFChars(env, userData, user);
    logInfo(env, text);

    if (status == 1)
    {
        jclass cls = (*env)->GetObjectClass(env, platform);
        jmethodID finish = (*env)->GetMethodID(env, cls, "finishPurchase", "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, platform, finish, orderId);
    }
}
