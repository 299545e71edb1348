package wyd.android.ui;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The activity set with setActivity is the class that the notification opens; when none is set in
 * this process, as after the process was killed, the app's launch activity is opened.
 */
public class WZAlarmService extends Service {
    private static NotificationManager m_manager = null;
    private static Activity m_activity = null;
    
    public static void setActivity(Activity ac) {
    	m_activity = ac;
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		System.out.println("WZAlarmService onStart");
		// A sticky restart of the service has no intent and nothing to post.
		if (intent == null) {
			return;
		}
		
		Bundle bundle = intent.getExtras();
		System.out.print(bundle);
		
		if(m_manager == null) {
			m_manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE); 
		}
		
		
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
		// stacking a new one.
		Intent intentActivity = m_activity != null ? new Intent(this, m_activity.getClass())
				: getPackageManager().getLaunchIntentForPackage(getPackageName());
		intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent,
		// updated each time.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity( this, 0, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT );

		Notification notification = new Notification(android.R.drawable.ic_dialog_alert, bundle.getString("content"), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.setLatestEventInfo(getApplicationContext(), bundle.getString("title"), bundle.getString("content"), pendingNotificationIntent);
		
		// The fixed id 0 makes each new notification replace the previous one.
		m_manager.notify(0, notification);
	}
}
