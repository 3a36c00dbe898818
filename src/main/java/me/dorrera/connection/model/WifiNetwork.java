/*
 * Holds one access point as seen in a scan or in the current connection: its name, hardware
 * address, frequency, signal level and security, plus the id of a matching saved configuration.
 * The name is stored without surrounding quotes. level stays as given, while currentLevel and
 * networkId can change afterwards. updateNetworkId looks up WifiMonitor's saved configurations by
 * name and security kind.
 */
package me.dorrera.connection.model;

import android.content.Context;
import android.net.wifi.WifiConfiguration;

import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.security.WifiUtils;

public class WifiNetwork implements Cloneable {
    public final String ssid;
    public final String bssid;
    public final int frequency;
    public final int level;
    public int currentLevel;
    public final SecurityInfo security;
    public int networkId;

    public WifiNetwork(String ssid, String bssid, int frequency, int level, SecurityInfo security, int networkId) {
        this.ssid = WifiUtils.unquote(ssid);
        this.bssid = bssid;
        this.frequency = frequency;
        this.level = level;
        // currentLevel starts equal to the scanned level and changes only when a caller assigns
        // it.
        this.currentLevel = level;
        this.security = security;
        this.networkId = networkId;
    }

    public final void updateNetworkId(Context context) {
        WifiConfiguration configuration = WifiMonitor.getInstance(context).findConfiguration(ssid, security.type);
        // -1 marks that no saved configuration matches this name and security kind.
        if (configuration == null)
            networkId = -1;
        else
            networkId = configuration.networkId;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof WifiNetwork))
            return false;

        WifiNetwork network = (WifiNetwork) o;
        // A null ssid or bssid on the other network matches any value here. Security is compared
        // by type, as everywhere networks are matched.
        return network.security.type == security.type &&
                network.networkId == networkId &&
                (network.ssid == null || network.ssid.equals(ssid)) &&
                (network.bssid == null || network.bssid.equals(bssid));
    }

    @Override
    public int hashCode() {
        // ORs networkId with the hashes of the security kind, name and address, skipping null
        // ones.
        int result = networkId;
        if (security != null)
            result |= security.type.hashCode();
        if (ssid != null)
            result |= ssid.hashCode();
        if (bssid != null)
            result |= bssid.hashCode();
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so the clone shares the same SecurityInfo and its
        // bit sets.
        return super.clone();
    }

    @Override
    public String toString() {
        return "ssid=" + ssid + ", bssid=" + bssid + ", level=" + level + " (" + currentLevel + ")"
                + ", security=" + security.type + ", netId=" + networkId;
    }
}
