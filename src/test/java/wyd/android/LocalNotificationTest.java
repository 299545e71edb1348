/*
 * Schedules a local notification through WZNotification, checks the alarm it sets, then plays the
 * alarm by hand: the receiver gets the alarm's saved intent, starts WZAlarmService, and the
 * service posts the notification. Also checks that an unparsable time keeps the last one, that
 * removing by id cancels the alarm, and that openURL starts a view.
 */
package wyd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import wyd.android.ui.WZAlarmReceiver;
import wyd.android.ui.WZAlarmService;
import wyd.android.ui.WZNotification;
import wyd.example.GameActivity;

public class LocalNotificationTest extends GameHarness {
    /**
     * Parsed with the default time zone, the same way the expected trigger times below are made.
     */
    private static final String TIME = "2030-01-02 03:04:05";

    private void schedule(String time) {
        WZNotification.setTitle("Energy full");
        WZNotification.setPushContent("Come back and play");
        WZNotification.setPushTimeWithString(time);
        WZNotification.setNotiId(7);
        // Expected to return true even for a time it cannot parse, as the second test relies on.
        assertTrue(WZNotification.scheduleLocalNotification());
    }

    @Test
    public void alarmFiresAndPostsTheNotification() throws Exception {
        // A stale schedule under the same id comes first; the notification posted later shows the
        // newer title.
        WZNotification.setTitle("Stale");
        WZNotification.setNotiId(7);
        WZNotification.scheduleLocalNotification();
        schedule(TIME);
        AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
        ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // RTC runs on wall-clock time and does not wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(TIME).getTime(), alarm.getTriggerAtMs());

        // The alarm fires after the game's process was killed: no activity is set, so the game's
        // launch activity is what the notification opens.
        WZAlarmService.setActivity(null);
        // Registered as the launcher activity so the package manager can find a launch intent for
        // the app.
        ComponentName game = new ComponentName(activity, GameActivity.class);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // Feeds the receiver the intent the alarm's pending intent holds, as the system would when
        // it fires.
        new WZAlarmReceiver().onReceive(activity, shadowOf(alarm.operation).getSavedIntent());
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        // Creates the service and sends it one start command with flags 0 and start id 1.
        Robolectric.buildService(WZAlarmService.class, service).create().startCommand(0, 1);
        Notification posted = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Energy full", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back and play", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(game, shadowOf(posted.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void badTimeKeepsThePreviousOneAndRemovingCancelsTheAlarm() throws Exception {
        schedule(TIME);
        // The parse failure leaves the alarm at TIME.
        schedule("tomorrow");
        AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(TIME).getTime(),
                shadowOf(alarmManager).getNextScheduledAlarm().getTriggerAtMs());

        // Removing id 7 cancels the only alarm.
        WZNotification.removeLocalNotificationByNotiId(7);
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());
    }

    @Test
    public void openUrlOpensAViewActivity() {
        // Unlike ASynBrowUrl, openURL starts the activity without the main looper being run.
        WZNotification.openURL("http://127.0.0.1/event");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/event"), view.getData());
    }
}
