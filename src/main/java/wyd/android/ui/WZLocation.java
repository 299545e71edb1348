/*
 * Connects LocationAndroid to native code through static methods. setActivity must run first: it
 * passes the activity on, then creates and registers a Handler for location updates. Results reach
 * native code as JSON or address strings through callbackOnGLThread, which queues onDidFinish or
 * onDidFinishWithMessage on the Cocos2dx GL thread. getCurrentCoordinate instead returns its JSON
 * directly to the caller.
 */
package wyd.android.ui;

import android.app.Activity;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

import wyd.android.location.LocationAndroid;

public class WZLocation {
	private static final String TAG = "WZLocation";
	
	// Callback result codes
	private static final int RESULT_FALSE = 0;
	private static final int RESULT_TRUE = 1;
	
	private static final void printLog(String strContent)
	{
		if(strContent.length()>0)
		{
			Log.i(TAG, strContent);
		}
	}
	
	private native static void onDidFinish(final int result);
	private native static void onDidFinishWithMessage(final int result, final String message);

	private static Activity m_activity = null;
	private static Handler m_handler = null;
	
	public static void setActivity(Activity activity)
	{
		m_activity = activity;
		
		// Initialize Location.
		LocationAndroid.setActivity(m_activity);
		
		// Create a handler. 
		m_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
				// Location update.
				case LocationAndroid.MSGTYPE_LOCATIONUPDATE :
					
					// LocationAndroid sends MSGTYPE_LOCATIONUPDATE with a Location in msg.obj. It is
					// reported as JSON such as {"Longitude":116.4,"Latitude":39.9}.
					Location location = (Location)msg.obj;
					
					String strJson = "{" + "\"Longitude\":" + location.getLongitude() + "," +  "\"Latitude\":" + location.getLatitude() + "}";
					
					printLog("strJson: " + strJson);
					callbackOnGLThread(RESULT_TRUE, strJson);
					
					break;
				}
			}
		};
		
		// Register the handler to LocationAndroid instance.
		// Then LocationAndroid can send messge to this handler whenever location changes.		
		LocationAndroid.getInstance().registerHandler(m_handler);
	}
	
	public static void getCoordinate() {
		// Get Location coordinate on the UI thread.
		m_activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The code reads dLoc[0] as longitude, dLoc[1] as latitude and dLoc[2] as
				// altitude. The returned strings "" and "disable" mark the two cases with no
				// position.
				double[] dLoc = new double[3];
				String strLocation = LocationAndroid.getInstance().getCoordinate(dLoc);
				
				if(strLocation.equals(""))
				{
					String strJson = "{" + "\"Longitude\":" + 0 + "," +  "\"Latitude\":" + 0 + "}";
					printLog("strJson: " + strJson);
				}
				else if(strLocation.equals("disable"))
				{
					
					printLog("- -");
				}
				else
				{
					printLog("^ ^ " + strLocation +
							" Longitude " + dLoc[0] + 
							" Latitude " + dLoc[1] +
							" altitude" + dLoc[2]);
					
					String strJson = "{" + "\"Longitude\":" + dLoc[0] + "," +  "\"Latitude\":" + dLoc[1] + "}";
					printLog("strJson: " + strJson);
				}
				
			}
		});
		
	}

	/**
	 * Runs on the caller's thread and returns synchronously. "" or "disable" give
	 * {"result":"false"}; otherwise the result is, for example,
	 * {"result":"true","Longitude":116.4,"Latitude":39.9}, with the keys in no fixed order.
	 */
	public static String getCurrentCoordinate() {

		double[] dLoc = new double[3];
		String strLocation = LocationAndroid.getInstance().getCoordinate(dLoc);

		if(strLocation.equals(""))
		{
			//Failed
			return "{\"result\":\"false\"}";
		}
		else if(strLocation.equals("disable"))
		{

			return "{\"result\":\"false\"}";
		}
		else
		{
			//Succeed
			try {
				JSONObject obj = new JSONObject();
				obj.put("result", "true");
				obj.put("Longitude", dLoc[0]);
				obj.put("Latitude", dLoc[1]);
				return obj.toString();

			} catch (Exception e) {
				// JSONObject.put rejects NaN and infinite doubles with a JSONException, which also
				// leads to the false result.
				return "{\"result\":\"false\"}";
			}
		}

	}
	
	public static void getlocation(final double dLongitude, final double dLatitude) {
		
		// Get current address on the UI thread.
		m_activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// getAddress takes latitude first: longitude 116.4 and latitude 39.9 give
				// "39.9,116.4". An empty answer is reported as RESULT_FALSE with a message.
				String strLatLng = dLatitude + "," + dLongitude;					
				String strAddress = LocationAndroid.getInstance().getAddress(strLatLng);
				
				if(strAddress.equals(""))
				{
					// Callback at gl thread with a output string, which indicates the failure.
					callbackOnGLThread(RESULT_FALSE, "Please check network state");
				}
				else
				{
					printLog("strAddress: " + strAddress);
					
					// Callback at gl thread with a output string, which indicates the address of current location.
					callbackOnGLThread(RESULT_TRUE, strAddress);
				}						
			}
		});
	}

	public static void stopLocation() {
		
		LocationAndroid.getInstance().stopListener();
	}
	
	public static boolean isRunning() {
		return LocationAndroid.getInstance().isRunning();
	}
	
	private static class WZCallbackRunnable implements Runnable {
		
		private int m_result;
		private String m_message;
		
		public WZCallbackRunnable(int result, final String msg) {
			m_result = result;
			m_message = msg;
		}
		
		@Override
		public void run() {
			// A null or empty message selects the result-only callback. getlocation always passes
			// a non-empty message, so it always reaches onDidFinishWithMessage.
			if ((m_message != null) && (m_message.length() > 0)) {
				WZLocation.onDidFinishWithMessage(m_result, m_message);
			} else {
				WZLocation.onDidFinish(m_result);
			}
		}
	}
	
	private static void callbackOnGLThread(int result, final String message) {
		// If setActivity never ran, or the activity is not a Cocos2dxActivity, the callback is
		// dropped without notice.
		if ((m_activity != null) && (m_activity instanceof Cocos2dxActivity)) {
			Cocos2dxActivity activity = (Cocos2dxActivity)m_activity;
			activity.runOnGLThread(new WZCallbackRunnable(result, message));
		}
	}
}
