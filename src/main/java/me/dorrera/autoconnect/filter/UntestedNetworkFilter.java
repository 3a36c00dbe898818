/*
 * Passes networks that MetricsCollector recognises by SSID and BSSID. Every other network has its
 * BSSID recorded in AutoConnectAgent.pendingBssids and is filtered.
 */
package me.dorrera.autoconnect.filter;

import java.util.HashSet;

import me.dorrera.autoconnect.MetricsCollector;
import me.dorrera.autoconnect.NetworkFilter;
import me.dorrera.autoconnect.model.WifiNetwork;
import me.dorrera.sdk.autoconnect.AutoConnectAgent;

public final class UntestedNetworkFilter implements NetworkFilter {
    @Override
    public boolean shouldFilter(WifiNetwork network) {
        if (MetricsCollector.isDorreraNetwork(network.ssid, network.bssid)) {
            return false;
        } else {
            // The shared set is created on first use, and a BSSID recorded here makes
            // TestedIndexFilter answer true for that network on later passes.
            if (AutoConnectAgent.pendingBssids == null) {
                AutoConnectAgent.pendingBssids = new HashSet<>();
                AutoConnectAgent.pendingBssids.add(network.bssid);
            } else {
                AutoConnectAgent.pendingBssids.add(network.bssid);
            }
            return true;
        }
    }
}
