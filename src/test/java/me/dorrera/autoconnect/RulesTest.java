/*
 * Checks the auto-connect rules on networks built in memory from scan capabilities. A filter chain
 * keeps the two PSK networks and drops the open and EAP ones, the scorer runs, and the selector
 * returns the strongest survivor. The test also covers equality of two scans and selection against
 * an active connection. A second test checks that a null intent and a repeated initialization are
 * tolerated, and that the repeat returns false.
 */
package me.dorrera.autoconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dorrera.autoconnect.filter.ClosedTypeFilter;
import me.dorrera.autoconnect.filter.EmptySsidFilter;
import me.dorrera.autoconnect.filter.OpenTypeFilter;
import me.dorrera.autoconnect.model.WifiNetwork;
import me.dorrera.connection.model.SecurityInfo;
import me.dorrera.connection.model.WifiStatus;
import me.dorrera.listener.ConnectionReceiver;
import me.dorrera.listener.DorreraSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies Context and ScanResult on the JVM, so no device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Only capabilities is set on the ScanResult, and SecurityInfo derives the security type from
     * it; every network here is at frequency 2412.
     */
    private static WifiNetwork network(Context context, String ssid, String bssid, String capabilities, int level) {
        ScanResult scan = new ScanResult();
        scan.capabilities = capabilities;
        return WifiNetwork.create(context, new me.dorrera.connection.model.WifiNetwork(
                ssid, bssid, 2412, level, SecurityInfo.fromScanResult(scan), -1));
    }

    @Test
    public void filtersDropOpenAndUnsupportedAndTheStrongestIsChosen() {
        Context context = RuntimeEnvironment.getApplication();
        DorreraSDK.initialize(context, "client-key", DorreraSDK.EnvironmentType.PROD);
        WifiNetwork weak = network(context, "Weak", "aa:00:00:00:00:01", "[WPA2-PSK-CCMP]", 2);
        WifiNetwork strong = network(context, "Strong", "aa:00:00:00:00:02", "[WPA2-PSK-CCMP]", 7);
        // Open and Eap carry the highest level, 9, so only the filters, not signal strength, can
        // keep them out of the result.
        WifiNetwork open = network(context, "Open", "aa:00:00:00:00:03", "[ESS]", 9);
        WifiNetwork eap = network(context, "Eap", "aa:00:00:00:00:04", "[WPA2-EAP-CCMP]", 9);
        FilterChain chain = new FilterChain();
        chain.addFilter(new EmptySsidFilter());
        chain.addFilter(new ClosedTypeFilter());
        chain.addFilter(new OpenTypeFilter());
        // The input weak, open, strong, eap comes back as weak, strong: the surviving networks
        // keep their input order and are not ranked yet.
        List<WifiNetwork> candidates = chain.filter(Arrays.asList(weak, open, strong, eap));
        assertEquals(Arrays.asList(weak, strong), candidates);
        // The return of scoreAll is not used; with no active connection (null), Strong at level 7
        // must win over Weak at level 2.
        new NetworkScorer().scoreAll(candidates);
        assertEquals(strong, NetworkSelector.selectBest(null, candidates));
        // An empty candidate list yields null, not an exception.
        assertNull(NetworkSelector.selectBest(null, new ArrayList<WifiNetwork>()));

        // Two scans of one network are the same network.
        assertEquals(network(context, "Weak", "aa:00:00:00:00:01", "[WPA2-PSK-CCMP]", 2), weak);
        // A best network without a BSSID is weighed against a connection with a good signal.
        WifiStatus active = new WifiStatus("Home", "aa:00:00:00:00:09", -50, 5, SecurityInfo.OPEN, 1, true, true, true, false, true, false);
        // Even at level 9, the BSSID-less candidate is not chosen, so the call returns null.
        assertNull(NetworkSelector.selectBest(active, Arrays.asList(network(context, "Hidden", null, "[WPA2-PSK-CCMP]", 9))));
    }

    @Test
    public void harmlessMistakesAreIgnored() {
        Context context = RuntimeEnvironment.getApplication();
        // A null intent reaches onReceive before the SDK is initialized; the test only requires
        // that nothing throws.
        new ConnectionReceiver().onReceive(context, null);
        DorreraSDK.initialize(context, "client-key", DorreraSDK.EnvironmentType.PROD);
        // The second initialize repeats the same key and environment and must report false.
        assertEquals(false, DorreraSDK.initialize(context, "client-key", DorreraSDK.EnvironmentType.PROD));
    }
}
