/*
 * Builds and caches device identifiers, app metadata and storage paths, and offers helpers for
 * opening URLs, describing the device and exiting. init must run first, on a thread with a Looper.
 * It stores the context and activity that most other methods use, fills the package and app-info
 * fields and creates mainHandler. It then derives two IDs of at most 40 characters, either from
 * the telephony device ID combined with the software version and a Wi-Fi MAC address, or from
 * UUIDS. The MAC value is kept in a file under the internal writable path, so later runs reuse the
 * first stored value.
 */
package wyd.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.http.util.EncodingUtils;

public class WydCommonUtil {
    /**
     * Both ID fields start as empty strings and are reassigned by init, so getUUID and GetOldUDID
     * return "" before init instead of falling back to UUIDS.
     */
    static String m_strDeviceIDOld = new String();
    static String m_strDeviceID = new String();
    static String m_strMacAddr = new String();
    static String m_strWriteablePath = new String();

    public static Context ctx;
    public static Activity ac;
    public static Handler mainHandler;

    static String m_strAppLabel = new String();
    static String m_strVersion = new String();
    static String m_strPackName = new String();

    public static String getUUID() {
        if (m_strDeviceID != null)
            return m_strDeviceID;
        else
            return UUIDS.getUUID();
    }

    public static String GetOldUDID() {
        if (m_strDeviceIDOld != null)
            return m_strDeviceIDOld;
        else
            return UUIDS.getUUID();
    }

    /**
     * Holds the MAC or stored value chosen by init; it stays "" on the UUIDS path or before init.
     */
    public static Object getMacAddr() {
        return m_strMacAddr;
    }

    static public void init(Context ctx, Activity ac) throws InterruptedException {
        init(ctx, ac, true);
    }

