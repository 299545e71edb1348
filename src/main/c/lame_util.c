/*
 * JNI side of wyd.android.utils.LameUtil over the LAME MP3 encoder.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

JNIEXPORT void JNICALL Java_wyd_android_utils_LameUtil_init(JNIEnv *env, jclass cls, jint inSampleRate,
                                                           jint outChannel, jint outSampleRate,
                                                           jint outBitrate, jint quality)
{
    if (lame != NULL)
        lame_close(lame);
    lame = lame_init();
    lame_set_in_samplerate(lame, inSampleRate);
    lame_set_num_channels(lame, outChannel);
    lame_set_out_samplerate(lame, outSampleRate);
    lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_wyd_android_utils_LameUtil_encode(JNIEnv *env, jclass cls, jshortArray leftBuf,
                                                             jshortArray rightBuf, jint samples, jbyteArray mp3Buf)
{
    jshort *left = (*env)->GetShortArrayElements(env, leftBuf, NULL);
    jshort *right = (*env)->GetShortArrayElements(env, rightBuf, NULL);
    jbyte *mp3 = (*env)->GetByteArrayElements(env, mp3Buf, NULL);
    int written = lame_encode_buffer(lame, left, right, samples, (unsigned char *)mp3,
                                     (*env)->GetArrayLength(env, mp3Buf));
    (*env)->ReleaseShortArrayElements(env, leftBuf, left, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, rightBuf, right, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, mp3Buf, mp3, 0);
    return written;
}

JNIEXPORT jint JNICALL Java_wyd_android_utils_LameUtil_flush(JNIEnv *env, jclass cls, jbyteArray mp3Buf)
{
    jbyte *mp3 = (*env)->GetByteArrayElements(env, mp3Buf, NULL);
    int written = lame_encode_flush(lame, (unsigned char *)mp3, (*env)->GetArrayLength(env, mp3Buf));
    (*env)->ReleaseByteArrayElements(env, mp3Buf, mp3, 0);
    return written;
}

JNIEXPORT void JNICALL Java_wyd_android_utils_LameUtil_close(JNIEnv *env, jclass cls)
{
    lame_close(lame);
    lame = NULL;
}
