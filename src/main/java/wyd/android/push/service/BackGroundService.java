/*
 * A started Service that drives one loop thread: each pass broadcasts a running message, downloads
 * the notice file, parses it into database records, then shows the notifications that are due,
 * sleeping between the steps. The download step polls flags that a Handler, registered with the
 * downloader, sets from the messages it receives. The service and the thread share static state:
 * the file path from the start intent, the run flag that onDestroy clears and the two download
 * flags. Every step reaches the app context through the Activity stored in WydPushInterface, so
 * its init must have run in this process.
 */
package wyd.android.push.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.List;

import wyd.android.push.WydPushInterface;
import wyd.android.push.model.CommonDefine;
import wyd.android.push.model.Filter;
import wyd.android.push.model.Notice;
import wyd.android.push.model.WydNotify;
import wyd.android.push.util.DataBaseUtil;
import wyd.android.push.util.DateTimeUtil;
import wyd.android.push.util.HttpDownloadUtil;
import wyd.android.push.util.MobileInfoUtil;
import wyd.android.push.util.NotificationUtil;
import wyd.android.push.util.NotifyParserUtil;

public class BackGroundService extends Service
{
    private static final String TAG = "BackGroundService";
    private static final void printLog(String strContent){
        if (strContent.length() <= 0){
            return;
        }

        Log.i(TAG, strContent);
    }

    /**
     * Turns the date and time strings into comparable ints; Integer.parseInt throws
     * NumberFormatException on any string that is not a plain integer.
     */
    private int getIntValue(String strValue){
        int iValue = Integer.parseInt(strValue);
        return iValue;
    }

    /**
     * Heartbeat broadcast, sent once per loop pass with ID 5 and a fixed text.
     */
    private void SendMsg(){
        Intent intent = new Intent();
        intent.setAction(CommonDefine.ACTION_BACKGROUNDSERVICE_MSG);
        intent.putExtra("ID", 5);
        intent.putExtra("MSG", "BackGroundService is running");
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        printLog("onBind");
        return null;
    }

