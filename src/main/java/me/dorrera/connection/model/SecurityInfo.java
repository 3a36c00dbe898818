/*
 * Describes a Wi-Fi network's security as one of four kinds, plus three bit sets for group
 * ciphers, pairwise ciphers and protocols, indexed by the WifiConfiguration constants. An instance
 * comes either from a saved WifiConfiguration, whose key management decides the kind, or from a
 * scan result's capabilities text, which is matched by substring. Only the PSK kind ever gets bits
 * set; every other kind carries empty sets. isSecured reads the kind held by a WifiNetwork.
 */
package me.dorrera.connection.model;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

import java.util.BitSet;

import me.dorrera.connection.security.SecurityType;
import me.dorrera.connection.security.WifiUtils;

public final class SecurityInfo {
    /**
     * Shared instance for open networks with empty sets; BitSet is mutable, so setting a bit on it
     * would affect every holder.
     */
    public static final SecurityInfo OPEN = new SecurityInfo(SecurityType.OPEN, new BitSet(4), new BitSet(4), new BitSet(4));
    public final SecurityType type;
    public final BitSet groupCiphers;
    public final BitSet pairwiseCiphers;
    public final BitSet protocols;

    private SecurityInfo(SecurityType type, BitSet groupCiphers, BitSet pairwiseCiphers, BitSet protocols) {
        this.type = type;
        this.groupCiphers = groupCiphers;
        this.pairwiseCiphers = pairwiseCiphers;
        this.protocols = protocols;
    }

    /**
     * For PSK the result holds the configuration's own BitSet objects rather than copies, so later
     * changes on either side show in both. A null configuration is OPEN through securityOf and
     * gets fresh empty sets.
     */
    public static SecurityInfo fromConfiguration(WifiConfiguration configuration) {
        SecurityType type = WifiUtils.securityOf(configuration);
        BitSet groupCiphers;
        BitSet pairwiseCiphers;
        BitSet protocols;

        if (type == SecurityType.PSK) {
            groupCiphers = configuration.allowedGroupCiphers;
            pairwiseCiphers = configuration.allowedPairwiseCiphers;
            protocols = configuration.allowedProtocols;
        } else {
            groupCiphers = new BitSet(4);
            pairwiseCiphers = new BitSet(4);
            protocols = new BitSet(4);
        }
        return new SecurityInfo(type, groupCiphers, pairwiseCiphers, protocols);
    }

    public static SecurityInfo fromScanResult(ScanResult result) {
        return parseCapabilities(result.capabilities);
    }

    private static SecurityInfo parseCapabilities(String capabilities) {
        SecurityType type;
        // The order of checks settles mixed strings: text with both WEP and PSK counts as WEP, and
        // PSK wins over EAP. Null is OPEN, so the PSK branch below never sees a null string.
        if (capabilities == null)
            type = SecurityType.OPEN;
        else if (capabilities.contains("WEP"))
            type = SecurityType.WEP;
        else if (capabilities.contains("PSK"))
            type = SecurityType.PSK;
        else if (capabilities.contains("EAP"))
            type = SecurityType.EAP;
        else
            type = SecurityType.OPEN;

        BitSet groupCiphers = new BitSet(4);
        BitSet pairwiseCiphers = new BitSet(4);
        BitSet protocols = new BitSet(4);
        // Example: "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]" has WPA2 at 15 and its first ']' at 13, so
        // the mixed path parses "WPA-PSK-TKIP]" and sets only the WPA protocol and TKIP.
        // "[WPA2-PSK-CCMP][ESS]" has WPA2 at 1 and ']' at 14, giving "WPA2-PSK-CCMP]" and setting
        // RSN, WPA and CCMP.
        if (type == SecurityType.PSK) {
            try {
                int index1 = capabilities.indexOf("WPA2");
                if (index1 >= 0) {
                    String wpa2 = capabilities.substring(index1);
                    // the bracket index is taken on the whole capabilities string
                    int index2 = capabilities.indexOf(']');
                    int wpaIndex;
                    if (index1 > index2 && (wpaIndex = capabilities.indexOf("WPA")) >= 0) {
                        // WPA mixed mode
                        parseWpa(groupCiphers, pairwiseCiphers, protocols, capabilities, wpaIndex);
                    } else {
                        // WPA2 only
                        if (index2 >= 0)
                            wpa2 = wpa2.substring(0, index2);
                        protocols.set(WifiConfiguration.Protocol.RSN);
                        protocols.set(WifiConfiguration.Protocol.WPA);
                        parseCcmp(groupCiphers, pairwiseCiphers, wpa2);
                        parseTkip(groupCiphers, pairwiseCiphers, wpa2);
                    }
                } else {
                    index1 = capabilities.indexOf("WPA");
                    if (index1 >= 0)
                        parseWpa(groupCiphers, pairwiseCiphers, protocols, capabilities, index1);
                }
            } catch (Exception ex) {
                // invalid index
            }
        }
        // When a substring index is out of range, the exception is swallowed, and the result keeps
        // the PSK type and whatever bits were set before it.
        return new SecurityInfo(type, groupCiphers, pairwiseCiphers, protocols);
    }

    /**
     * Sets the WPA protocol and any cipher named in the suffix starting at index, cut to a length
     * equal to the position of the first ']' in the whole string.
     */
    private static void parseWpa(BitSet groupCiphers, BitSet pairwiseCiphers, BitSet protocols, String capabilities, int index) {
        String wpa = capabilities.substring(index);
        int index2 = capabilities.indexOf(']');
        if (index2 >= 0)
            wpa = wpa.substring(0, index2);

        protocols.set(WifiConfiguration.Protocol.WPA);
        parseCcmp(groupCiphers, pairwiseCiphers, wpa);
        parseTkip(groupCiphers, pairwiseCiphers, wpa);
    }

    private static void parseCcmp(BitSet groupCiphers, BitSet pairwiseCiphers, String capabilities) {
        if (capabilities.contains("CCMP")) {
            groupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            pairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        }
    }

    private static void parseTkip(BitSet groupCiphers, BitSet pairwiseCiphers, String capabilities) {
        if (capabilities.contains("TKIP")) {
            groupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            pairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        }
    }

    /**
     * Returns true for WEP, EAP and PSK; only OPEN counts as unsecured. The network's security
     * must be non-null.
     */
    public static boolean isSecured(WifiNetwork network) {
        switch (network.security.type) {
            case OPEN:
                return false;
            default:
                return true;
        }
    }
}
