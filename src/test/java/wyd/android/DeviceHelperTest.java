/*
 * Drives DeviceHelper through the game activity and checks what it hands to the platform shadows
 * and what the native side records: sensor readings until updates stop, vibration and clipboard,
 * and the camera and album flows that end in a crop. Each native call is read back as text through
 * NativeCalls.take, which empties the record, so a test sees only calls made since its last take.
 */
package wyd.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import game.NativeCalls;
import wyd.android.utils.DeviceHelper;

public class DeviceHelperTest extends GameHarness {
    /**
     * Every finished crop is expected to reach the game as this prefix, the absolute path, a
     * closing bracket and a newline.
     */
    private static final String CROPPED_CALL = "ImageCropper.didFinishCropImage(";
    private static final Uri SCANNED = Uri.parse("content://media/external/images/media/1");

    /** Android's media provider, which scans the camera's output file for an app of an old target. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Answers every call alike, whatever the method, with SCANNED as the stream extra; that is
         * the URI the capture intent is expected to carry.
         */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, SCANNED);
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUpMediaProviderAndSensors() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        // Without these, getDefaultSensor in the tests has no sensor to return.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
    }

    /**
     * Sends one reading of 0.1, 9.8, 0.2 to whatever listeners are registered, then returns and
     * clears what the native side recorded; an empty string means nothing reached the game.
     */
    private String sendReading(ShadowSensorManager sensors, Sensor sensor) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {0.1f, 9.8f, 0.2f}).build());
        return NativeCalls.take();
    }

    @Test
    public void sensorReadingsReachTheGameUntilStopped() throws Exception {
        SensorManager sensorManager = activity.getSystemService(SensorManager.class);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        DeviceHelper.startAccelerometerUpdate();
        String call = sendReading(sensors, accelerometer);
        String prefix = "DeviceHelperNative.onUpdateAccelerometerUpdate(";
        assertTrue(call, call.startsWith(prefix));
        // Cuts the prefix and the last two characters, the closing bracket and newline, leaving
        // the JSON argument.
        JSONObject json = new JSONObject(call.substring(prefix.length(), call.length() - 2));
        assertEquals(0.1, json.getDouble("x"), 1e-6);
        assertEquals(9.8, json.getDouble("y"), 1e-6);
        assertEquals(0.2, json.getDouble("z"), 1e-6);
        // The orientation field is expected to match the display's current rotation.
        assertEquals(activity.getWindowManager().getDefaultDisplay().getRotation(), json.getInt("orientation"));
        DeviceHelper.stopAccelerometerUpdate();
        assertEquals("", sendReading(sensors, accelerometer));

        Sensor gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        DeviceHelper.startDeviceMotionUpdate();
        // A gravity reading is expected to come back through the same accelerometer callback.
        assertTrue(sendReading(sensors, gravity).startsWith(prefix));
        DeviceHelper.stopDeviceMotionUpdate();
        assertEquals("", sendReading(sensors, gravity));
    }

    @Test
    public void vibrationAndClipboard() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        DeviceHelper.vibrate(200);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        long[] pattern = {0, 100, 50, 100};
        // true is expected to give repeat index 1, so after one pass the pattern loops from its
        // second entry.
        DeviceHelper.vibrate(pattern, true);
        assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
        assertEquals(1, shadowOf(vibrator).getRepeat());

        DeviceHelper.copy2Clipboard("abc");
        assertEquals("abc", activity.getSystemService(ClipboardManager.class).getText().toString());
    }

    @Test
    public void cameraPictureIsCroppedAndItsPathReachesTheGame() {
        DeviceHelper.takePictureByCamera();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The output is the URI from the fake provider, not a file URI.
        assertEquals(SCANNED, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // Null data still leads to a crop: the taken picture is found by its file, as the crop's
        // data path below shows.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(new File(activity.getExternalCacheDir(), "ImageCropperPicture.jpg").getPath(),
                crop.getData().getPath());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertEquals(CROPPED_CALL + new File(cropped.getPath()).getAbsolutePath() + ")\n", NativeCalls.take());
    }

    @Test
    public void albumPictureIsCroppedAndCancelledResultsBringNothing() {
        DeviceHelper.choosePictureFromPhotoAlbum();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A cancelled pick must start no crop.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        DeviceHelper.choosePictureFromPhotoAlbum();
        pick = shadowOf(activity).getNextStartedActivity();
        Uri chosen = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        // The picked URI is cropped as it came back.
        assertEquals(chosen, crop.getData());

        // A cancelled crop sends nothing to the game.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertEquals("", NativeCalls.take());
    }
}
