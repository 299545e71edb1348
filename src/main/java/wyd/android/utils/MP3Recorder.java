/*
 * start opens the microphone and the output file, sets up the encoder and launches a worker thread
 * that reads PCM, writes each encoded chunk, then flushes and closes. stop clears a volatile flag
 * and joins that thread, so it must come after start. The flag and the deadline are the only state
 * the two threads share.
 */
package wyd.android.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records the microphone as mono 16-bit PCM on a thread of its own and encodes every buffer into
 * the file as MP3 through LameUtil, for at most time seconds.
 */
public class MP3Recorder {
    static {
        System.loadLibrary("wydlame");
    }

    private static final int OUT_BITRATE = 32;
    private static final int QUALITY = 7;

    private final File m_file;
    private final int m_time;
    private volatile boolean m_recording = false;
    private Thread m_thread = null;

    public MP3Recorder(File file, int time) {
        m_file = file;
        m_time = time;
    }

    public void start() throws IOException {
        int bufferSize = AudioRecord.getMinBufferSize(DeviceHelper.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                DeviceHelper.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // getMinBufferSize counts bytes and each 16-bit sample takes two, so a 3584-byte buffer
        // holds 1792 samples and the MP3 buffer below gets 7200 + 2240 = 9440 bytes.
        final short[] pcm = new short[bufferSize / 2];
        // LAME's worst case for a buffer: 1.25 bytes a sample plus 7200.
        final byte[] mp3 = new byte[(int) (7200 + pcm.length * 1.25)];
        final FileOutputStream output = new FileOutputStream(m_file);

        LameUtil.init(DeviceHelper.SAMPLE_RATE, 1, DeviceHelper.SAMPLE_RATE, OUT_BITRATE, QUALITY);
        audioRecord.startRecording();
        m_recording = true;
        // Seconds become milliseconds in long arithmetic; a time of 60 ends 60000 ms after this
        // line.
        final long endTime = System.currentTimeMillis() + m_time * 1000L;
        m_thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Both conditions are checked only between reads, so a stop or the deadline
                    // takes effect after the current buffer is read.
                    while (m_recording && System.currentTimeMillis() < endTime) {
                        int read = audioRecord.read(pcm, 0, pcm.length);
                        if (read > 0) {
                            // The same samples go in as both channels' input; only positive reads
                            // are encoded, so a zero or error code writes nothing.
                            output.write(mp3, 0, LameUtil.encode(pcm, pcm, read, mp3));
                        }
                    }
                    output.write(mp3, 0, LameUtil.flush(mp3));
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after an IOException too, so the microphone and the encoder are
                    // released on the error path as well.
                    audioRecord.stop();
                    audioRecord.release();
                    LameUtil.close();
                }
            }
        };
        m_thread.start();
    }

    /**
     * Returns once the encoder is flushed and closed and the file is complete.
     */
    public void stop() {
        m_recording = false;
        try {
            m_thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public String getRecordFile() {
        return m_file.getAbsolutePath();
    }
}
