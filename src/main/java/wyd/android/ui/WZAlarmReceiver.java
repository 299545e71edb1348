/*
 * Handles an alarm broadcast by starting WZAlarmService with the same extras, such as the title
 * and content set by WZNotification, so that the service can post the notification.
 */
package wyd.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class WZAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("WZAlarmReceiver onReceive");
		
		Bundle bundle = intent.getExtras();
		System.out.print(bundle);    
		 
		Intent alarmService = new Intent(context, WZAlarmService.class); 
		alarmService.putExtras(bundle);

		context.startService(alarmService);
	}
}
