// Host example: the host app is an Android app, and here Robolectric plays it and the device's
// Wi-Fi radio. Run it with `mvn -B test -Dtest=HostExample` (it starts the API server stand-in
// on a free port and hands its URL to the library as the host app's base-URL setting).
package me.dorrera.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import me.dorrera.R;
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
import org.robolectric.shadows.ShadowNetworkInfo;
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
        ApiServer server = new ApiServer(0, "stubs/networks.csv");
        try
        {
            run(withBaseUrl(RuntimeEnvironment.getApplication(), server.baseUrl()), "stubs/scan.csv");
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
        configure(context, scanFile);

        // The enabled configuration connects.
        connect(context, added.SSID.replace("\"", ""), added.BSSID, added.networkId);
        broadcast(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
        for (int i = 0; i < 40; i++)
            idle();
    }

    /** Starts the library as a host does; then the radio scans, and the library adds a configuration. */
    public void configure(Context context, String scanFile) throws Exception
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
        connect(context, "Home", "aa:bb:cc:dd:ee:00", -1);
        DorreraSDK.setPreferences(context, true, false, true);
        broadcast(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
        File table = new File(context.getFilesDir(), "keytable");
        for (int i = 0; i < 200 && !table.exists(); i++)
            idle();
        idle();
        System.out.println("[host] table entries saved: " + context.getSharedPreferences("SDK", 0).getInt("PWD_NUMBER", 0));

        // Wi-Fi left, and the update that this brings handled; then the scan results of the file
        // arrive.
        leave(context);
        for (int i = 0; i < 10; i++)
            idle();
        scan(context, scanFile);
        for (int i = 0; i < 100 && added == null; i++)
        {
            idle();
            for (WifiConfiguration configuration : wifi.getConfiguredNetworks())
                if (configuration.preSharedKey != null)
                    added = configuration;
        }
        System.out.println("[host] configuration added: " + added.SSID + " " + added.BSSID + " key " + added.preSharedKey);
    }

    private void event(String event)
    {
        events.add(event);
        System.out.println("[host] event " + event);
    }

    /** The radio connects and Wi-Fi becomes the active network. */
    public static void connect(Context context, String ssid, String bssid, int networkId) throws Exception
    {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("10.0.0.2"));
        shadowOf(info).setNetworkId(networkId);
        shadowOf(wifi).setConnectionInfo(info);
        markCurrent(wifi, networkId);
    }

    /** As the platform reports them, the saved network in use is CURRENT and the others ENABLED. */
    private static void markCurrent(WifiManager wifi, int networkId)
    {
        for (WifiConfiguration configuration : wifi.getConfiguredNetworks())
            configuration.status = configuration.networkId == networkId ? WifiConfiguration.Status.CURRENT : WifiConfiguration.Status.ENABLED;
    }

    /** The radio leaves its network. */
    public static void leave(Context context) throws Exception
    {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        markCurrent(wifi, -1);
        broadcast(context, WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }

    /** The radio's scan finds the networks of the file. */
    public static void scan(Context context, String scanFile) throws Exception
    {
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
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        broadcast(context, WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
    }

    /** The host app's own value of the base-URL setting, as an app that overrides the resource has it. */
    public static Context withBaseUrl(Context base, String baseUrl)
    {
        Resources resources = new Resources(base.getAssets(), base.getResources().getDisplayMetrics(), base.getResources().getConfiguration())
        {
            @Override
            public String getString(int id)
            {
                return id == R.string.dorrera_api_base_url ? baseUrl : super.getString(id);
            }
        };
        return new ContextWrapper(base)
        {
            @Override
            public Context getApplicationContext()
            {
                return this;
            }

            @Override
            public Resources getResources()
            {
                return resources;
            }
        };
    }

    /** The platform's broadcast reaches the manifest's receiver, which starts the service. */
    public static void broadcast(Context context, String action) throws Exception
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

    public static void idle() throws InterruptedException
    {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
    }
}
