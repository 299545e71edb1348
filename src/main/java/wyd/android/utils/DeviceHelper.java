/*
 * Static bridge from native code to Android device services, all tied to one activity stored by
 * setActivity. setActivity must run before any method that looks up a system service, or that
 * method throws NullPointerException. Picture capture and album picking go to a shared image
 * cropper on the main thread, and activity results are passed back to it. Recording uses a single
 * MP3 recorder slot: recordStart fills it, and stopRecord empties it and returns the file path.
 * Accelerometer and gravity updates share one listener slot, so starting one replaces the other,
 * and each reading reaches native code as JSON on the GL thread.
 */
package wyd.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.os.Vibrator;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import wyd.android.ui.ImageCropper;

/** @ingroup Utilities @defgroup DeviceHelper@{*/

public class DeviceHelper {

    /**
     * Only setActivity assigns this; every vibrate, clipboard, recording and sensor call
     * dereferences it.
     */
    private static Activity m_activity = null;

    // image cropper
    private static ImageCropper m_sharedImageCropper = new ImageCropper();

    // recorder - record controller var.
    public static boolean m_isRecording = false;
    public static Thread m_recordThread = null;
    public static boolean m_exitRecordingThread = true;

    public static AudioRecord m_audioRecord = null;

    public static String m_recordFilePath = null;

    // mp3 recorder
    public static final int SAMPLE_RATE = 16000; // 44100Hz is currently the only rate that is guaranteed to work on all devices, but other rates such as 22050, 16000, and 11025 may work on some devices
    /**
     * Non-null exactly while a recording is in progress; recordStart refuses to start while it is
     * set, and stopRecord clears it.
     */
    public static MP3Recorder m_mp3Recorder = null;

    /**
     * The same activity is also handed to ImageCropper so the cropper can launch and receive its
     * own intents.
     */
    public static void setActivity(final Activity activity) {
        m_activity = activity;
        ImageCropper.setActivity(activity);
    }
    
    public static void vibrate(long milliSeconds) {
        Vibrator vibrator = (Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliSeconds);
    }
    
    /**
     * A repeat index of 1 loops the pattern from its second element until cancelled, and -1 plays
     * it once; for {0, 200, 100} the loop is 200 ms on, 100 ms off.
     */
    public static void vibrate(long[] pattern, boolean isRepeat) {
        Vibrator vibrator = (Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(pattern, isRepeat ? 1 : -1);
    }

    // call ImageCropper take big picture
    public static void takePictureByCamera() {
        if (m_sharedImageCropper != null) {
            WZRunnableUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    m_sharedImageCropper.takeBigPicture();
                }
            });
        }
    }

    public static void choosePictureFromPhotoAlbum() {
        if (m_sharedImageCropper != null) {
            WZRunnableUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    m_sharedImageCropper.chooseBigPicture();
                }
            });
        }
    }

    /**
     * Unlike the two picture methods, this runs on the caller's thread without posting, so the
     * result reaches the cropper in the same call.
     */
    public static void callImageCropperOnResult(int requestCode, int resultCode, Intent data) {
        if (m_sharedImageCropper != null) {
            m_sharedImageCropper.onResult(requestCode, resultCode, data);
        }
    }

    @SuppressLint("NewApi")
    public static void copy2Clipboard(final String data) {
        // The clipboard is written from the main thread; the final data string is captured by the
        // runnable.
        WZRunnableUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager myClipboard = (ClipboardManager)m_activity.getSystemService(Context.CLIPBOARD_SERVICE);
                myClipboard.setText(data);
            }
        });
    }

    /**
     * The filePath argument is ignored; the file goes in the external cache dir as
     * RecordedFileMP3NNNN.mp3 with NNNN in 1000..1999, so two recordings can collide. Returns
     * false if one is already running or start throws; a failed start leaves none running.
     */
    public static boolean recordStart(int time, String filePath) {

        // The name is drawn before the busy check, so a refused call still consumes a random
        // number; nextInt returning 437 gives RecordedFileMP31437.mp3.
        String path = new File(m_activity.getExternalCacheDir(), "RecordedFileMP3" + (new Random().nextInt(1000) + 1000) + ".mp3").getAbsolutePath();

        if (m_mp3Recorder != null) {
            return false;
        }
        m_mp3Recorder = new MP3Recorder(new File(path), time);

        try {
            m_mp3Recorder.start();
        } catch (Exception e) {
            // Clearing the slot keeps a failed start from blocking every later recordStart.
            m_mp3Recorder = null;
            return false;
        }

        return true;
    }


    /**
     * Returns "" when nothing is recording; otherwise the path is read from the recorder before
     * the slot is cleared, so the next recordStart can run.
     */
    public static String stopRecord() {
        if (m_mp3Recorder == null) {
            return "";
        }

        m_mp3Recorder.stop();

        String path = m_mp3Recorder.getRecordFile();
        m_mp3Recorder = null;

        return path;
    }

    /**
     * Shared by the accelerometer and gravity methods; holding one listener lets either stop
     * method unregister whichever start was used last.
     */
    public static SensorListener m_sensorListener = null;

    public static class SensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            // Do something here if sensor accuracy changes.
        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            final float x = event.values[0]; // 重力值在X轴上的分量(左负右正)
            final float y = event.values[1]; // 重力值在Y轴上的分量(下负上正)
            final float z = event.values[2]; // 重力值在Z轴上的分量(里负外正)
            final JSONObject obj = new JSONObject();
            
            try {
                obj.put("x", x);
                obj.put("y", y);
                obj.put("z", z);
                
                WindowManager mWindowManager = (WindowManager)m_activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = mWindowManager.getDefaultDisplay();
                int rotation = display.getRotation();
                obj.put("orientation", rotation);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            // Only the native callback is posted to the GL thread; the JSON text is built here
            // first.
            WZRunnableUtils.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    DeviceHelperNative.onUpdateAccelerometerUpdate(obj.toString());
                }
            });

        }
    }
    
    public static void startAccelerometerUpdate() {
        SensorManager sensorManager = (SensorManager)m_activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        
        // The old listener is unregistered before replacement so only one listener keeps receiving
        // events at SENSOR_DELAY_GAME rate.
        if (m_sensorListener != null) {
            sensorManager.unregisterListener(m_sensorListener);
        }
        m_sensorListener = new SensorListener();
        sensorManager.registerListener(m_sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
    
    /**
     * Safe to call when nothing is registered, because the slot is checked first; it also stops
     * gravity updates.
     */
    public static void stopAccelerometerUpdate() {
        SensorManager sensorManager = (SensorManager)m_activity.getSystemService(Context.SENSOR_SERVICE);
        if (m_sensorListener != null) {
            sensorManager.unregisterListener(m_sensorListener);
            m_sensorListener = null;
        }
    }
    
    @SuppressLint("InlinedApi")
    public static void startDeviceMotionUpdate() {
        SensorManager sensorManager = (SensorManager)m_activity.getSystemService(Context.SENSOR_SERVICE);
        // Gravity events carry the same three axis values, so the same SensorListener layout
        // applies.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        
        if (m_sensorListener != null) {
            sensorManager.unregisterListener(m_sensorListener);
        }
        m_sensorListener = new SensorListener();
        sensorManager.registerListener(m_sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
    
    public static void stopDeviceMotionUpdate() {
        SensorManager sensorManager = (SensorManager)m_activity.getSystemService(Context.SENSOR_SERVICE);
        if (m_sensorListener != null) {
            sensorManager.unregisterListener(m_sensorListener);
            m_sensorListener = null;
        }
    }
    /** @}*/
}
