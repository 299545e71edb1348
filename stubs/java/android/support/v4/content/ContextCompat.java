package android.support.v4.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for the support library's ContextCompat, which is not served: only checkSelfPermission,
 * asked of the Context for this process.
 */
public class ContextCompat {
    /**
     * A null permission is not refused here, unlike the support library's ContextCompat, which
     * throws.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
