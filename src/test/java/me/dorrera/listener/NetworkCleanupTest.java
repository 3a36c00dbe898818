/*
 * Checks the library's clean-up against a local API server through the host example.
 * CityWifi-Park's BSSID is marked not removable before the flow starts. After CityWifi connects, a
 * scan without it followed by a leave must remove every CityWifi configuration. A two-day-old
 * record and a password timestamp from that time are then stored, and the device connects to the
 * marked network. The earlier session must be reported while the marked network is neither
 * collected nor connected programmatically.
 */
package me.dorrera.listener;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import me.dorrera.autoconnect.MetricsCollector;
import me.dorrera.example.HostExample;
import me.dorrera.sdk.autoconnect.AutoConnectAgent;
import me.dorrera.sdk.autoconnect.EncryptionTable;
import me.dorrera.storage.MetricsParams;
import me.dorrera.storage.NetworksConnectedDao;
import me.dorrera.storage.NetworksNoRemovedDao;
import me.dorrera.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkCleanupTest {

    /** Clean-up: a stale record goes, the added network goes once left, a marked one is not taken on. */
    @Test
    public void staleRecordsAndLeftNetworksAreRemovedButNotMarkedOnes() throws Exception {
        ApiServer server = new ApiServer(0, "stubs/networks.csv");
        try {
            Context context = HostExample.withBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl());
            // Marking before run means the mark is already stored when Park first appears in a
            // scan.
            NetworksNoRemovedDao.addNetworkNoRemoved(context, "aa:bb:cc:dd:ee:02", "CityWifi-Park");
            HostExample host = new HostExample();
            host.run(context, "stubs/scan.csv");

            // Out of range, and left: the configuration the SDK added is removed.
            File scan = File.createTempFile("scan", ".csv");
            // Only an unrelated neighbour is in range, so neither CityWifi network is seen.
            Files.write(scan.toPath(), Collections.singletonList("Neighbour,aa:bb:cc:dd:ee:09,[WPA2-PSK-CCMP][ESS],-40,2437"));
            HostExample.scan(context, scan.getPath());
            // leave clears the active network and connection info, then broadcasts the change.
            HostExample.leave(context);
            for (int i = 0; i < 20; i++)
                HostExample.idle();
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // contains matches both CityWifi and CityWifi-Park, so no configuration for either may
            // remain.
            for (WifiConfiguration configuration : wifi.getConfiguredNetworks())
                assertFalse(configuration.toString(), configuration.SSID.contains("CityWifi"));

            // On a network marked not removable, with the passwords due: the session of CityWifi
            // ends and is reported; the network is neither collected nor reported, a record
            // from two days ago goes and today's stays.
            MetricsParams stale = new MetricsParams();
            stale.bssid = "aa:bb:cc:dd:ee:07";
            stale.ssid = "OldCafe";
            // Two days back puts the record outside today; the same time is written below as
            // TIMESTAMP_PWD, so the passwords count as due.
            stale.lastUpdateTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
            NetworksConnectedDao.addNetworkConnected(context, stale);
            // commit writes synchronously, so the timestamp is in place before the broadcast.
            context.getSharedPreferences("SDK", 0).edit().putLong("TIMESTAMP_PWD", stale.lastUpdateTime).commit();
            // networkId -1 matches no saved configuration, so markCurrent sets every configuration
            // to ENABLED.
            HostExample.connect(context, "CityWifi-Park", "aa:bb:cc:dd:ee:02", -1);
            HostExample.broadcast(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Idles up to 200 times, about 10 s of 50 ms sleeps. It stops once auto-connect and
            // the table's update and save threads are done and the PATCH for connection 1 has
            // arrived, so the assertions below see a settled state.
            for (int i = 0; i < 200 && (AutoConnectAgent.autoConnecting || EncryptionTable.updateThread != null || EncryptionTable.saveThread != null
                    || !server.requests.toString().contains("PATCH /1.1/connection/1")); i++)
                HostExample.idle();
            assertTrue(server.requests.toString(), server.requests.toString().contains("PATCH /1.1/connection/1"));
            assertFalse(host.events.toString(), host.events.contains("onConnect CityWifi-Park true"));
            assertFalse(MetricsCollector.isCollecting());
            assertNull(NetworksConnectedDao.findNetworkConnected(context, "aa:bb:cc:dd:ee:02"));
            assertNull(NetworksConnectedDao.findNetworkConnected(context, stale.bssid));
            // CityWifi's record is from today and stays.
            assertNotNull(NetworksConnectedDao.findNetworkConnected(context, "aa:bb:cc:dd:ee:01"));
        } finally {
            server.stop();
        }
    }
}
