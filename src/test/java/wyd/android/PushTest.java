/*
 * Tests the push-notification module under Robolectric, using the harness's activity and
 * idleMainLooper. The module's parts share state through the WydNotice.xml file in the activity's
 * files directory and the t_record table, which the helpers below read and write directly. The
 * end-to-end test starts BackGroundService with the intent that WydPushInterface sent, serves the
 * notice XML from a local HTTP server, and waits for the loop to download, record and show it. The
 * other tests call the parser, the database, the service's ParseFile and Notify, the device-info
 * reader and the date formatter one at a time.
 */
package wyd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import wyd.android.push.WydPushInterface;
import wyd.android.push.model.WydNotify;
import wyd.android.push.service.BackGroundService;
import wyd.android.push.util.DataBaseUtil;
import wyd.android.push.util.DateTimeUtil;
import wyd.android.push.util.HttpDownloadUtil;
import wyd.android.push.util.MobileInfoUtil;
import wyd.android.push.util.NotifyParserUtil;

public class PushTest extends GameHarness {
    /**
     * The four %s slots are the whole set's StartDate and EndDate (yyyyMMdd) and notice "a"'s
     * StartTime and EndTime (HHmmss). Notice "b" has fixed times and an iOS filter, so on this
     * Android device it is expected never to get a record. For example, notices("20260101",
     * "20991231", "0", "235959") makes "a" due at any time of day from 2026 to 2099.
     */
    private static final String NOTICES =
            "<WydNotify UniqueId=\"u1\" Priority=\"1\" StartDate=\"%s\" EndDate=\"%s\">"
            + "<Notice Name=\"a\" Times=\"1\" Interval=\"1\" StartTime=\"%s\" EndTime=\"%s\">"
            + "<Filter System=\"Android\" Platform=\"phone\" DeviceId=\"\" AppName=\"game\" AppVersion=\"1.0\"/>"
            + "<Message Title=\"Hello\" Content=\"Come back\" Icon=\"0\" Link=\"http://127.0.0.1/\"/>"
            + "</Notice>"
            + "<Notice Name=\"b\" Times=\"2\" Interval=\"1\" StartTime=\"0\" EndTime=\"235959\">"
            + "<Filter System=\"iOS\" Platform=\"phone\" DeviceId=\"\" AppName=\"game\" AppVersion=\"1.0\"/>"
            + "<Message Title=\"Other\" Content=\"Not for Android\" Icon=\"0\" Link=\"\"/>"
            + "</Notice>"
            + "</WydNotify>";

    private static String notices(String startDate, String endDate, String startTime, String endTime) {
        return String.format(NOTICES, startDate, endDate, startTime, endTime);
    }

    private NotificationManager notificationManager;

    @Before
    public void handPushTheActivity() throws Exception {
        // The singleton keeps the first activity for the process; each test is a new process here.
        WydPushInterface push = WydPushInterface.getInstance();
        // Clears both the stored activity and the stored intent, so that this test's init call
        // sets them from this test's activity.
        for (String name : new String[] {"activity", "intent"}) {
            Field field = WydPushInterface.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(push, null);
        }
        // Shown notifications are read back through this manager's shadow.
        notificationManager = activity.getSystemService(NotificationManager.class);
    }

