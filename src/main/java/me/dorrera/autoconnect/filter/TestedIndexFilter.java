/*
 * Answers true when the network's BSSID is in the static AutoConnectAgent.pendingBssids set, which
 * UntestedNetworkFilter and WifiNetwork.persist fill.
 */
package me.dorrera.autoconnect.filter;

import me.dorrera.autoconnect.NetworkFilter;
import me.dorrera.autoconnect.model.WifiNetwork;
import me.dorrera.sdk.autoconnect.AutoConnectAgent;

/**
 * Filters networks whose BSSID is already in the pending set
 */
public final class TestedIndexFilter implements NetworkFilter {
    @Override
    public boolean shouldFilter(WifiNetwork network) {
        // The null and size checks let the lookup run before the set exists, and a null BSSID
        // never matches.
        return AutoConnectAgent.pendingBssids != null
                && AutoConnectAgent.pendingBssids.size() > 0
                && network.bssid != null
                && AutoConnectAgent.pendingBssids.contains(network.bssid);
    }
}
