/*
 * Checks how WZChannelUtils turns the emulated SIM into an operator constant, when it allows SMS,
 * and which channel it reports, by changing the shadow telephony state between calls.
 */
package wyd.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

import wyd.android.utils.WZChannelUtils;

public class ChannelTest extends GameHarness {
    private ShadowTelephonyManager telephony() {
        return shadowOf(activity.getSystemService(TelephonyManager.class));
    }

    /**
     * Sets only the operator code, leaving the SIM state the test chose, then asks for the
     * operator.
     */
    private int operatorFor(String code) {
        telephony().setSimOperator(code);
        return WZChannelUtils.checkOperator();
    }

    @Test
    public void operatorComesFromTheSimCode() {
        telephony().setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals(WZChannelUtils.SIM_OPERATOR_TELECOM, operatorFor("46003"));
        assertEquals(WZChannelUtils.SIM_OPERATOR_MOBLIE, operatorFor("46000"));
        assertEquals(WZChannelUtils.SIM_OPERATOR_UNICOM, operatorFor("46001"));
        assertEquals(WZChannelUtils.SIM_OPERATOR_UNKNOWN, operatorFor("31026"));

        // With no SIM the code is expected to be ignored: even a code that mapped to an operator
        // above now gives unknown.
        telephony().setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(WZChannelUtils.SIM_OPERATOR_UNKNOWN, operatorFor("46003"));
    }

    @Test
    public void smsNeedsAirplaneModeAndAKnownOperator() {
        telephony().setSimState(TelephonyManager.SIM_STATE_READY);
        telephony().setSimOperator("46000");
        // Airplane mode is off by default, so even a ready SIM with a known operator is expected
        // to block SMS.
        assertFalse(WZChannelUtils.isCanSendSMS());

        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertTrue(WZChannelUtils.isCanSendSMS());
        telephony().setSimOperator("31026");
        assertFalse(WZChannelUtils.isCanSendSMS());
    }

    @Test
    public void channelComesFromMmiapXml() {
        assertEquals("3003961234", WZChannelUtils.getMMIapChannel());
    }
}
