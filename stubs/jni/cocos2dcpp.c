/* Stand-in for the cocos2d-x engine's native library cocos2dcpp: the engine is not rebuilt here.
   Each native does nothing, except LoadGalleryImage, which tells HelloCpp that the picture was taken,
   as the engine does once it has loaded it. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_fenmeren_greenscreenlite_HelloCpp_SetExternalStorage(JNIEnv *env, jobject obj, jstring path) {}

JNIEXPORT void JNICALL Java_com_fenmeren_greenscreenlite_HelloCpp_SetProVersion(JNIEnv *env, jobject obj, jboolean isPro, jboolean purchased) {}

JNIEXPORT void JNICALL Java_com_fenmeren_greenscreenlite_HelloCpp_ReloadTextures(JNIEnv *env, jobject obj) {}

JNIEXPORT void JNICALL Java_com_fenmeren_greenscreenlite_HelloCpp_SetProSplash(JNIEnv *env, jobject obj, jboolean prosplash) {}

JNIEXPORT void JNICALL Java_com_fenmeren_greenscreenlite_HelloCpp_LoadGalleryImage(JNIEnv *env, jobject obj, jstring path, jfloat rot)
{
    /* HelloCpp lives in Robolectric's class loader, where FindClass may not look */
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID completed = (*env)->GetStaticMethodID(env, cls, "CompletedLoadingImage", "()V");
    (*env)->CallStaticVoidMethod(env, cls, completed);
}

JNIEXPORT void JNICALL Java_com_fenmeren_greenscreenlite_RingerModeReceiver_EnableSound(JNIEnv *env, jobject obj, jboolean soundEnabled) {}
