package me.dorrera.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.dorrera.api.PasswordFetcher;
import me.dorrera.connection.system.ConnectionService;
import me.dorrera.sdk.autoconnect.EncryptionTable;
import me.dorrera.sdk.autoconnect.SdkController;
import me.dorrera.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class AutoConnectFlowTest {

    @Test
    public void scanBroadcastAddsAndEnablesTheConfigurationWithTheServersPassword() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiServer server = new ApiServer(18080, "stubs/networks.csv");
        try {
            if (!SdkController.isInitialized())
                DorreraSDK.initialize(context, "client-key", DorreraSDK.EnvironmentType.DEBUG);
            SdkController.setAppContext(context);
            new PasswordFetcher().start(context, () -> { });
            File table = new File(context.getFilesDir(), "keytable");
            for (int i = 0; i < 200 && (!table.exists() || EncryptionTable.saveThread != null); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }

            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            wifi.setWifiEnabled(true);
            ScanResult scan = new ScanResult();
            scan.SSID = "CityWifi";
            scan.BSSID = "aa:bb:cc:dd:ee:01";
            scan.capabilities = "[WPA2-PSK-CCMP][ESS]";
            scan.level = -50;
            scan.frequency = 2412;
            shadowOf(wifi).setScanResults(Collections.singletonList(scan));
            DorreraSDK.setPreferences(context, true, false, true);

            new ConnectionReceiver().onReceive(context, new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            Intent relayed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("me.dorrera.connection.SCAN_RESULT", relayed.getAction());
            Robolectric.buildService(ConnectionService.class, relayed).create().startCommand(0, 1);
            WifiConfiguration added = null;
            for (int i = 0; i < 100 && added == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
                for (WifiConfiguration c : wifi.getConfiguredNetworks())
                    if ("\"CityWifi\"".equals(c.SSID))
                        added = c;
            }
            assertEquals("\"city-secret-1\"", added.preSharedKey);
            assertTrue(server.requests.get(0).startsWith("POST /1.1/fetch/all"));

            // The platform reports the enabled configuration connected: the host hears of it and
            // the connection is reported to the API.
            final List<String> events = new ArrayList<>();
            DorreraSDK.addEventsListener(new EventsListener() {
                public void onConnect(String ssid, String bssid, boolean programatically) { events.add("connect " + ssid + " " + programatically); }
                public void onThresholdPercentageReached(String ssid, String bssid, String p) { events.add("percentage " + p); }
                public void onThresholdReached(String ssid, String bssid, String p) { events.add("reached " + p); }
                public void onDisconnect() { events.add("disconnect"); }
            });
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID("CityWifi");
            shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(info).setInetAddress(java.net.InetAddress.getByName("10.0.0.1"));
            shadowOf(info).setNetworkId(added.networkId);
            shadowOf(wifi).setConnectionInfo(info);
            shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
            new ConnectionReceiver().onReceive(context, new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            relayed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(ConnectionService.class, relayed).create().startCommand(0, 2);
            for (int i = 0; i < 100 && !server.requests.toString().contains("POST /1.1/connection"); i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(50);
            }
            assertTrue(events.toString(), events.contains("connect CityWifi true"));
            assertTrue(server.requests.toString().contains("POST /1.1/connection"));
        } finally {
            server.stop();
        }
    }
}
