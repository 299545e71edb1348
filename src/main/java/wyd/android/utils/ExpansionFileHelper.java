package wyd.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.Random;
import java.util.regex.Pattern;

/** @ingroup UsedAsEngine
 * @defgroup ExpansionFileHelper ExpansionFileHelper
 * @{
 */
public class ExpansionFileHelper {

    /**
     * Not used by any method shown here.
     */
    public static Random sRandom = new Random(SystemClock.uptimeMillis());

    public static final boolean LOGVV = false;
    public static final String TAG = "android_expansion";
    public static final String EXP_PATH =
        File.separator + "Android" + File.separator + "obb" + File.separator;
    /**
     * Not used by any method shown here.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN =
        Pattern.compile("attachment;\\s*filename\\s*=\\s*\"([^\"]*)\"");

    private ExpansionFileHelper() {}

    protected static Activity g_activity = null;

    /**
     * Set the base activity for this class.
     *
     * @param ac The base activity.
     */
    public static void setActivity(Activity ac) {
        g_activity = ac;
    }

    /**
     * Check whether the external storage is mounted.
     * 
     * @return true if the external storage state is "mounted".
     */
    public static boolean isExternalMediaMounted() {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            // Can't read or write
            return false;
        }
        return true;
    }

    /**
     * Return the filename for a particular APK Expansion. We use the same
     * filename as the Market, for ease of use.
     *
     * For the main file, "main.<mainVersion>.<package>.obb" and
     * for the patch file, "patch.<patchVersion>.<package>.obb".
     *
     * @return The String representation of the required file.
     */
    public static String getExpansionAPKFileName() {
        // Returns an empty string until setActivity has been called or when the package lookup
        // fails; callers test for that.
        if (g_activity == null) return "";

        // Always true here, so only the main expansion name is produced, e.g.
        // main.12.com.example.app.obb for version code 12.
        boolean mainFile = true;

        int versionCode = 0;
        try {
            PackageInfo pi = g_activity.getPackageManager().getPackageInfo(g_activity.getApplication().getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Error get version code failed", e);
            return "";
        }

        String expPrefix = (mainFile ? "main." : "patch.");
        String fileName = expPrefix + versionCode + "." + g_activity.getPackageName() + ".obb";

        return fileName;
    }

    /**
     * Return the full local path of the expansion file.
     *
     * @return The path of the file, or an empty string if its name is unknown.
     */
    public static String generateSaveFileName() {
        // An empty name makes this return an empty path rather than one pointing at the obb folder
        // itself.
        String filename = getExpansionAPKFileName();
        if (filename.equals("")) return "";

        String fileName = getSaveFilePath(g_activity) + File.separator + filename;
        return fileName;
    }

    /**
     * Return the path to where all the APK expansion files *should* be placed.
     * 
     * @param c A Context of this application
     * 
     * @return The path
     */
    public static String getSaveFilePath(Context c) {
        // Yields <external storage>/Android/obb/<package>.
        File root = Environment.getExternalStorageDirectory();
        String fullPath = root.toString() + EXP_PATH + c.getPackageName();
        return fullPath;
    }

    /**
     * Check the expansion to see if the expansion file exists and is the right
     * size. Helpful for checking to see if you've managed to download a file
     * properly.
     * 
     * If the size doesn't match, can optionally delete the file.
     * 
     * @return if the file is the correct size.
     */
    public static boolean doesFileExist(long fileSize, boolean deleteFileOnMismatch) {

        // With no activity the name is empty and new File("") does not exist, so this returns
        // false.
        File fileForNewFile = new File(generateSaveFileName());
        if (fileForNewFile.exists()) {
            // Only an exact byte length match counts; the file contents are not checked.
            if (fileForNewFile.length() == fileSize) {
                // the file exists and is the correct size
                return true;
            }
            // the file is an incorrect size
            if (deleteFileOnMismatch) {
                // delete the file
                fileForNewFile.delete();
            }
        }

        return false;
    }
}
/** @}*/
