/*
 * Receives a network password and starts the connection. It builds a WifiConfiguration with a
 * quoted SSID, a normalized BSSID and keys chosen by security type. It registers a StateListener
 * on the attempt, records the current supplicant state, adds the configuration when it has no id
 * yet, and enables it. With a null password for a network whose BSSID and SSID are both known, it
 * records that network in the captive cache instead.
 */
package me.dorrera.autoconnect;

import android.net.wifi.WifiConfiguration;

import java.util.Locale;

import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.model.SecurityInfo;
import me.dorrera.connection.security.SecurityType;
import me.dorrera.sdk.autoconnect.EncryptionTable;
import me.dorrera.storage.CaptiveCache;

public final class PasswordConnector implements EncryptionTable.PasswordCallback {

    final ConnectionAttempt attempt;

    /**
     * Only the first element is read; it supplies the configuration's network id.
     */
    final int[] networkIds;

    public PasswordConnector(ConnectionAttempt attempt, int[] networkId) {
        this.attempt = attempt;
        this.networkIds = networkId;
    }

    @Override
    public final void onPassword(String password) {
        // Connects when a password is given or when the network lacks a BSSID or SSID; the
        // remaining case falls through to the captive cache.
        if (password != null || this.attempt.network.bssid == null || this.attempt.network.ssid == null) {
            ConnectionAttempt connectionAttempt = this.attempt;
            int networkId = this.networkIds[0];
            String ssid = connectionAttempt.network.ssid;
            String bssid = connectionAttempt.network.bssid;
            SecurityInfo security = connectionAttempt.network.security;
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.networkId = networkId;
            if (ssid != null) {
                // The SSID is quoted unless it already starts with a quote: Home becomes "Home",
                // and an empty SSID becomes "".
                if (ssid.length() <= 0 || ssid.charAt(0) != '\"') {
                    ssid = String.format(Locale.US, "\"%s\"", ssid);
                }
                wifiConfiguration.SSID = ssid;
            } else {
                wifiConfiguration.SSID = null;
            }
            if (bssid != null) {
                // A BSSID such as AA-BB-CC-00-11-22 becomes aa:bb:cc:00:11:22.
                bssid = bssid.toLowerCase(Locale.US).replace('-', ':');
            }
            wifiConfiguration.BSSID = bssid;
            SecurityType securityType = security.type;
            String wepKey;
            if (securityType == SecurityType.WEP) {
                if (password != null) {
                    wepKey = password;
                    // only 10, 26 or 58 hex digits are taken as a raw key
                    boolean notHexLength = true;

                    switch (password.length()) {
                        case 10:
                        case 26:
                        case 58:
                            notHexLength = false;
                    }
                    // A password is used as raw hex only when it is all hex and has one of those
                    // lengths; anything else is quoted as text. For example, abc12 (5 characters)
                    // is quoted.
                    if (notHexLength || !password.matches("[0-9A-Fa-f]*")) {
                        wepKey = "\"" + password + '\"';
                    }
                    wifiConfiguration.wepKeys[0] = wepKey;
                }
                wifiConfiguration.allowedKeyManagement.clear();
                // WEP runs with no key management and allows both open and shared authentication.
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            } else if (securityType == SecurityType.PSK) {
                if (!(password == null || password.length() == 0)) {
                    // Exactly 64 hex digits are taken as a raw key; any other password is quoted
                    // as a passphrase. A null or empty password leaves the key unset.
                    if (password.matches("[0-9A-Fa-f]{64}")) {
                        wifiConfiguration.preSharedKey = password;
                    } else {
                        wifiConfiguration.preSharedKey = "\"" + password + '\"';
                    }
                }
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            } else {
                // Any other security type is configured as an open network.
                wifiConfiguration.allowedKeyManagement.clear();
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            // The listener is registered before the network is enabled so no state change is
            // missed. It is stored on the attempt so that setResult and the timeout can remove it.
            WifiMonitor.getInstance(connectionAttempt.context).addConnectionListener(connectionAttempt.wifiCallback = new StateListener(connectionAttempt));
            // Baseline state that StateListener compares against to detect a handshake drop.
            connectionAttempt.lastState = WifiMonitor.getInstance(connectionAttempt.context).getSupplicantState();
            WifiMonitor monitor = WifiMonitor.getInstance(connectionAttempt.context);
            int configId = wifiConfiguration.networkId;
            // A negative id means the configuration is not saved yet; addNetwork returns the new
            // id, or -1 if adding fails.
            if (configId < 0) {
                configId = monitor.wifiManager.addNetwork(wifiConfiguration);
                monitor.wifiManager.saveConfiguration();
            }
            // Passing true asks the system to connect to this network and disables the other
            // configured networks.
            monitor.wifiManager.enableNetwork(configId, true);
            monitor.lastConfigTime = Long.MIN_VALUE;
            return;
        }
        CaptiveCache.addCaptive(this.attempt.context, this.attempt.network.bssid, this.attempt.network.ssid);
    }
}
