package me.dorrera.listener;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import me.dorrera.example.HostExample;
import me.dorrera.storage.CaptiveCache;
import me.dorrera.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {

    /** J7's error path: the key is rejected in the handshake, so the table is flagged. */
    @Test
    public void aDropDuringTheHandshakeFlagsThePasswordAndTheNetwork() throws Exception {
        ApiServer server = new ApiServer(0, "stubs/networks.csv");
        try {
            Context context = HostExample.withBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
            HostExample host = new HostExample();
            host.configure(context, "stubs/scan.csv");
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            for (SupplicantState state : new SupplicantState[] {SupplicantState.FOUR_WAY_HANDSHAKE, SupplicantState.DISCONNECTED}) {
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID("CityWifi");
                shadowOf(info).setBSSID(host.added.BSSID);
                shadowOf(info).setSupplicantState(state);
                shadowOf(wifi).setConnectionInfo(info);
                HostExample.broadcast(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
            }
            for (int i = 0; i < 20; i++)
                HostExample.idle();
            assertTrue(context.getSharedPreferences("SDK", 0).getLong("TIMESTAMP_PWD_FAILURE", 0) > 0);
            assertTrue(CaptiveCache.entries.containsKey(host.added.BSSID));
        } finally {
            server.stop();
        }
    }
}
