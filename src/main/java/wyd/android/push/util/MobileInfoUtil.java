/*
 * Static helpers that query Android system services: one returns the telephony device identifier,
 * the other reports whether an active network is both available and connected.
 */
package wyd.android.push.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class MobileInfoUtil {

	private final static String TAG = "MobileInfoUtil";
	private static final void printLog( String strContent ) { 
		if( strContent.length() > 0 ) Log.i(TAG,strContent);
	}

	private MobileInfoUtil() {}
	
	// 取得手機的IMEI碼
	public static String getIMEI( Context context ) {
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// The device model is only logged; the returned value is whatever getDeviceId gives.
		String strIMEI = telephonyManager.getDeviceId(); 
		printLog( "MODEL: " + Build.MODEL );		
		return strIMEI;
	}
	// 取得Network State
	public static boolean getNetState( Context context ) {
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when there is no active network, when it is not available, or when it is
		// not in the connected state; true needs all three checks to pass.
		if( connManager.getActiveNetworkInfo() != null ) {
		      NetworkInfo info = connManager.getActiveNetworkInfo();
		      if (info == null || !info.isAvailable()) return false;
		      printLog( "Network State: " + info.getState().toString() );
		      if( info.isConnected() == true ) return true;
		}
		return false;
	} 
	
}