    /**
     * Overwrites WydNotice.xml in the files directory, the same file the service downloads to and
     * that ParseFile is expected to read.
     */
    private File writeNoticeFile(String xml) throws Exception {
        File file = new File(activity.getFilesDir(), "WydNotice.xml");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * Reads the count straight from t_record and not through DataBaseUtil. It gives -1 when there
     * is no row for ("u1", name), so a record that was never created differs from a count of 0. It
     * opens and closes its own database on each call.
     */
    private int execTime(String noticeName) {
        SQLiteDatabase db = new DataBaseUtil(activity).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT execTime FROM t_record WHERE uniqueId=? AND noticeName=?",
                new String[] {"u1", noticeName});
        int result = cursor.moveToNext() ? cursor.getInt(0) : -1;
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Counts live threads in the whole JVM whose class is a nested class named BackGroundThread,
     * to check that a second start command does not spawn a second loop.
     */
    private static long loopThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().endsWith("$BackGroundThread")).count();
    }

    @Test
    public void serviceDownloadsRecordsAndShowsDueNotices() throws Exception {
        byte[] body = notices("20260101", "20991231", "0", "235959").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, which is read back for the URL; the server
        // listens on loopback only.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/notice.xml", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ServiceController<BackGroundService> service = null;
        try {
            WydPushInterface push = WydPushInterface.getInstance();
            push.init(activity, "http://127.0.0.1:" + server.getAddress().getPort() + "/notice.xml");
            assertTrue(push.startService());
            // Robolectric records startService without running the service, so the recorded intent
            // is handed to buildService by hand.
            Intent started = shadowOf(activity).peekNextStartedService();
            service = Robolectric.buildService(BackGroundService.class, started).create().startCommand(0, 1);
            // A second start while the loop runs keeps the one loop.
            service.startCommand(0, 2);
            assertEquals(1, loopThreads());

            // The download and the loop run on background threads, and their messages to the main
            // looper run only when it is idled. The loop therefore polls, for up to 30 s, until
            // "a" has been counted once.
            long deadline = System.currentTimeMillis() + 30000;
            while (execTime("a") < 1 && System.currentTimeMillis() < deadline) {
                idleMainLooper();
                Thread.sleep(50);
            }

            // A size equal to the response body shows that the whole response was written to the
            // notice file.
            assertTrue(new File(activity.getFilesDir(), "WydNotice.xml").length() == body.length);
            Notification shown = shadowOf(notificationManager).getNotification(0);
            assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Come back", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(1, execTime("a"));
            // "b" gets no row at all, because its iOS filter keeps it from being recorded.
            assertEquals(-1, execTime("b"));

            // "a" has reached its Times: another pass shows nothing.
            notificationManager.cancelAll();
            // Runs one notify pass at once on the test thread, without waiting for the loop.
            service.get().Notify();
            assertEquals(0, shadowOf(notificationManager).size());
            assertTrue(push.stopService());
        } finally {
            // The finally block releases the service and the port even when an assertion fails.
            if (service != null) {
                service.destroy();
            }
            server.stop(0);
        }
    }

    @Test
    public void aRestartWithoutIntentStopsAndAFailedDownloadStillReportsItsEnd() throws Exception {
        BackGroundService restarted = Robolectric.buildService(BackGroundService.class).create().get();
        // A null intent, which the system passes when it restarts a service, must give
        // START_NOT_STICKY and make the service stop itself.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, Service.START_FLAG_RETRY, 1));
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        List<String> received = new ArrayList<>();
        // Nothing normally listens on port 1 of loopback, so the connection is expected to fail.
        HttpDownloadUtil download = new HttpDownloadUtil(activity.getFilesDir(), "http://127.0.0.1:1/notice.xml");
        // The handler runs on the main looper, so messages are only collected when that looper is
        // idled after the join.
        download.registerHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                received.add(msg.what + " " + msg.getData().getBoolean("complete"));
            }
        });
        download.start();
        download.join(20000);
        idleMainLooper();
        // Exactly two messages are expected, what 1 and then what 4, with neither marked complete:
        // the failed download still sends its closing message.
        assertEquals(Arrays.asList("1 false", "4 false"), received);
    }

    @Test
    public void deviceIdentifiersStayOutOfTheLog() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("867530900000001");
        shadowOf(telephony).setSubscriberId("460001234567890");
        shadowOf(telephony).setLine1Number("13800138000");
        assertEquals("867530900000001", MobileInfoUtil.getIMEI(activity));
        // Every line logged under the MobileInfoUtil tag must hold none of the three identifiers;
        // the line itself is the failure message.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobileInfoUtil")) {
            assertFalse(item.msg, item.msg.matches(".*(867530900000001|460001234567890|13800138000).*"));
        }
    }

    @Test
    public void parserRefusesBadFilesAndKeepsTheTreeWhenTheFileIsMissing() throws Exception {
        // The parser is a singleton whose last good tree outlives later parseTask calls.
        NotifyParserUtil parser = NotifyParserUtil.getInstance();
        File file = writeNoticeFile(notices("20260101", "20991231", "0", "235959"));
        assertTrue(parser.parseTask(file.getPath()));
        WydNotify parsed = parser.getWydNotify();
        assertEquals("u1", parsed.getUniqueId());
        assertEquals(20991231, parsed.getEndDate());
        assertEquals(2, parsed.getNoticeList().size());
        assertEquals("Come back", parsed.getNoticeList().get(0).getMessage().getContent());
        assertEquals("iOS", parsed.getNoticeList().get(1).getFilter().getSystem());

        // A missing file gives false and leaves the earlier tree in place as the very same object.
        assertFalse(parser.parseTask(new File(activity.getFilesDir(), "missing.xml").getPath()));
        assertSame(parsed, parser.getWydNotify());

        // A date that is not a number fails the parse, and so does a file whose root is a Notice
        // without a WydNotify.
        assertFalse(parser.parseTask(writeNoticeFile(notices("2026x", "20991231", "0", "235959")).getPath()));
        assertFalse(parser.parseTask(writeNoticeFile("<Notice Name=\"a\" Times=\"1\"/>").getPath()));
    }

    @Test
    public void dataBaseCompletesOnlyAtANonZeroTargetAndClearsExpiredRecords() {
        DataBaseUtil db = new DataBaseUtil(activity);
        assertFalse(db.getTaskState("u1", "none"));

        // createRecord takes the uniqueId, the notice name, the target count and the end date.
        // With a target of 0, one update still does not complete the task, so completion needs a
        // non-zero target.
        db.createRecord("u1", "zero", 0, "20991231");
        db.updateRecord("u1", "zero");
        assertFalse(db.getTaskState("u1", "zero"));

        // With a target of 1, the task is incomplete before its first update and complete after
        // it.
        db.createRecord("u1", "a", 1, "20991231");
        assertFalse(db.getTaskState("u1", "a"));
        db.updateRecord("u1", "a");
        assertTrue(db.getTaskState("u1", "a"));

        // "old" ends on 20200101, before 20261212, so it is removed; "a" ends on 20991231 and is
        // kept.
        db.createRecord("u1", "old", 1, "20200101");
        db.clearExpiried("20261212");
        assertEquals(-1, execTime("old"));
        assertEquals(1, execTime("a"));
    }

    @Test
    public void serviceShowsNothingOutsideTheDatesOrTimes() throws Exception {
        // The service is never sent a start command here; only ParseFile and Notify are called on
        // it directly.
        WydPushInterface.getInstance().init(activity, "");
        BackGroundService service = Robolectric.buildService(BackGroundService.class).create().get();

        // The date window closed in January 2020, so nothing may be shown.
        writeNoticeFile(notices("20200101", "20200102", "0", "235959"));
        service.ParseFile();
        service.Notify();
        assertEquals(0, shadowOf(notificationManager).size());

        // The time is an HHmmss integer, so adding or subtracting 10000 moves it by exactly one
        // hour. At 14:30:00 (143000) the end time becomes 133000, which has already passed. At
        // 09:15:00 (91500) the start time becomes 101500, which has not come yet. Both branches
        // keep the result a valid time.
        int now = Integer.parseInt(DateTimeUtil.getCurrentTimeString());
        if (now >= 120000) {
            writeNoticeFile(notices("20200101", "20991231", "0", String.valueOf(now - 10000)));
        } else {
            writeNoticeFile(notices("20200101", "20991231", String.valueOf(now + 10000), "235959"));
        }
        service.ParseFile();
        service.Notify();
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void dateTimeStringsAreZeroPadded() {
        // The Calendar uses the default time zone and a zero-based month. The expected strings
        // show every field zero-padded, with milliseconds padded to three digits.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2020, Calendar.JANUARY, 2, 3, 4, 5);
        calendar.set(Calendar.MILLISECOND, 6);
        long millis = calendar.getTimeInMillis();
        assertEquals("2020-01-02 03:04:05", DateTimeUtil.getDateTimeString(millis));
        assertEquals("03:04:05.006", DateTimeUtil.getTimeString(millis));
        // These are the 8-digit date and 6-digit time formats that the notice dates and times are
        // compared in.
        assertTrue(DateTimeUtil.getCurrentDateString().matches("\\d{8}"));
        assertTrue(DateTimeUtil.getCurrentTimeString().matches("\\d{6}"));
    }
}
