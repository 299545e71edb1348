/*
 * Supplies the device location through a shared instance. getCoordinate first tries an optional
 * listener class that setActivity loads by name. Without that class, it reads the last known GPS
 * or network fix from LocationManager and registers listeners for later fixes. Every fix, from
 * that read or from a later listener callback, goes through updateLocation, which stores the
 * coordinates, posts a message to any registered Handler and marks tracking as running.
 * setActivity must run first, because both the LocationManager path and the connectivity checks
 * need the activity. getAddress and getLatlng send geocoding queries by HTTP POST and return the
 * raw response text.
 */
package wyd.android.location;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 本类提供了获取GPS定位的方法
 *
 *
 */
public class LocationAndroid {
    private static final String TAG = "LocationAndroid";
    /**
     * When non-null, getCoordinate, stopListener and isRunning call methods of this class by
     * reflection instead of using LocationManager.
     */
    private static Class g_wydLocationListener = null;

    /**
     * Only non-empty text is logged; a null argument throws, because length() is called on it.
     */
    private static final void printLog(String strContent)
    {
        if (strContent.length() > 0)
        {
            Log.i(TAG, strContent);
        }
    }

    public LocationAndroid()
    {

    }

    /**
     * Created eagerly. The constructor is still public, and the coordinates, listeners and handler
     * belong to each instance, while the activity and the reflected class are static and shared.
     */
    private static LocationAndroid locationAndroid = new LocationAndroid();

    //static Singleton getInstance() method
    public static synchronized LocationAndroid getInstance()
    {
        return locationAndroid;
    }

    /**
     * Static, so one activity serves every instance; it is written only by setActivity.
     */
    private static Activity m_activity = null;
    /**
     * Assigned each time getCoordinate reaches the LocationManager path. stopListener checks it
     * for null, so stopping before any lookup skips removeUpdates.
     */
    private  LocationManager m_locationManager;

    public static void setActivity(Activity activity)
    {
        m_activity = activity;
        // Any failure to load the class leaves the field null, so later calls fall back to
        // LocationManager.
        try {
            g_wydLocationListener = Class.forName("com.wyd.baidulocation.WydBDLocationListener");
        } catch (Exception e) {
            g_wydLocationListener = null;
        }
    }

    /**
     * Set true by updateLocation on each fix and false by stopListener; isRunning returns it when
     * no reflected class gives a Boolean.
     */
    private boolean m_bRunning = false;
    /**
     * Passed to requestLocationUpdates as the minimum time in milliseconds and the minimum
     * distance in meters between updates.
     */
    private static final int INTERVAL_TIME = 1000;
    private static final int INTERVAL_DISTANCE = 1;

    /**
     * These stay zero until a fix arrives; both updateLocation and the reflected branch of
     * getCoordinate overwrite them.
     */
    private double m_dLongitude = 0;
    private double m_dLatitude = 0;
    private double m_dAltitude = 0;

    /**
     * Used as Message.what for every message sendMsg posts; msg.obj carries the Location itself.
     */
    public static final int MSGTYPE_LOCATIONUPDATE = 1;
    private Handler msgHandler = null;

    /**
     * Replaces any earlier handler; passing null stops update messages.
     */
    public void registerHandler(Handler handler)
    {
        msgHandler = handler;
    }

    private void sendMsg(Location location)
    {
        if (msgHandler != null)
        {
            Message msg = new Message();
            msg.what = LocationAndroid.MSGTYPE_LOCATIONUPDATE;
            msg.obj = location;
            msgHandler.sendMessage(msg);
        }
    }

    /**
     * Called from getCoordinate and from both listeners' onLocationChanged. It stores the values
     * before posting the message, so a handler that reads the fields sees the new fix.
     */
    private void updateLocation(Location location)
    {
        m_dLongitude = location.getLongitude();
        m_dLatitude = location.getLatitude();
        m_dAltitude = location.getAltitude();

        sendMsg(location);

        m_bRunning = true;
        printLog("curLocation: Longitude = "+m_dLongitude+", Latitude = "+m_dLatitude+", Altitude = "+m_dAltitude);
    }


