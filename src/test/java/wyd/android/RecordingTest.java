/*
 * Tests DeviceHelper's voice recording against ShadowAudioRecord, whose source is replaced with a
 * generated tone. It covers a start that fails, a second start or stop while one recording is
 * active or already finished, and that stop returns the path of a file that begins like an MP3.
 */
package wyd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import wyd.android.utils.DeviceHelper;

public class RecordingTest extends GameHarness {
    @After
    public void silenceTheMicrophone() {
        // The source is static shadow state, so it is cleared after each test.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordingMakesAnMp3FileAndRefusesASecondStartOrStop() throws Exception {
        // Fills each read with a 440 Hz sine of amplitude 8000 at 16000 samples per second. The
        // sample counter carries on across reads, so the wave stays continuous.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long sample = 0;

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                for (int i = 0; i < sizeInShorts; i++, sample++) {
                    audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 16000.0));
                }
                return sizeInShorts;
            }
        });

        // A start that fails leaves nothing recording: nothing to stop, and the next start works.
        File[] inTheWay = new File[1000];
        for (int i = 0; i < inTheWay.length; i++) {
            inTheWay[i] = new File(activity.getExternalCacheDir(), "RecordedFileMP3" + (1000 + i) + ".mp3");
            inTheWay[i].mkdirs();
        }
        assertFalse(DeviceHelper.recordStart(5, ""));
        assertEquals("", DeviceHelper.stopRecord());
        for (File directory : inTheWay) {
            directory.delete();
        }

        assertTrue(DeviceHelper.recordStart(5, ""));
        assertFalse(DeviceHelper.recordStart(5, ""));
        // Lets the recorder capture some audio before stopping.
        Thread.sleep(300);
        String path = DeviceHelper.stopRecord();
        assertTrue(path, path.matches(".*/RecordedFileMP3\\d{4}\\.mp3"));

        byte[] mp3 = Files.readAllBytes(new File(path).toPath());
        assertTrue(mp3.length > 0);
        // An MPEG frame starts with eleven set sync bits (0xFF, then the top three bits of the
        // next byte), and an ID3 tag starts with "ID3".
        boolean frameHeader = (mp3[0] & 0xFF) == 0xFF && (mp3[1] & 0xE0) == 0xE0;
        boolean id3 = mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3';
        assertTrue(frameHeader || id3);

        assertEquals("", DeviceHelper.stopRecord());
    }
}
