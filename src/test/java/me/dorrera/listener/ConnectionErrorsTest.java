/*
 * Drives both auto-connect error paths through the host example against a local API server. After
 * configure adds the first network, a two-network scan is replayed until a configuration holding
 * the second network's key appears. This shows that the first attempt ended without connecting. A
 * handshake followed by a disconnect on that second network is then broadcast. The test expects a
 * stored password-failure timestamp and that network's BSSID in the captive cache.
 */
package me.dorrera.listener;

import static org.junit.Assert.assertFalse;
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
public class ConnectionErrorsTest {

    /**
     * The auto-connect error paths: an attempt that never connects times out, and the next scan
     * tries the other network; its key is rejected in the handshake, so the network and the table
     * are flagged.
     */
    @Test
    public void aTimedOutAttemptMakesWayForTheNextWhoseRejectedKeyIsFlagged() throws Exception {
        ApiServer server = new ApiServer(0, "stubs/networks.csv");
        try {
            // The library reads the server's URL from the base-URL string resource of this wrapped
            // context.
            Context context = HostExample.withBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
            HostExample host = new HostExample();
            host.configure(context, "stubs/scan.csv");
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

            // CityWifi never connects: after its 20 s the attempt ends, and a scan starts the next.
            File scan = File.createTempFile("scan", ".csv");
            // Fields are SSID, BSSID, capabilities, level and frequency. CityWifi at -40 is
            // stronger than CityWifi-Park at -60, so Park is expected only after CityWifi's
            // attempt has ended.
            Files.write(scan.toPath(), Arrays.asList("CityWifi,aa:bb:cc:dd:ee:01,[WPA2-PSK-CCMP][ESS],-40,2412",
                    "CityWifi-Park,aa:bb:cc:dd:ee:02,[WPA2-PSK-CCMP][ESS],-60,2437"));
            WifiConfiguration park = null;
            // Each round rescans and then idles 20 times, and every idle sleeps 50 ms, so a round
            // takes about one second. Up to 40 rounds give the attempt timeout room to pass in
            // real time.
            for (int i = 0; i < 40 && park == null; i++) {
                HostExample.scan(context, scan.getPath());
                for (int j = 0; j < 20; j++)
                    HostExample.idle();
                for (WifiConfiguration configuration : wifi.getConfiguredNetworks())
                    if ("\"park-secret-2\"".equals(configuration.preSharedKey))
                        park = configuration;
            }
            assertTrue(park != null);
            // The timed-out network must not be flagged; entries may still be null at this point.
            assertFalse(CaptiveCache.entries != null && CaptiveCache.entries.containsKey(host.added.BSSID));

            // Handshake then disconnected, in this order, is the rejected-key sequence. Each state
            // gets a fresh WifiInfo and its own NETWORK_STATE_CHANGED broadcast.
            for (SupplicantState state : new SupplicantState[] {SupplicantState.FOUR_WAY_HANDSHAKE, SupplicantState.DISCONNECTED}) {
                WifiInfo info = ShadowWifiInfo.newInstance();
                shadowOf(info).setSSID("CityWifi-Park");
                // The BSSID comes from the configuration the library added, so the failure
                // concerns the network it just tried.
                shadowOf(info).setBSSID(park.BSSID);
                shadowOf(info).setSupplicantState(state);
                shadowOf(wifi).setConnectionInfo(info);
                HostExample.broadcast(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
            }
            for (int i = 0; i < 20; i++)
                HostExample.idle();
            // The default 0 would mean the failure timestamp was never written to the SDK
            // preferences.
            assertTrue(context.getSharedPreferences("SDK", 0).getLong("TIMESTAMP_PWD_FAILURE", 0) > 0);
            // By now entries must exist and hold Park's BSSID.
            assertTrue(CaptiveCache.entries.containsKey(park.BSSID));
        } finally {
            server.stop();
        }
    }
}
