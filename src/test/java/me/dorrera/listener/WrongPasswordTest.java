package me.dorrera.listener;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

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

    /** J7's error path: the key is rejected in the handshake, so the table is flagged; then the next network. */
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

            // The attempt is over: the next scan starts another, on the network not yet tried.
            File scan = File.createTempFile("scan", ".csv");
            Files.write(scan.toPath(), Arrays.asList("CityWifi,aa:bb:cc:dd:ee:01,[WPA2-PSK-CCMP][ESS],-40,2412",
                    "CityWifi-Park,aa:bb:cc:dd:ee:02,[WPA2-PSK-CCMP][ESS],-60,2437"));
            HostExample.scan(context, scan.getPath());
            boolean parkAdded = false;
            for (int i = 0; i < 100 && !parkAdded; i++) {
                HostExample.idle();
                for (WifiConfiguration configuration : wifi.getConfiguredNetworks())
                    parkAdded |= "\"park-secret-2\"".equals(configuration.preSharedKey);
            }
            assertTrue(parkAdded);
        } finally {
            server.stop();
        }
    }
}
