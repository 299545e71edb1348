package wyd.android.utils;

/**
 * JNI bindings to the native LAME MP3 encoder; init must come before encode and flush, and close
 * releases it.
 */
public class LameUtil {
    /**
     * 初始化LAME
     * @param inSampleRate 采样率
     * @param outChannel 声道数
     * @param outSampleRate MP3 采样率
     * @param outBitrate MP3 比特率
     * @param quality 音频质量
     */
    public static native void init(int inSampleRate, int outChannel, int outSampleRate, int outBitrate, int quality);
    /**
     * 编码PCM
     * @param leftBuf 左声道
     * @param rightBuf 右声道
     * @param samples 每个声道的采样数
     * @param mp3Buf 编码后的buffer
     * @return 从输出流输出到缓冲区字节数
     */
    public static native int encode(short[] leftBuf, short[] rightBuf, int samples, byte[] mp3Buf);
    /**
     * 结束编码
     */
    public static native int flush(byte[] mp3buf);
    /**
     * 关闭编码器
     */
    public static native void close();
}
