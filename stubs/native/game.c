/*
 * Stand-in for the game's C++ side, which is not to be had: it implements every native callback
 * that the bridges declare and records each call with its arguments, in order, so that Java can
 * read them back through game.NativeCalls.take().
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *calls = NULL;
static size_t length = 0;

static void record(JNIEnv *env, const char *name, const char *number, jstring text)
{
    const char *chars = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    size_t size = strlen(name) + (number ? strlen(number) : 0) + (chars ? strlen(chars) : 0) + 8;
    pthread_mutex_lock(&lock);
    calls = realloc(calls, length + size);
    length += snprintf(calls + length, size, "%s(%s%s%s)\n", name, number ? number : "",
                       number && chars ? ", " : "", chars ? chars : "");
    pthread_mutex_unlock(&lock);
    if (chars)
        (*env)->ReleaseStringUTFChars(env, text, chars);
}

static void record_int(JNIEnv *env, const char *name, jint value, jstring text)
{
    char number[16];
    snprintf(number, sizeof number, "%d", (int)value);
    record(env, name, number, text);
}

JNIEXPORT jstring JNICALL Java_game_NativeCalls_take(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, calls ? calls : "");
    free(calls);
    calls = NULL;
    length = 0;
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL Java_wyd_android_ui_WZLocation_onDidFinish(JNIEnv *env, jclass cls, jint result)
{
    record_int(env, "WZLocation.onDidFinish", result, NULL);
}

JNIEXPORT void JNICALL Java_wyd_android_ui_WZLocation_onDidFinishWithMessage(JNIEnv *env, jclass cls,
                                                                             jint result, jstring message)
{
    record_int(env, "WZLocation.onDidFinishWithMessage", result, message);
}

#define WEB_VIEW_CALLBACKS(CLASS)                                                                  \
    JNIEXPORT void JNICALL Java_wyd_android_ui_##CLASS##_didFinishLoadWeb(JNIEnv *env, jclass cls) \
    {                                                                                              \
        record(env, #CLASS ".didFinishLoadWeb", NULL, NULL);                                       \
    }                                                                                              \
    JNIEXPORT void JNICALL Java_wyd_android_ui_##CLASS##_didFailLoadWebWithErrorMessage(          \
        JNIEnv *env, jclass cls, jstring message)                                                  \
    {                                                                                              \
        record(env, #CLASS ".didFailLoadWebWithErrorMessage", NULL, message);                      \
    }                                                                                              \
    JNIEXPORT void JNICALL Java_wyd_android_ui_##CLASS##_didCloseWebView(JNIEnv *env, jclass cls)  \
    {                                                                                              \
        record(env, #CLASS ".didCloseWebView", NULL, NULL);                                        \
    }

WEB_VIEW_CALLBACKS(WZWebView)
WEB_VIEW_CALLBACKS(WYDWebView)

JNIEXPORT void JNICALL Java_wyd_android_utils_DeviceHelperNative_onUpdateAccelerometerUpdate(JNIEnv *env, jclass cls,
                                                                                             jstring json)
{
    record(env, "DeviceHelperNative.onUpdateAccelerometerUpdate", NULL, json);
}

JNIEXPORT void JNICALL Java_wyd_android_ui_ImageCropper_didFinishCropImage(JNIEnv *env, jclass cls, jstring path)
{
    record(env, "ImageCropper.didFinishCropImage", NULL, path);
}
