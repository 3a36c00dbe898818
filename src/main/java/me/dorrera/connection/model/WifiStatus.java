/*
 * Extends a network snapshot with six Wi-Fi state flags, so the whole state can be compared as one
 * value. Two statuses are equal only when every flag matches and the inherited network comparison
 * also passes.
 */
package me.dorrera.connection.model;

public final class WifiStatus extends WifiNetwork {
    public final boolean wifiEnabled;
    public final boolean wifi;
    public final boolean connected;
    public final boolean connecting;
    public final boolean wfconnected;
    public final boolean wfconnecting;

    public WifiStatus(String ssid, String bssid, int frequency, int level, SecurityInfo security,
                      int networkId, boolean wifiEnabled, boolean wifi, boolean connected,
                      boolean connecting, boolean wfconnected, boolean wfconnecting) {
        super(ssid, bssid, frequency, level, security, networkId);

        this.wifiEnabled = wifiEnabled;
        this.wifi = wifi;
        this.connected = connected;
        this.connecting = connecting;
        this.wfconnected = wfconnected;
        this.wfconnecting = wfconnecting;
    }

    @Override
    public final boolean equals(Object o) {
        // Checking for WifiStatus here stops a plain WifiNetwork from equalling a status, even
        // though the parent comparison alone would accept one.
        if (o == null || !(o instanceof WifiStatus))
            return false;

        WifiStatus status = (WifiStatus) o;
        boolean equals = status.wifiEnabled == wifiEnabled && status.wifi == wifi
                && status.connected == connected && status.connecting == connecting
                && status.wfconnected == wfconnected && status.wfconnecting == wfconnecting;
        return equals && super.equals(o);
    }

    @Override
    public final int hashCode() {
        // Only the inherited fields are hashed. Statuses that differ only in their flags share a
        // hash, and equals still tells them apart.
        return super.hashCode();
    }

    @Override
    public final String toString() {
        String result = super.toString();
        result += ", wifiEnabled=" + wifiEnabled + ", wifi=" + wifi + ", connected=" + connected
                + ", connecting=" + connecting + ", wfconnected=" + wfconnected
                + ", wfconnecting=" + wfconnecting;
        return result;
    }
}
