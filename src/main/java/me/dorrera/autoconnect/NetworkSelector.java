package me.dorrera.autoconnect;

import java.util.Collection;

import me.dorrera.autoconnect.model.WifiNetwork;
import me.dorrera.connection.model.WifiStatus;

public final class NetworkSelector {

    /**
     * Returns the network to switch to, or null to stay on the current one. With no active
     * network, the highest score wins outright. Ties keep the first network seen, and an empty
     * collection gives null.
     */
    public static WifiNetwork selectBest(WifiStatus activeNetwork, Collection<WifiNetwork> availNetworks) {
        WifiNetwork activeInRangeNetwork = null;
        if (availNetworks == null) {
            throw new NullPointerException();
        }
        int currentLevel = activeNetwork == null ? Integer.MIN_VALUE : activeNetwork.level;
        int currentCurrentLevel = activeNetwork == null ? Integer.MIN_VALUE : activeNetwork.currentLevel;
        int currentRssi = activeNetwork == null ? Integer.MIN_VALUE : activeNetwork.frequency;
        WifiNetwork bestNetwork = null;
        int bestNetworkScore = Integer.MIN_VALUE;
        for (WifiNetwork network : availNetworks) {
            // Remembers the in-range entry for the active BSSID so its hidden flag can be compared
            // below.
            if (!(activeNetwork == null || network.bssid == null || !network.bssid.equals(activeNetwork.bssid))) {
                activeInRangeNetwork = network;
            }
            if (network.currentLevel > bestNetworkScore) {
                bestNetworkScore = network.currentLevel;
                bestNetwork = network;
            }
        }
        if (!(activeNetwork == null || bestNetwork == null)) {
            // The checks run in order: same BSSID, then hidden favourite, then good current rssi,
            // then level gap.
            if (bestNetwork.bssid != null && bestNetwork.bssid.equals(activeNetwork.bssid)) {
                new StringBuilder("current network ").append(activeNetwork.ssid).append(" is still the best");
                return bestNetwork;
            } else if (bestNetwork.hidden && (activeInRangeNetwork == null || !activeInRangeNetwork.hidden)) {
                new StringBuilder("best network ").append(bestNetwork.ssid).append(" choosen because is user's favorite");
                return bestNetwork;
            } else if (currentRssi > -72) {
                new StringBuilder("current network ").append(activeNetwork.ssid).append(" has good rssi level ").append(currentRssi).append(" (").append(currentCurrentLevel).append("). best was ").append(bestNetwork.ssid).append(" (").append(bestNetwork.currentLevel).append(")");
                return null;
            } else if (bestNetwork.level <= (currentCurrentLevel - 10) || bestNetwork.level >= (currentLevel + 10)) {
                // Even past the gap check, a best level under 3 keeps the current network. So does
                // a current level more than 3 above the best score when the best is not active.
                if (bestNetwork.level < 3) {
                    new StringBuilder("best network ").append(bestNetwork.ssid).append(" has low level ").append(bestNetwork.level);
                    return null;
                } else if (!bestNetwork.active && currentCurrentLevel > bestNetworkScore + 3) {
                    new StringBuilder("current network's (").append(activeNetwork.ssid).append(") level ").append(currentCurrentLevel).append(" is above switch threshold (best ").append(bestNetwork.ssid).append(", ").append(bestNetworkScore).append(')');
                    return null;
                }
            } else {
                new StringBuilder("best network original level ").append(bestNetwork.level).append(" is similar to current ").append(currentCurrentLevel);
                return null;
            }
        }
        new StringBuilder("best network: ").append(bestNetwork);
        return bestNetwork;
    }
}
