package wyd.android.utils;

/** @ingroup Framework-Android
 *  @addtogroup DeviceHelper
 *  @{
 */
public class DeviceHelperNative {
  /**
   * Receives the JSON built in SensorListener.onSensorChanged, on the GL thread.
   */
  public static native void onUpdateAccelerometerUpdate(String jsonString);
  /** @}*/
}