    /**
     * dLatLngArray needs at least three slots and receives longitude, latitude and altitude in
     * that order, while the returned string is latitude first. For example, a fix at latitude 31.2
     * and longitude 121.5 fills [121.5, 31.2, altitude] and returns "31.2,121.5". It returns ""
     * when no fix is available.
     */
    public String getCoordinate(double dLatLngArray[])
    {
        Log.i(TAG, "g_wydLocationListener is " + (g_wydLocationListener == null ? "NULL" : g_wydLocationListener.toString()));
        if (g_wydLocationListener != null) {
            // invoke by reflection
            try {
                Method method_getLocation = g_wydLocationListener.getMethod("getLocation");
                // The reflected getLocation result must be a JSON string with longitude, latitude
                // and altitude keys. A missing key throws into the catch, and a non-string result
                // falls through, and both cases return "".
                Object result = method_getLocation.invoke(g_wydLocationListener);
                Log.i(TAG, "isRunning " + result.toString());

                if (result != null && result instanceof String) {
                    JSONObject json = new JSONObject(result.toString());
                    m_dLongitude = json.getDouble("longitude");
                    m_dLatitude = json.getDouble("latitude");
                    m_dAltitude = json.getDouble("altitude");
                    dLatLngArray[0] = json.getDouble("longitude");
                    dLatLngArray[1] = json.getDouble("latitude");
                    dLatLngArray[2] = json.getDouble("altitude");
                    return json.getString("latitude") + "," + json.getString("longitude");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Once the reflected class is present, LocationManager is never consulted, even if the
            // reflective call failed.
            return "";
        }


        if (m_activity == null)
        {
            printLog("m_activity is null");
            return "";
        }

        printLog("start getting Coordinate");
        m_locationManager = (LocationManager) m_activity.getSystemService(Context.LOCATION_SERVICE);


        // GPS is tried first; the network provider is tried only when GPS is disabled or has no
        // cached fix.
        String strProvider = LocationManager.GPS_PROVIDER;
        if (m_locationManager.isProviderEnabled(strProvider))
        {
            Location location = m_locationManager.getLastKnownLocation(strProvider);
            // Registration happens before the null check, so later fixes still reach
            // updateLocation through the listener even when this call returns "".
            m_locationManager.requestLocationUpdates(strProvider, INTERVAL_TIME, INTERVAL_DISTANCE, gpsLocationListener);
            if (location != null)
            {
                printLog("Method 1: GPS_PROVIDER");
                updateLocation(location);
                dLatLngArray[0] = m_dLongitude;
                dLatLngArray[1] = m_dLatitude;
                dLatLngArray[2] = m_dAltitude;
                return m_dLatitude+","+m_dLongitude;
            }
        }

        // When this point is reached after GPS had no cached fix, the GPS listener is still
        // registered, so both listeners can feed updateLocation.
        strProvider = LocationManager.NETWORK_PROVIDER;
        if (m_locationManager.isProviderEnabled(strProvider))
        {
            Location location = m_locationManager.getLastKnownLocation(strProvider);
            m_locationManager.requestLocationUpdates(strProvider, INTERVAL_TIME, INTERVAL_DISTANCE, netLocationListener);
            if (location != null)
            {
                printLog("Method 2: NETWORK_PROVIDER");
                updateLocation(location);
                dLatLngArray[0] = m_dLongitude;
                dLatLngArray[1] = m_dLatitude;
                dLatLngArray[2] = m_dAltitude;
                return m_dLatitude+","+m_dLongitude;
            }
        }

        // Neither provider had a cached fix. Any registered listener may still fill the fields
        // later, and isRunning reports that.
        return "";
    }


    /**
     * Only onLocationChanged changes state; null locations are ignored and the other callbacks
     * just log.
     */
    private final LocationListener gpsLocationListener = new LocationListener() {
        public void onStatusChanged(String provider, int status, Bundle extras) {
            printLog("### GPS ### onStatusChanged, provider="+provider+", status="+status);
        }

        public void onProviderEnabled(String provider) {
            printLog("### GPS ### onProviderEnabled: "+provider);
        }

        public void onProviderDisabled(String provider) {
            printLog("### GPS ### onProviderDisabled: "+provider);
        }

        public void onLocationChanged(Location location) {
            printLog("### GPS ### onLocationChanged");
            if (location != null)
            {
                updateLocation(location);
            }
        }
    };

    /**
     * Matches the GPS listener except for its log tag. It is a separate object so that
     * stopListener can remove each registration.
     */
    private final LocationListener netLocationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            printLog("### NET ### onStatusChanged, provider="+provider+", status="+status);
        }

        @Override
        public void onProviderEnabled(String provider) {
            printLog("### NET ### onProviderEnabled: "+provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            printLog("### NET ### onProviderDisabled: "+provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            printLog("### NET ### onLocationChanged");
            if (location != null)
            {
                updateLocation(location);
            }
        }
    };


    /**
     * Stops the reflected source, if any, and unregisters both LocationManager listeners. The
     * running flag is cleared in all cases, even before any lookup.
     */
    public void stopListener()
    {
        if (g_wydLocationListener != null) {
            try {
                Method method_stop = g_wydLocationListener.getMethod("stop");
                method_stop.invoke(g_wydLocationListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (m_locationManager != null)
        {
            m_locationManager.removeUpdates(gpsLocationListener);
            m_locationManager.removeUpdates(netLocationListener);
        }

        m_bRunning = false;
    }


    /**
     * 返回GPS定位是否在工作
     * */
    public boolean isRunning()
    {
        if (g_wydLocationListener != null) {
            try {
                Method method_isRunning = g_wydLocationListener.getMethod("isRunning");
                // Only a Boolean result decides the answer; any other result or exception falls
                // back to m_bRunning.
                Object o = method_isRunning.invoke(g_wydLocationListener);
                Log.i(TAG, "isRunning " + o.toString());
                if (o!=null && o instanceof Boolean) {
                    return ((Boolean)o).booleanValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return m_bRunning;
    }


    /**
     * Returns true only when an activity is set and the active network is available and connected.
     * Without an activity, it reports no network.
     */
    private boolean getNetState()
    {
        if (m_activity == null)
        {
            return false;
        }

        ConnectivityManager connectivity = (ConnectivityManager) m_activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity.getActiveNetworkInfo()!=null)
        {
            NetworkInfo active = connectivity.getActiveNetworkInfo();
            if (active !=null && active.isAvailable())
            {
                printLog("Network State: " + active.getState().toString());
                if (active.isConnected())
                {
                    return true;
                }
            }
        }
        return false;
    }

    private String getAddressByGeoPoint(Location location)
    {
        if (!getNetState())
        {
            printLog("network is not available");
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        Geocoder geocoder = new Geocoder(m_activity.getBaseContext(), Locale.getDefault());
        List<Address> lstAddr = null;
        try
        {
            lstAddr = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

        } catch (IOException e)
        {
            printLog("Exception: " + e.getMessage());
        }
        if (lstAddr != null && lstAddr.size() > 0)
        {
            Address addr = lstAddr.get(0);

            if (addr.getAddressLine(1) != null)
            {
                stringBuilder.append(addr.getAddressLine(1)).append(" ");
            }
            if (addr.getAddressLine(2) != null)
            {
                stringBuilder.append(addr.getAddressLine(2)).append(" ");
            }
            // The leading space plus the space after each line gives two spaces before the ± sign.
            stringBuilder.append(" ±").append(location.getAccuracy()).append("米");

        }
        printLog("stringBuilder: "+stringBuilder.toString());
        return stringBuilder.toString();
    }


    /**
     * Map values are cast to String outside the try, so a non-string value throws. Caught request
     * failures leave the result null, and getValues treats null as an empty answer.
     */
    private HttpResponse post(Map<String, Object> params, String url){
        printLog("post, URL="+url);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        //设置请求字符串编码
        httpPost.addHeader("charset", "UTF-8");
        // Declares a UTF-8 form body, which matches the UTF-8 encoding given to
        // UrlEncodedFormEntity below.
        httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

        HttpResponse httpResponse = null;
        if(params != null && params.size()>0){
            List<NameValuePair> nameValuepairs = new ArrayList<NameValuePair>();
            for(String key : params.keySet()){
                nameValuepairs.add(new BasicNameValuePair(key, (String)params.get(key)));
            }
            try {
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuepairs, "UTF-8"));
                httpResponse = httpClient.execute(httpPost);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }else{
            try {
                httpResponse = httpClient.execute(httpPost);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return httpResponse;
    }


    /**
     * Returns the raw response body. It returns "" when offline, when post gives null or when
     * reading the body fails.
     */
    private String getValues(Map<String, Object> params, String url) {
        if (!getNetState())
        {
            printLog("network is not available");
            return "";
        }
        String values = "";
        HttpResponse response = post(params, url);
        if(response != null){
            try {
                values = EntityUtils.toString(response.getEntity());
                response.removeHeaders("operator");
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        printLog("Response: "+values);
        return values;
    }


    /**
     * Sends a GET request and parses the body as JSON. It then looks up the address of the first
     * "results" entry. It returns early when offline, and any exception is printed and swallowed.
     */
    private void getLocationFromNet(String strUrl)
    {
        if (!getNetState())
        {
            printLog("network is not available");
            return;
        }

        try {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(strUrl);
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);
            printLog("getLocationFromNet: "+result);
            JSONObject jo = new JSONObject(result);

            JSONArray jArray = jo.optJSONArray("results");
            if (jArray != null)
            {
                printLog("jsonresult: "+jo.toString());
                jArray.optJSONObject(0).optString("address");
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

    }


    /**
     * strLatLng takes the "latitude,longitude" form that getCoordinate returns. The geocoding JSON
     * comes back as unparsed text, or "" on failure.
     */
    public String getAddress(String strLatLng)
    {
        String strUrl = "http://maps.google.com/maps/api/geocode/json?latlng=" + strLatLng + "&language=zh-CN&sensor=false";
        return getValues(null, strUrl);
    }

    public String getLatlng(String strAddress)
    {
        // strAddress is URL-encoded, so spaces and non-ASCII characters make a valid URL.
        String strUrl = "http://maps.google.com/maps/api/geocode/json?address=" + Uri.encode(strAddress) + "&language=zh-CN&sensor=false";
        // Like getAddress, the geocoding JSON comes back unparsed, or "" when offline or on
        // failure.
        return getValues(null, strUrl);
    }
}
