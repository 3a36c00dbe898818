// Host example: the host app is an Android app, and here Robolectric plays it and the device's
// Wi-Fi radio. Run it with `mvn -B test -Dtest=HostExample` (it starts the API server stand-in).
package me.dorrera.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.dorrera.connection.system.ConnectionService;
import me.dorrera.listener.ConnectionReceiver;
import me.dorrera.listener.DorreraSDK;
import me.dorrera.listener.EventsListener;
import me.dorrera.stub.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HostExample
{
    public final List<String> events = new ArrayList<>();
    public WifiConfiguration added;

    @Test
    public void main() throws Exception
    {
        ApiServer server = new ApiServer(18080, "stubs/networks.csv");
        try
        {
            run(RuntimeEnvironment.getApplication(), "stubs/scan.csv");
            System.out.println("[host] requests the server received: " + server.requests);
        }
        finally
        {
            server.stop();
        }
    }

    /** Starts the library as a host does, then plays the radio: a scan, then the connection. */
    public void run(Context context, String scanFile) throws Exception
    {
        DorreraSDK.initialize(context, "client-key", DorreraSDK.EnvironmentType.DEBUG);
        DorreraSDK.setUser(context, 30, DorreraSDK.Gender.FEMALE, Locale.FRANCE, "user@mail.example");
        DorreraSDK.addEventsListener(new EventsListener()
        {
            public void onConnect(String ssid, String bssid, boolean programatically) { event("onConnect " + ssid + " " + programatically); }
            public void onThresholdPercentageReached(String ssid, String bssid, String percentage) { event("onThresholdPercentageReached " + percentage); }
            public void onThresholdReached(String ssid, String bssid, String percentage) { event("onThresholdReached " + percentage); }
            public void onDisconnect() { event("onDisconnect"); }
        });

        // Wi-Fi on and connected to a network with internet: the library fetches its table.
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 10000, 10000);
        connect(wifi, "Home", "aa:bb:cc:dd:ee:00", -1);
        DorreraSDK.setPreferences(context, true, false, true);
        broadcast(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
        File table = new File(context.getFilesDir(), "keytable");
        for (int i = 0; i < 200 && !table.exists(); i++)
            idle();
        idle();
        System.out.println("[host] table entries saved: " + context.getSharedPreferences("SDK", 0).getInt("PWD_NUMBER", 0));

        // Wi-Fi left: the scan results of the file arrive.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        broadcast(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
        List<ScanResult> results = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(scanFile)))
        {
            if (line.startsWith("#") || line.trim().isEmpty())
                continue;
            String[] fields = line.split(",");
            ScanResult scan = new ScanResult();
            scan.SSID = fields[0];
            scan.BSSID = fields[1];
            scan.capabilities = fields[2];
            scan.level = Integer.parseInt(fields[3]);
            scan.frequency = Integer.parseInt(fields[4]);
            results.add(scan);
        }
        shadowOf(wifi).setScanResults(results);
        broadcast(context, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        for (int i = 0; i < 100 && added == null; i++)
        {
            idle();
            for (WifiConfiguration configuration : wifi.getConfiguredNetworks())
                if (configuration.preSharedKey != null)
                    added = configuration;
        }
        System.out.println("[host] configuration added: " + added.SSID + " " + added.BSSID + " key " + added.preSharedKey);

        // The enabled configuration connects.
        connect(wifi, added.SSID.replace("\"", ""), added.BSSID, added.networkId);
        broadcast(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
        for (int i = 0; i < 40; i++)
            idle();
    }

    private void event(String event)
    {
        events.add(event);
        System.out.println("[host] event " + event);
    }

    private static void connect(WifiManager wifi, String ssid, String bssid, int networkId) throws Exception
    {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.2"));
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** The platform's broadcast reaches the manifest's receiver, which starts the service. */
    private static void broadcast(Context context, String action) throws Exception
    {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        new ConnectionReceiver().onReceive(context, new Intent(action));
        for (int i = 0; i < 40; i++)
        {
            Intent relayed = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (relayed != null)
            {
                Robolectric.buildService(ConnectionService.class, relayed).create().startCommand(0, 1);
                return;
            }
            idle();
        }
    }

    private static void idle() throws InterruptedException
    {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
    }
}
