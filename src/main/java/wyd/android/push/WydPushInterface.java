/*
 * Keeps one process-wide instance that remembers the first Activity given to init and builds one
 * Intent for the background-service action, tied to this app's package and carrying the file path
 * as the "FILEPATH" extra. startService and stopService both send that same Intent, so init must
 * run first; until then activity is null and they throw. The service reads the stored Activity
 * back through getActivity to reach the application context.
 */
package wyd.android.push;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import wyd.android.push.model.CommonDefine;

public class WydPushInterface
{
    @SuppressWarnings("unused")
    private static final String TAG = "WydPushInterface";
    private static final void printLog(String strContent){
        if (strContent.length() <= 0){
            return;
        }

        Log.i(TAG, strContent);
    }

    private Activity activity = null;
    private Intent intent = null;

    public Activity getActivity() {
        return activity;
    }

    /**
     * Only the first call takes effect: once an activity is stored, later calls return at once and
     * keep the first activity and file path.
     */
    public void init(Activity activity, String strFilePath){
        if (this.activity != null){
            return;
        }

        printLog(activity.getApplication().toString());
        printLog(activity.getApplicationContext().toString());
        printLog(activity.toString());

        this.activity = activity;
        // The Intent is built once, so a later path can never replace the one stored here.
        if (this.intent == null){
            this.intent = new Intent(CommonDefine.ACTION_BACKGROUNDSERVICE_NAME);
            // Android 5+ refuses an implicit service Intent, so it is bound to this app's package.
            this.intent.setPackage(activity.getPackageName());
            this.intent.putExtra("FILEPATH", strFilePath);
        }
        printLog(intent.toString());
    }

    private WydPushInterface(){
    }

    private final static WydPushInterface instance = new WydPushInterface();
    public static WydPushInterface getInstance() {
        return instance;
    }

    public boolean startService(){
        printLog("Start Service");
        boolean bResult = false;

        // Context.startService returns the started service's component name, or null when no
        // service matched, so true means a matching service was found.
        if (activity.startService(this.intent) != null){
            bResult = true;
        }
        return bResult;
    }

    public boolean stopService(){
        printLog("Stop Service");
        boolean bResult = false;
        // True only when a running service was actually stopped.
        bResult = activity.stopService(this.intent);
        return bResult;
    }
}
