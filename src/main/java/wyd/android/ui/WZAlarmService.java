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
 * Depends on setActivity having been called in this process. The activity supplies the
 * notification service and the class that the notification opens.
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
		
		Bundle bundle = intent.getExtras();
		System.out.print(bundle);
		
		if(m_manager == null) {
			m_manager = (NotificationManager)m_activity.getSystemService(Context.NOTIFICATION_SERVICE); 
		}
		
		
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward instead of
		// stacking a new one.
		Intent intentActivity = new Intent(m_activity, m_activity.getClass());
		intentActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes all notifications share one PendingIntent,
		// updated each time.
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity( m_activity, 0, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT );

		Notification notification = new Notification(17301543, bundle.getString("content"), System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_ALL;
		notification.setLatestEventInfo(getApplicationContext(), bundle.getString("title"), bundle.getString("content"), pendingNotificationIntent);
		
		// The fixed id 0 makes each new notification replace the previous one.
		m_manager.notify(0, notification);
	}
}
