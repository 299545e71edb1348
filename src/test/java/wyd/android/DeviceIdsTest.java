/*
 * Checks the two device ids WydCommonUtil reports with and without the phone-state permission, the
 * screen part of its private device query, and that browsing a URL starts a view activity.
 */
package wyd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

import wyd.android.utils.UUIDS;
import wyd.android.utils.WydCommonUtil;

public class DeviceIdsTest extends GameHarness {
    @Test
    public void withoutPhoneStateBothIdsAreTheKeptUuid() throws Exception {
        String uuid = UUIDS.getUUID();
        // The harness's activity start has already run init, and a UUID is expected to exist by
        // then.
        assertFalse(uuid.isEmpty());
        assertEquals(uuid, WydCommonUtil.getUUID());
        assertEquals(uuid, WydCommonUtil.GetOldUDID());

        // A second init must not make a new id.
        WydCommonUtil.init(activity, activity);
        assertEquals(uuid, WydCommonUtil.getUUID());
        assertEquals(uuid, WydCommonUtil.GetOldUDID());
    }

    @Test
    public void withPhoneStateIdsComeFromTheDeviceAndTheKeptAddress() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setDeviceId("867530900000001");
        shadowOf(telephony).setDeviceSoftwareVersion("07");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(activity.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);

        WydCommonUtil.init(activity, activity);
        // Device id plus software version is 17 characters; three copies make 51 and the first 40
        // are kept.
        assertEquals("86753090000000107".repeat(3).substring(0, 40), WydCommonUtil.GetOldUDID());
        // Device id plus MAC address is 32 characters; two copies make 64, cut to 40.
        assertEquals("867530900000001aa:bb:cc:dd:ee:ff".repeat(2).substring(0, 40), WydCommonUtil.getUUID());
        File kept = new File(activity.getFilesDir(), "document/gamedata.arc");
        // The MAC address is also expected in this file under the app's files directory.
        assertEquals("aa:bb:cc:dd:ee:ff", new String(Files.readAllBytes(kept.toPath()), "UTF-8"));
    }

    @Test
    public void deviceQueryKeepsEachValueAfterItsKey() throws Exception {
        // getDevice is private, so it is called by reflection.
        Method getDevice = WydCommonUtil.class.getDeclaredMethod("getDevice");
        getDevice.setAccessible(true);
        DisplayMetrics screen = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(screen);
        String query = (String) getDevice.invoke(null);
        assertTrue(query, query.endsWith("&width=" + screen.widthPixels + "&height=" + screen.heightPixels));
    }

    @Test
    public void browsingAUrlOpensAViewActivity() {
        WydCommonUtil.ASynBrowUrl("http://127.0.0.1/help");
        // ASynBrowUrl is expected to post its work to the main looper, so the activity starts only
        // after the looper runs.
        idleMainLooper();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/help"), view.getData());
    }
}