    @Override
    public void onCreate() {
        printLog("onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        printLog("onDestroy");
        super.onDestroy();
        // Clearing the flag stops the loop only when it next reaches its check, which can be up to
        // 51 s later, or longer while Notify sleeps through a notice interval.
        bRun = false;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        printLog("onStart");
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        printLog("onStartCommand");
        // A sticky restart after the process was killed has no intent, nor the activity that the
        // loop needs, so the service stops until the game starts it again.
        if (intent == null){
            stopSelf();
            return START_NOT_STICKY;
        }
        // The extra is set by WydPushInterface.init.
        strFilePath = intent.getStringExtra("FILEPATH");
        // Built without a Looper argument, the Handler uses the looper of the thread running
        // onStartCommand, the main thread, so handleMessage runs there and not on the loop thread.
        // Each start makes a new Handler, and the next DownloadFile registers the current one.
        handler = new Handler(){
            public void handleMessage(Message msg) {
                switch(msg.what)
                {
                case CommonDefine.MSGTYPE_HTTPDOWNLOAD_START:
                    {
                        printLog("MSGTYPE_HTTPDOWNLOAD_START");
                        Bundle data = msg.getData();
                        int iFileSize = data.getInt(CommonDefine.MSGKEY_SIZE);
                        // A start message resets both flags, so completion is known only after the
                        // matching stop message.
                        isDownloading = true;
                        isDownloadComplete = false;
                    }
                    break;
                case CommonDefine.MSGTYPE_HTTPDOWNLOAD_FILESIZE:
                    {
                        printLog("MSGTYPE_HTTPDOWNLOAD_FILESIZE");
                        Bundle data = msg.getData();
                        int iFileSize = data.getInt(CommonDefine.MSGKEY_SIZE);
                    }
                    break;
                case CommonDefine.MSGTYPE_HTTPDOWNLOAD_DOWNLOADSIZE:
                    {
                        printLog("MSGTYPE_HTTPDOWNLOAD_DOWNLOADSIZE");
                        Bundle data = msg.getData();
                        int iDownloadedSize = data.getInt(CommonDefine.MSGKEY_SIZE);
                    }
                    break;
                case CommonDefine.MSGTYPE_HTTPDOWNLOAD_STOP:
                    {
                        printLog("MSGTYPE_HTTPDOWNLOAD_STOP");
                        // Clearing isDownloading ends the wait loop in DownloadFile; getBoolean
                        // gives false when the key is absent, so a stop without the flag counts as
                        // a failed download.
                        isDownloading = false;
                        Bundle data = msg.getData();
                        boolean bComplete = data.getBoolean(CommonDefine.MSGKEY_COMPLETE);
                        isDownloadComplete = bComplete;
                    }
                    break;
                }
            }
        };

        // Set before the thread starts, so a stop arriving before it runs is kept; a start while
        // the loop thread lives keeps that one thread running.
        bRun = true;
        if (threadBackGround == null || !threadBackGround.isAlive()){
            threadBackGround = new BackGroundThread();
            threadBackGround.start();
        }

        // For services the default return is START_STICKY, which is why a restart can deliver the
        // null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    private Handler handler = null;
    /**
     * Static so the loop thread sees it; each start overwrites it with the newest intent's path.
     */
    private static String strFilePath = "";
    /**
     * Written by the handler and polled by the loop thread, so volatile.
     */
    private static volatile boolean isDownloading = false;
    /**
     * Reset by DownloadFile at the start of each download and set only by a stop message.
     */
    private static volatile boolean isDownloadComplete = false;

    /**
     * One pass spends at least 53 s asleep, plus the download wait and any notice intervals slept
     * inside Notify.
     */
    class BackGroundThread extends Thread{
        @Override
        public void run() {
            super.run();
            try{
                printLog("Thread -> run");
                // bRun is checked only here, at the top of each pass, so a stop lands only between
                // passes.
                while(bRun){
                    printLog("BackGroundThread is running");

                    SendMsg();

                    DownloadFile();

                    // sleep is the static Thread.sleep, so it pauses this loop thread.
                    sleep(1000);

                    ParseFile();

                    sleep(1000);

                    Notify();

                    sleep(51000);
                }
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            printLog("BackGroundThread is exiting");
        }
    }

    private static BackGroundThread threadBackGround = null;
    /**
     * Volatile because the main thread writes it in onStartCommand and onDestroy while the loop
     * thread reads it.
     */
    private static volatile boolean bRun = false;
    /**
     * Reports whether the loop thread is alive and logs the result.
     */
    public boolean GetThreadState(){
        boolean bAlive = threadBackGround.isAlive();
        if (bAlive){
            printLog("Thread is alive");
        }
        else{
            printLog("Thread is dead");
        }
        return bAlive;
    }

    /**
     * Returns false at once with no network; otherwise it blocks the calling loop thread until a
     * stop message arrives and returns that message's completion flag.
     */
    public boolean DownloadFile(){
        printLog("Module: DownloadFile");

        Context context = WydPushInterface.getInstance().getActivity().getApplicationContext();
        // Reset first, so a true left by an earlier pass is never returned for this one.
        isDownloadComplete = false;

        boolean bResult = false;
        bResult = MobileInfoUtil.getNetState(context);
        if (!bResult){
            return false;
        }

        File fileTemp = null;
        // The service's files directory is the same app directory that ParseFile later reads
        // WydNotice.xml from through the application context.
        fileTemp = getFilesDir();

        printLog("FilePath: " + fileTemp.getPath());
        HttpDownloadUtil httpDownloadUtil = new HttpDownloadUtil(fileTemp, strFilePath);
        httpDownloadUtil.registerHandler(handler);
        // Set before the download starts, so a STOP message handled at once is not overwritten.
        isDownloading = true;
        httpDownloadUtil.start();

        // Wait until the handler reports that the download has stopped
        // Blocks until a STOP message clears the flag; if none arrives, this loop never ends.
        while(isDownloading){
            try {
                // Thread.sleep is static, so this pauses the thread running DownloadFile, the loop
                // thread, and not some other BackGroundThread instance.
                BackGroundThread.sleep(1000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        return isDownloadComplete;
    }

    /**
     * Parses the notice file through the NotifyParserUtil singleton, then tries to insert one
     * database record for each notice whose filter is absent or names Android. The parsed
     * WydNotify stays in that singleton, where Notify reads it on the same pass.
     */
    public void ParseFile(){
        printLog("Module: ParseFile");

        Context context = WydPushInterface.getInstance().getActivity().getApplicationContext();
        // This local shadows the static download path and names the parsed file inside the app's
        // files directory.
        String strFilePath = context.getFilesDir().getAbsolutePath() + "/" + CommonDefine.NOTICEFILE;
        printLog("FilePath: " + strFilePath);

        NotifyParserUtil.getInstance().parseTask(strFilePath);
        WydNotify wydNotify = null;

        wydNotify = NotifyParserUtil.getInstance().getWydNotify();
        // Null means no parsed notice set, so nothing is recorded on this pass.
        if (wydNotify == null){
            return;
        }

        Activity activity = WydPushInterface.getInstance().getActivity();
        DataBaseUtil dataBaseUtil = new DataBaseUtil(activity.getApplicationContext());

        // 绑定到需要显示Notice的任务列表
        {
            List<Notice> notices = wydNotify.getNoticeList();
            int iSize = notices.size();
            for(int i = 0; i < iSize; ++i){
                Notice noticeTemp = null;
                noticeTemp = notices.get(i);
                if (noticeTemp == null){
                    printLog("notice " + i + " is null");
                    continue;
                }

                // 过滤器过滤
                {
                    Filter filterTemp = null;
                    filterTemp = noticeTemp.getFilter();
                    // A notice without a filter is not filtered out; it is recorded like an
                    // Android notice.
                    if (filterTemp == null){
                        printLog("filter is null");
                    }
                    else{
                        String strSystem = filterTemp.getSystem();
                        // Case is ignored, so "android" and "ANDROID" both pass.
                        if (!strSystem.equalsIgnoreCase("Android")){
                            continue;
                        }
                    }
                }

                // Runs on every pass, but (uniqueId, noticeName) is the table's primary key, so a
                // repeated insert fails inside createRecord and the existing row and its execTime
                // stay as they were. The end date becomes the expiry string.
                dataBaseUtil.createRecord(wydNotify.getUniqueId(), noticeTemp.getName(), noticeTemp.getTimes(), String.valueOf(wydNotify.getEndDate()));
            }
        }
    }

    /**
     * Shows a notification for each notice whose set date range and own time window contain now,
     * whose filter allows Android and whose record has not reached its target count, then counts
     * one run. After each shown notice it sleeps for that notice's interval, holding up the loop
     * thread.
     */
    public void Notify(){
        printLog("Module: Notify");

        Activity activity = WydPushInterface.getInstance().getActivity();

        WydNotify wydNotify = null;
        wydNotify = NotifyParserUtil.getInstance().getWydNotify();
        if (wydNotify == null){
            return;
        }

        String strCurDate = DateTimeUtil.getCurrentDateString();
        printLog("CurDate: " + strCurDate);
        int iCurDate = getIntValue(strCurDate);

        int iStartDate = wydNotify.getStartDate();
        int iEndDate = wydNotify.getEndDate();
        // Both bounds are inclusive: with start 10 and end 20, a current value of 10 or 20 passes
        // and 21 returns.
        if(iCurDate < iStartDate || iCurDate > iEndDate){
            printLog("Task has expired, " + iStartDate + "-" + iEndDate);
            return;
        }

        DataBaseUtil dataBaseUtil = new DataBaseUtil(activity.getApplicationContext());
        // Removes records whose expiry string is below today's date string before any counts are
        // checked.
        dataBaseUtil.clearExpiried(strCurDate);

        // 消息显示
        {
            List<Notice> notices = wydNotify.getNoticeList();
            int iSize = notices.size();
            for(int i = 0; i < iSize; ++i){
                Notice noticeTemp = null;
                noticeTemp = notices.get(i);
                if (noticeTemp == null){
                    printLog("notice " + i + " is null");
                    continue;
                }

                {
                    // Read again for each notice because the interval sleeps below can shift the
                    // clock by minutes between notices.
                    String strCurTime = DateTimeUtil.getCurrentTimeString();
                    printLog("CurTime: " + strCurTime);
                    int iCurTime = getIntValue(strCurTime);

                    int iStartTime = noticeTemp.getStartTime();
                    int iEndTime = noticeTemp.getEndTime();
                    // Inclusive window, as with the dates above; a notice outside it is skipped
                    // for this pass and tried again next pass.
                    if(iCurTime < iStartTime || iCurTime > iEndTime){
                        printLog("Time is not up, " + iStartTime + "-" + iEndTime);
                        continue;
                    }
                }

                // 过滤器过滤
                {
                    Filter filterTemp = null;
                    filterTemp = noticeTemp.getFilter();
                    if (filterTemp == null){
                        printLog("filter is null");
                    }
                    else{
                        String strSystem = filterTemp.getSystem();
                        if (!strSystem.equalsIgnoreCase("Android")){
                            continue;
                        }
                    }
                }

                {
                    boolean bExecComplete = false;
                    // True once the run count has reached the target; a notice with no record
                    // reads as not complete.
                    bExecComplete = dataBaseUtil.getTaskState(wydNotify.getUniqueId(), noticeTemp.getName());
                    printLog("ExecComplete: " + String.valueOf(bExecComplete));
                    if (bExecComplete){
                        continue;
                    }
                }

                // 获取Message信息
                {
                    wyd.android.push.model.Message messageTemp = null;
                    messageTemp = noticeTemp.getMessage();
                    // A notice without a message is skipped and its run count is not raised.
                    if (messageTemp == null){
                        printLog("message is null");
                        continue;
                    }

                    NotificationUtil notificationUtil = new NotificationUtil(activity);
                    // The notification uses the app's own icon.
                    notificationUtil.showNotification(messageTemp.getTitle(), messageTemp.getContent(), activity.getApplicationInfo().icon, messageTemp.getLink());
                    // Counts one run after showing, so a notice with a target of 3 is shown on at
                    // most 3 passes; if no record exists the update matches no row and the notice
                    // can show on every pass.
                    dataBaseUtil.updateRecord(wydNotify.getUniqueId(), noticeTemp.getName());
                }

                // Reached only by a notice that was just shown, since every skip uses continue;
                // the later notices and the bRun check wait until this sleep ends.
                try {
                    // The interval is in minutes, e.g. 5 sleeps 300000 ms.
                    BackGroundThread.sleep(noticeTemp.getInterval() * 60 * 1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