    /**
     * Passing useImei false, or lacking READ_PHONE_STATE permission, sends both IDs to
     * UUIDS.getUUID and skips the telephony, Wi-Fi and file steps.
     */
    static public void init(Context ctx, Activity ac, boolean useImei) throws InterruptedException {
        UUIDS.buidleID(ctx).check();
        PackageInfo packInfo = null;
        final String macFile = "/document/gamedata.arc";

        WydCommonUtil.ac = ac;
        WydCommonUtil.ctx = ctx;
        m_strPackName = ac.getApplication().getPackageName();
        try {
            packInfo = ac.getPackageManager().getPackageInfo(ac.getPackageName(),
                    0);
            Log.d("appversion", packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("msg", e.getMessage());
        }

        initAppInfo();

        // The no-argument constructor binds the handler to the Looper of the thread calling init.
        // Message 11 opens msg.obj as a URL; any other what shows msg.obj as a short toast.
        mainHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 11:
                        BrowUrl((String) msg.obj);
                        break;
                    default:
                        Toast.makeText(WydCommonUtil.ac, (String) msg.obj, Toast.LENGTH_SHORT)
                                .show();
                        break;
                }
            }
        };

        if (ac != null) {
            // The permission check can turn useImei off even when the caller asked for it.
            int permissionCheck = ContextCompat.checkSelfPermission(ac, "android.permission.READ_PHONE_STATE");
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                useImei = false;
            }
        }
        String macAddress = null;
        if (useImei) {
            TelephonyManager tm = (TelephonyManager)ac.getSystemService(Context.TELEPHONY_SERVICE);
            String strDevice = tm.getDeviceId();
            String strSoftwareVer = tm.getDeviceSoftwareVersion();

            // Three repetitions plus the padding loop bring the string to at least 40 characters
            // before the final cut. Example: a 15-character device ID and a 3-character version
            // give 54 characters, trimmed to 40. A null part is concatenated as the text "null".
            m_strDeviceIDOld = strDevice + strSoftwareVer + strDevice + strSoftwareVer +
                    strDevice + strSoftwareVer;
            while (m_strDeviceIDOld.length() < 40) {
                m_strDeviceIDOld += strDevice;
                m_strDeviceIDOld += strSoftwareVer;
            }

            //获取mac
            WifiManager wifiMgr = (WifiManager) ac.getSystemService(Context.WIFI_SERVICE);
            int wait = 0;
            // Re-queries the service up to 6 times, with no delay between attempts.
            while (wait < 6) {
                if (wifiMgr == null) {
                    wifiMgr = (WifiManager) ac.getSystemService(Context.WIFI_SERVICE);
                    wait++;
                } else {
                    break;
                }
            }

            int statue = wifiMgr.getWifiState();
            // A disabled radio is switched on temporarily, and the same condition turns it off
            // again afterwards.
            if (statue == WifiManager.WIFI_STATE_DISABLED) {
                wifiMgr.setWifiEnabled(true);
                wait = 0;
                // Polls once a second while the radio reports ENABLING, giving up after 10 checks
                // (about 10 seconds); any other state ends the wait at once.
                while (wait < 10) {
                    int tempStatue = wifiMgr.getWifiState();
                    if (tempStatue == WifiManager.WIFI_STATE_ENABLING) {
                        Thread.sleep(1000);
                    } else {
                        break;
                    }
                    wait++;
                }
            }
            wait = 0;
            // If the manager never appeared, info stays null and macAddress stays null going into
            // the file step.
            WifiInfo info = wifiMgr == null ? null : wifiMgr.getConnectionInfo();
            while (wait < 6) {
                if (info == null) {
                    info = wifiMgr == null ? null : wifiMgr.getConnectionInfo();
                    wait++;
                } else {
                    break;
                }
            }

            if (info != null) {
                macAddress = info.getMacAddress();
            }
            if (statue == WifiManager.WIFI_STATE_DISABLED) {
                wifiMgr.setWifiEnabled(false);
            }

            //获取mac文件
            m_strMacAddr = macAddress;
            initWriteablePath();
            try {
                String macUri = m_strWriteablePath + macFile;

                File filemac = new File(macUri);
                // An existing file overrides the MAC just read, so the value stored on the first
                // run is reused on every later run.
                if (filemac.exists()) {
                    FileInputStream fin = new FileInputStream(macUri);
                    int length = fin.available();
                    byte[] buffer = new byte[length];
                    fin.read(buffer);
                    macAddress = EncodingUtils.getString(buffer, "UTF-8");
                    fin.close();
                } else if (macAddress != null && !macAddress.equals("")) {
                    FileOutputStream fout;
                    try {
                        fout = new FileOutputStream(macUri);
                        fout.write(macAddress.getBytes("UTF-8"));
                        fout.close();
                    } catch (Exception ex) {
                        ex.getLocalizedMessage();
                        ex.printStackTrace();
                        // If writing under the internal files directory fails, the same file name
                        // is tried under /data; an error there escapes to the outer catch.
                        macUri = "/data" + macFile;
                        fout = new FileOutputStream(macUri);
                        fout.write(macAddress.getBytes("UTF-8"));
                        fout.close();
                    }
                } else {
                    // With no usable MAC, the device ID itself is stored and used in the MAC's
                    // place.
                    macAddress = strDevice;
                    FileOutputStream fout = new FileOutputStream(macUri);
                    fout.write(macAddress.getBytes("UTF-8"));
                    fout.close();
                }
            } catch (Exception ex) {
                // Any failure in this block leaves macAddress as it stood at that point, and the
                // ID below is built from that value.
                ex.printStackTrace();
            }
            m_strMacAddr = macAddress;
            // Example: a 15-character device ID and a 17-character MAC give 96 characters, cut
            // below to 40: device ID, MAC, then the first 8 characters of the device ID again.
            m_strDeviceID = strDevice + macAddress + strDevice + macAddress + strDevice +
                    macAddress;
            while (m_strDeviceID.length() < 40) {
                m_strDeviceID += strDevice;
                m_strDeviceID += macAddress;
            }
        } else {
            m_strDeviceIDOld = UUIDS.getUUID();
            m_strDeviceID = UUIDS.getUUID();
        }

        // Both IDs are capped at 40 characters on either path; the UUIDS values are cut the same
        // way.
        if(m_strDeviceIDOld.length() > 40)
            m_strDeviceIDOld = m_strDeviceIDOld.substring(0, 40);
        if(m_strDeviceID.length() > 40)
            m_strDeviceID = m_strDeviceID.substring(0, 40);
    }

    public static void ASynBrowUrl(String url) {
        Message msg = Message.obtain();
        Log.e("JF", "ASynBrowUrl");
        msg.what = 11;
        msg.obj = url;
        // mainHandler exists only after init, so this must not be called before it; BrowUrl then
        // runs on the handler's thread.
        mainHandler.sendMessage(msg);
    }

    public static void BrowUrl(String url) {
        Intent intent = new Intent("android.intent.action.VIEW",
                Uri.parse(url));
        // Uses the activity stored by init, so it needs init as well.
        ac.startActivity(intent);
    }

    static Object getDevice() {
        String strDevice = "";
        // 设备型号
        String mtype = android.os.Build.MODEL;
        // 系统版本
        String mversion = android.os.Build.VERSION.RELEASE;
        WindowManager mWindowManager = (WindowManager) ac
                .getSystemService(Context.WINDOW_SERVICE);
        int width = mWindowManager.getDefaultDisplay().getWidth();
        int height = mWindowManager.getDefaultDisplay().getHeight();

        // Ends e.g. "&width=1080&height=1920".
        strDevice += "&name=";

        strDevice += "&model=";
        strDevice += mtype;
        strDevice += "&localizedModel=";
        strDevice += "&systemName=Android";
        strDevice += "&systemVersion=";
        strDevice += mversion;
        strDevice += "&width=";
        strDevice += width;
        strDevice += "&";
        strDevice += "height=";
        strDevice += height;
        return strDevice;
    }

    public static Object GetWriteablePath() {
        // Path of the app's internal files directory; needs ctx from init.
        File writeableFile = ctx.getFilesDir();
        String writeablePath = writeableFile.getPath();
        Log.d("writeablePath", writeablePath);
        return writeablePath;
    }

    public static boolean IsExistSDCard() {
        boolean res;

        res = false;

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED))// 判断sd卡是否存在
        {
            res = true;
        }
        return res;
    }

    /**
     * Returns a File when storage is mounted but the String "" otherwise, so callers must check
     * the type before using the result.
     */
    public static Object GetExternalFilesRootDir() {
        if (IsExistSDCard() == true) {
            return Environment.getExternalStorageDirectory();
        }
        return "";
    }

    public static Object GetExternalFilesDir() {
        if (IsExistSDCard() == false) {
            return "";
        }
        // An empty type name selects the root of the app-specific external files directory; a null
        // result is reported as "".
        File writeableFile = ctx.getExternalFilesDir("");

        if (writeableFile == null) {
            return "";
        }
        String writeablePath = writeableFile.getPath();
        Log.d("writeablePath", writeablePath);
        return writeablePath;
    }

    static public void initWriteablePath() {
        m_strWriteablePath = (String)GetWriteablePath();
        // The document subdirectory must exist before init writes its MAC file there, which is why
        // init calls this first; mkdirs also creates missing parents.
        File filemac = new File(m_strWriteablePath + "/document");
        Log.d("initWriteablePath", filemac.getPath());
        if (!filemac.exists()) {
            filemac.mkdirs();
        }
    }

    private static void initAppInfo() {
        // Looks up a fixed package name, not the one stored in m_strPackName; if that package is
        // not installed, version and label stay empty strings.
        String strPkgName = "org.cocos2dx.dandandao";
        try {
            PackageManager pm = ac.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(strPkgName,
                    PackageManager.GET_CONFIGURATIONS);
            m_strVersion = pinfo.versionName;
            ApplicationInfo appInfo = pm.getApplicationInfo(strPkgName,
                    PackageManager.GET_ACTIVITIES);
            m_strAppLabel = pm.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {

        }
    }

    static Object getAppLabel() {
        return m_strAppLabel;
    }

    static Object getAppVersion() {
        return m_strVersion;
    }

    static Object getPackName() {
        return m_strPackName;
    }

    public static void deleteFile(String path) {
        File file = new File(path);
        // The boolean result of delete is ignored, so a missing or undeletable file fails
        // silently.
        file.delete();
    }

    public static long getFreeDiskSpace() {
        long size = 0;
        final boolean state = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long totalBlocks = stat.getBlockCount();
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            // (availableBlocks * blockSize)/1024 KIB 单位
            // (availableBlocks * blockSize)/1024 /1024 MIB单位
            return (availableBlocks * blockSize) / 1024 / 1024;
        } else {
            // Unmounted external storage reports 0 rather than an error.
            return 0;
        }
    }

    static void ExitGame() {
        // Terminates the whole process at once with status 0.
        System.exit(0);
    }
}
