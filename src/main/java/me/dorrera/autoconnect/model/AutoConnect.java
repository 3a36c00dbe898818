/*
 * Holds static helpers for Wi-Fi configurations. isAutoConnected looks up an SSID label in a
 * shared set guarded by the set's own monitor. removeMetricsNetwork reads the SSID stored under
 * METRICS_TO_REMOVE in the "SDK" preferences and removes that configuration through WifiMonitor,
 * unless it is the SSID currently IP-connected, then reports whether the configuration is gone.
 */
package me.dorrera.autoconnect.model;

import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.model.WifiNetwork;
import me.dorrera.connection.security.SecurityLabel;
import me.dorrera.connection.security.WifiUtils;

public final class AutoConnect {
    private static final Set<SecurityLabel> autoConnectedNetworks = new HashSet<>();
    private static boolean needsRefresh = true;

    /**
     * The set is cleared on the first call only, because nothing in this class sets needsRefresh
     * back to true.
     */
    public static boolean isAutoConnected(String ssid) {
        SecurityLabel label = new SecurityLabel(ssid);
        synchronized (autoConnectedNetworks) {
            if (needsRefresh) {
                needsRefresh = false;
                autoConnectedNetworks.clear();
            }
            return autoConnectedNetworks.contains(label);
        }
    }

    public static boolean removeMetricsNetwork(Context context) {
        String ssid;
        boolean removed;

        // Without an IP connection, ssid falls back to a fixed literal, so a stored SSID goes on
        // to removal.
        if (WifiMonitor.getInstance(context).isIpConnected()) {
            ssid = WifiUtils.unquote(WifiMonitor.getInstance(context).getSsid());
        } else {
            ssid = null;
        }
        if (ssid == null) {
            ssid = "******______*******";
        }
        String ssidToRemove = WifiUtils.unquote(context.getSharedPreferences("SDK", Context.MODE_PRIVATE).getString("METRICS_TO_REMOVE", null));
        // Returns true when nothing is stored and false when the stored SSID is the connected one.
        // For example, a stored "Cafe" while on "Home" is removed.
        if (ssidToRemove == null) {
            removed = true;
        } else if (ssidToRemove.equals(ssid)) {
            removed = false;
        } else {
            Set<SecurityLabel> labels = new HashSet<>();
            labels.add(new SecurityLabel(ssidToRemove));
            WifiMonitor.getInstance(context).removeConfigurations(labels);
            // Resetting lastConfigTime makes the next lookup re-read the saved configurations, so
            // the check below sees the list after removal.
            WifiMonitor.getInstance(context).lastConfigTime = Long.MIN_VALUE;
            List<WifiNetwork> configuredNetworks = WifiMonitor.getInstance(context).getConfiguredNetworks();
            removed = true;
            if (configuredNetworks != null) {
                for (WifiNetwork wifiNetwork : configuredNetworks) {
                    if (wifiNetwork.ssid.equals(ssidToRemove)) {
                        removed = false;
                        break;
                    }
                }
            }
        }
        return removed;
    }
}
