/*
 * Runs the whole auto-connect flow against a local API server seeded from a networks CSV. The host
 * example initializes the SDK, waits for the table, replays a scan file and connects to the
 * configuration the library adds. The test then checks that configuration's SSID and key, its link
 * to the monitor's scanned network, the connect event, the connection report and its owner, and
 * the stored thresholds. Finally it checks that idling queues only one scan poll.
 */
package me.dorrera.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;

import java.util.concurrent.TimeUnit;

import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.model.WifiNetwork;
import me.dorrera.example.HostExample;
import me.dorrera.storage.MetricsParams;
import me.dorrera.storage.NetworksConnectedDao;
import me.dorrera.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectFlowTest {

    /** Broadcasts to the manifest's receiver: table fetch, scan, configuration, connection. */
    @Test
    public void scannedNetworkIsConnectedWithTheServersPasswordAndReported() throws Exception {
        // Port 0 lets the server take a free port; the wrapped context hands its URL to the
        // library as the base-URL resource.
        ApiServer server = new ApiServer(0, "stubs/networks.csv");
        try {
            HostExample host = new HostExample();
            host.run(HostExample.withBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl()), "stubs/scan.csv");
            // WifiConfiguration keeps SSID and key inside double quotes, hence the escaped quotes
            // in the expected values.
            assertEquals("\"CityWifi\"", host.added.SSID);
            assertEquals("\"city-secret-1\"", host.added.preSharedKey);
            // The scanned network is linked to the configuration saved for it.
            for (WifiNetwork network : WifiMonitor.getInstance(RuntimeEnvironment.getApplication()).getNetworks())
                if (network.ssid.equals("CityWifi"))
                    assertEquals(host.added.networkId, network.networkId);
            // The recorded events serve as the failure message; true is the programatically flag.
            assertTrue(host.events.toString(), host.events.contains("onConnect CityWifi true"));
            // Requests are matched as text, so this only shows that a POST to that path arrived at
            // some point.
            assertTrue(server.requests.toString().contains("POST /1.1/connection"));
            // The user set by the host owns the connection record.
            assertTrue(server.requests.toString().contains("\"owner\":\"user@mail.example\""));
            // The day's allowance comes from the entry's meta.
            MetricsParams row = NetworksConnectedDao.findNetworkConnected(RuntimeEnvironment.getApplication(), "aa:bb:cc:dd:ee:01");
            assertEquals(50000000, row.byteThreshold);
            assertEquals(3600000, row.timeThreshold);

            // One scan poll stays queued however many updates have arrived.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            // Only broadcasts sent during these three simulated minutes remain, since earlier ones
            // were cleared just before. Exactly one SCAN_RESULTS_AVAILABLE_ACTION must appear
            // among them.
            ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
            int polls = 0;
            for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                    polls++;
            assertEquals(1, polls);

        } finally {
            // Stopped in finally so that a failing assertion still releases the server's port.
            server.stop();
        }
    }
}
