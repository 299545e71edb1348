/*
 * Schedules and cancels local notifications with AlarmManager, using static state that callers
 * fill in first through setPushTimeWithString, setPushContent, setTitle and setNotiId before
 * calling scheduleLocalNotification. The alarm reaches WZAlarmReceiver, which starts
 * WZAlarmService to post the notification. setActivity must run first, because every method that
 * builds an intent uses m_activity.
 */
package wyd.android.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WZNotification {
	private static long m_time;
	private static int m_id;
	private static PendingIntent pendingIntent;
	private static Activity m_activity;
	/**
	 * Shared by every schedule call, so a title or content stays until it is set again.
	 */
	private static Bundle m_bundle = new Bundle();
	
	public static void setActivity(Activity activity) {
		m_activity = activity;
		WZAlarmService.setActivity(activity);
	}
	
	public static void setPushTimeWithString(String time) {
		try {
			// Parsed in the device's default time zone. If parsing throws, m_time keeps its last
			// value, which is 0 before any success.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = dateFormat.parse(time);
			System.out.println("=========== 日期格式化成毫秒输出 ============");
			System.out.println(date.getTime());
			m_time = date.getTime();
		}catch (Exception e) {
			System.out.println("setPushTimeWithString throw exception: " + e.getMessage());
		}
	}
		
	public static void setPushContent(String content) {
		m_bundle.putString("content", content);
	}
	
	public static void setNotiId(int key) {
		System.out.println("setNotiId key=" + key);
		m_id = key;
	}
	
	public static boolean scheduleLocalNotification() {
		Intent intent = new Intent(m_activity, WZAlarmReceiver.class);
        intent.putExtras(m_bundle);
        
		System.out.print(m_bundle);
		
        // m_id is the request code, so removeLocalNotificationByNotiId with the same key matches
        // this alarm; FLAG_UPDATE_CURRENT puts the new title and content into an existing one.
        pendingIntent = PendingIntent.getBroadcast(m_activity, m_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);
        // RTC fires at the wall-clock time in m_time and does not wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, m_time, pendingIntent);
		System.out.println("scheduleLocalNotification MSG_NOTIFY");
		return true;
	}
	
	public static void removeLocalNotificationByNotiId(int key) {
		System.out.println("removeLocalNotificationByNotiId key=" + key);
		AlarmManager am;
		am = (AlarmManager) m_activity.getSystemService(Context.ALARM_SERVICE);  
		Intent intent = new Intent(m_activity, WZAlarmReceiver.class);
		// Matches by request code and by the receiver intent while ignoring extras, so key must
		// equal the id used when scheduling.
		PendingIntent pi = PendingIntent.getBroadcast(m_activity, key, intent, 0);  
		am.cancel(pi);
	}
	
	public static void setTitle(String title) {
		m_bundle.putString("title", title);
	}
	
	public static void openURL(String url) {
		Uri uri = Uri.parse(url);
		m_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
