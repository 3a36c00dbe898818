package me.dorrera.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.io.File;
import java.util.Collections;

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
        } finally {
            server.stop();
        }
    }
}
