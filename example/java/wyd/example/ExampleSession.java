package wyd.example;

import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import game.NativeCalls;
import geocoding.GeocodingServer;
import wyd.android.ui.WYDWebView;
import wyd.android.ui.WZLocation;
import wyd.android.utils.DeviceHelper;
import wyd.android.utils.ExpansionFileHelper;
import wyd.android.utils.WZChannelUtils;
import wyd.android.utils.WydCommonUtil;

/**
 * A short session of the game under Robolectric (the Android host): it starts the game activity,
 * makes a few of the calls the game's C++ makes, and prints what comes back and what the game's
 * native side received. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleSession {
    @Test
    public void session() throws Exception {
        // getlocation near the end asks this server for the address, so it has to be running
        // before that call.
        GeocodingServer.start();
        // setup() runs onCreate, which hands the activity to every bridge; every static call below
        // depends on that having happened.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        System.out.println("== game session ==");
        System.out.println("device id: " + WydCommonUtil.getUUID());
        System.out.println("expansion file: " + ExpansionFileHelper.generateSaveFileName());
        System.out.println("SIM operator: " + WZChannelUtils.checkOperator());

        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLongitude(116.4);
        fix.setLatitude(39.9);
        // The provider has to be enabled before the fix is simulated, or getCurrentCoordinate
        // answers result false.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(fix);
        System.out.println("getCurrentCoordinate: " + WZLocation.getCurrentCoordinate());
        WZLocation.getlocation(116.4, 39.9);

        DeviceHelper.copy2Clipboard("copied by the game");
        WYDWebView.openWebWithLocalFile(0, 0, 480, 320, "notice.html", "");
        WYDWebView.closeWebView();
        // Runs what the bridges posted to the main looper, so their native calls are recorded
        // before NativeCalls is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("native side received:");
        System.out.print(NativeCalls.take());
    }
}
