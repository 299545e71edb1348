/*
 * Posts and cancels one status-bar notification for the app and can pull the notification panel
 * open. showNotification stores the title, text, icon and link in fields, and NotifyFunc builds
 * the notification from them. The link is stored and logged but not placed into the notification.
 * Every post and cancel uses id 0, so a new post replaces the one shown, and the given activity
 * supplies the system services and the class that a tap relaunches.
 */
package wyd.android.push.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;

public class NotificationUtil {

	private final static String TAG = "NotificationUtil";
	private static final void PrintLog( String strContent ) { 
		if( strContent.length() > 0 ) Log.i(TAG,strContent);
	}
	
	private Activity activity; 
	public NotificationUtil( Activity activity ) {
		PrintLog( activity.toString() );
		PrintLog( activity.getApplicationContext().toString() );
		PrintLog( activity.getClass().toString() );
		PrintLog( activity.toString() );
		this.activity = activity;
	}
	
	
	public void showNotification( String strTitle, String strContent,int iIcon,String strLink )	{
		PrintLog( "ShowNotification" );
		this.strTitle = strTitle;
		this.strContent = strContent;
		this.iIcon = iIcon;
		this.strLink = strLink;
		PrintLog( "Title: " + this.strTitle );
		PrintLog( "Content: " + this.strContent );
		PrintLog( "Icon: " + this.iIcon );
		PrintLog( "Link: " + this.strLink );
		NotifyFunc(true); 
	}

	public void cancelNotification() { 
		PrintLog( "cancelNotification" );
		NotifyFunc(false); 
	}


	
	/**
	 * Static, so the badge number keeps rising across instances: the first post shows 1, the next
	 * 2, and cancelling does not reset it.
	 */
	private static int iNumbers = 0;
	private int iId = 0;
	private String strTitle = "";
	private String strContent = "";
	private int iIcon = 0;
	private String strLink = "";
	
	private void NotifyFunc( boolean bSend ) {
		NotificationManager notifyMgr =  (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
		if( bSend ) {
			// The intent targets the given activity class as a launcher entry; NEW_TASK with
			// RESET_TASK_IF_NEEDED brings its task forward much as tapping the app icon does.
			Notification notification = new Notification( iIcon, strTitle, System.currentTimeMillis());
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setClass(activity.getApplicationContext(), activity.getClass() );

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);
			notification.setLatestEventInfo( activity, strTitle, strContent, pendingIntent);			
			// 此旗標表示，當點"了"這個notification，即自動將這個notification刪除
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// 此旗標表示，這個notification不應該被刪除
			notification.flags |= Notification.FLAG_NO_CLEAR; 
			
			notification.number = ( ++iNumbers );
			PrintLog( "notification.number: " + iNumbers );
			// The pattern alternates off and on in milliseconds: wait 100, vibrate 250, pause 500,
			// vibrate 500.
			notification.vibrate = new long[]{100, 250, 500, 500 };

			notifyMgr.notify( iId, notification); 
		} else notifyMgr.cancel(iId);
	}
	
	/**
	 * 自動滑開Notifications bar
	 */
	public void expandNotify() {

		int currentApiVersion = Build.VERSION.SDK_INT;
		try {
			@SuppressWarnings("WrongConstant")
			Object service = activity.getSystemService("statusbar");
			Class<?> statusbarManager = Class
					.forName("android.app.StatusBarManager");
			Method expand = null;
			if (service != null) {
				// API 16 (JELLY_BEAN) and below use the hidden expand method, and newer levels use
				// expandNotificationsPanel. A missing service skips both, and any reflection
				// failure is only printed.
				if (Build.VERSION_CODES.JELLY_BEAN >= currentApiVersion) {
					expand = statusbarManager.getMethod("expand");
				} else {
					expand = statusbarManager
							.getMethod("expandNotificationsPanel");
				}
				expand.setAccessible(true);
				expand.invoke(service);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
}
