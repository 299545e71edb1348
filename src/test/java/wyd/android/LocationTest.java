/*
 * Checks WZLocation and LocationAndroid against the shadow location manager and the geocoding
 * server the test starts: the reverse lookup handed to the game, forward lookups by name, the
 * offline message, and coordinates from a simulated GPS fix. Results reach the game as
 * onDidFinishWithMessage calls, with 1 for success and 0 for failure, read back through
 * NativeCalls.take.
 */
package wyd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import game.NativeCalls;
import geocoding.GeocodingServer;
import wyd.android.location.LocationAndroid;
import wyd.android.ui.WZLocation;

public class LocationTest extends GameHarness {
    private LocationManager locationManager;

    /**
     * Both providers are on in every test; the last test turns them off itself.
     */
    @Before
    public void setUpProviders() {
        locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private void setGpsFix(double longitude, double latitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(longitude);
        fix.setLatitude(latitude);
        shadowOf(locationManager).simulateLocation(fix);
    }

    @Test
    public void addressForCoordinatesReachesTheGame() throws Exception {
        GeocodingServer.start();
        // Longitude comes before latitude in this call.
        WZLocation.getlocation(116.4, 39.9);
        String call = NativeCalls.take();
        String prefix = "WZLocation.onDidFinishWithMessage(1, ";
        assertTrue(call, call.startsWith(prefix));
        // Cuts the prefix and the trailing bracket and newline to leave the JSON body.
        JSONObject body = new JSONObject(call.substring(prefix.length(), call.length() - 2));
        assertEquals("OK", body.getString("status"));
        assertEquals("Beijing, CN", body.getJSONArray("results").getJSONObject(0).getString("formatted_address"));

        // getLatlng returns the lookup's JSON as a string at once.
        JSONObject found = new JSONObject(LocationAndroid.getInstance().getLatlng("Guangzhou"));
        JSONObject location = found.getJSONArray("results").getJSONObject(0)
                .getJSONObject("geometry").getJSONObject("location");
        assertEquals(23.11667, location.getDouble("lat"), 1e-9);
        assertEquals(113.25, location.getDouble("lng"), 1e-9);
        // A name with a space and a non-ASCII letter must still be found.
        JSONObject spaced = new JSONObject(LocationAndroid.getInstance().getLatlng("São Paulo"));
        assertEquals(-23.5475, spaced.getJSONArray("results").getJSONObject(0)
                .getJSONObject("geometry").getJSONObject("location").getDouble("lat"), 1e-9);
        // An unknown name gives the ZERO_RESULTS status rather than an error.
        assertEquals("ZERO_RESULTS", new JSONObject(LocationAndroid.getInstance().getLatlng("Nowhereville")).getString("status"));
    }

    @Test
    public void offlineAddressTellsTheGameToCheckTheNetwork() {
        // With no active network the lookup fails at once with code 0; no server is started here.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        WZLocation.getlocation(116.4, 39.9);
        assertEquals("WZLocation.onDidFinishWithMessage(0, Please check network state)\n", NativeCalls.take());
    }

    @Test
    public void coordinatesFromAFixNoFixOrNoProvider() throws Exception {
        // Providers are on but no fix exists yet.
        assertEquals("{\"result\":\"false\"}", WZLocation.getCurrentCoordinate());

        setGpsFix(116.4, 39.9);
        JSONObject json = new JSONObject(WZLocation.getCurrentCoordinate());
        // result is the string true, not a boolean, and the keys start with capitals.
        assertEquals("true", json.getString("result"));
        assertEquals(116.4, json.getDouble("Longitude"), 1e-9);
        assertEquals(39.9, json.getDouble("Latitude"), 1e-9);
        // Runs whatever the fix posted and drops its native calls, so the next take sees only
        // getCoordinate's.
        idleMainLooper();
        NativeCalls.take();

        WZLocation.getCoordinate();
        idleMainLooper();
        assertEquals("WZLocation.onDidFinishWithMessage(1, {\"Longitude\":116.4,\"Latitude\":39.9})\n",
                NativeCalls.take());
        // Updates keep running after the answer until stopLocation.
        assertTrue(WZLocation.isRunning());
        WZLocation.stopLocation();
        assertFalse(WZLocation.isRunning());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off the answer is false even though a fix was simulated earlier.
        assertEquals("{\"result\":\"false\"}", WZLocation.getCurrentCoordinate());
    }
}
