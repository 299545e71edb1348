/*
 * Shared constants: the notice file name, the service and broadcast action strings, the message
 * codes 1 to 4 that the service's download Handler switches on, and the Bundle keys for a size and
 * a completion flag.
 */
package wyd.android.push.model;

public class CommonDefine
{
    public static final String NOTICEFILE = "WydNotice.xml";

    public static final String ACTION_BACKGROUNDSERVICE_NAME = "wyd.intent.backgroundService";
    public static final String ACTION_BACKGROUNDSERVICE_MSG = "wyd.action.backgroundservice.msg";
    public static final String ACTION_HTTPDOWNLOAD_MSG = "wyd.action.httpdownload.msg";

    public static final int MSGTYPE_HTTPDOWNLOAD_START = 1;
    public static final int MSGTYPE_HTTPDOWNLOAD_FILESIZE = 2;
    public static final int MSGTYPE_HTTPDOWNLOAD_DOWNLOADSIZE = 3;
    public static final int MSGTYPE_HTTPDOWNLOAD_STOP = 4;

    public static final String MSGKEY_SIZE = "size";
    public static final String MSGKEY_COMPLETE = "complete";
}
