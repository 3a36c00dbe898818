/*
 * Picks the available network with the highest currentLevel, then decides whether to move to it
 * from the active network. A null result means no network is chosen. With no active network, the
 * top network is returned as is, or null for an empty collection.
 */
package me.dorrera.autoconnect;

import java.util.Collection;

import me.dorrera.autoconnect.model.WifiNetwork;
import me.dorrera.connection.model.WifiStatus;

public final class NetworkSelector {

    public static WifiNetwork selectBest(WifiStatus activeNetwork, Collection<WifiNetwork> availNetworks) {
        WifiNetwork activeInRangeNetwork = null;
        if (availNetworks == null) {
            throw new NullPointerException();
        }
        // Integer.MIN_VALUE stands in for each active-network value when there is no active
        // network.
        int currentLevel = activeNetwork == null ? Integer.MIN_VALUE : activeNetwork.level;
        int currentCurrentLevel = activeNetwork == null ? Integer.MIN_VALUE : activeNetwork.currentLevel;
        int currentRssi = activeNetwork == null ? Integer.MIN_VALUE : activeNetwork.frequency;
        WifiNetwork bestNetwork = null;
        int bestNetworkScore = Integer.MIN_VALUE;
        for (WifiNetwork network : availNetworks) {
            // Remembers the entry that has the same BSSID as the active network, for the
            // hidden-network check below.
            if (!(activeNetwork == null || network.bssid == null || !network.bssid.equals(activeNetwork.bssid))) {
                activeInRangeNetwork = network;
            }
            // Strictly greater keeps the first of equally scored networks.
            if (network.currentLevel > bestNetworkScore) {
                bestNetworkScore = network.currentLevel;
                bestNetwork = network;
            }
        }
        if (!(activeNetwork == null || bestNetwork == null)) {
            // The best network is the active one, so it is kept.
            if (bestNetwork.bssid != null && bestNetwork.bssid.equals(activeNetwork.bssid)) {
                return bestNetwork;
            } else if (bestNetwork.hidden && (activeInRangeNetwork == null || !activeInRangeNetwork.hidden)) {
                return bestNetwork;
            } else if (currentRssi > -72) {
                return null;
            } else if (bestNetwork.level <= (currentCurrentLevel - 10) || bestNetwork.level >= (currentLevel + 10)) {
                if (bestNetwork.level < 3) {
                    return null;
                } else if (!bestNetwork.active && currentCurrentLevel > bestNetworkScore + 3) {
                    return null;
                }
            } else {
                return null;
            }
        }
        return bestNetwork;
    }
}
