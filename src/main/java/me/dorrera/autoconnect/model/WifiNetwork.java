package me.dorrera.autoconnect.model;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.model.SecurityInfo;
import me.dorrera.connection.model.WifiStatus;
import me.dorrera.sdk.autoconnect.AutoConnectAgent;
import me.dorrera.util.LocationTracker;

public final class WifiNetwork extends me.dorrera.connection.model.WifiNetwork implements Comparable {
    /**
     * Whether the current SSID and security type match this network
     */
    public boolean active;
    /**
     * Wi-Fi network we are connected to
     */
    public boolean connected;
    public String key;
    private boolean managed;
    public boolean hidden;
    /**
     * The location when wrapped
     */
    private final Location location;
    public boolean tested;
    /**
     * Test state of the network
     */
    public NetworkState state;

    /**
     * Compares two networks based on boolean tags, state and frequency
     *
     * @param itemToCompare The other item
     */
    @Override
    public int compareTo(Object itemToCompare) {
        // Order: connected, then hidden, then NetworkState order, then higher frequency first.
        WifiNetwork other = (WifiNetwork) itemToCompare;

        if (connected && !other.connected)
            return -1;

        if (!connected && other.connected)
            return 1;

        // Hidden networks sort before visible ones.
        if (!hidden && other.hidden)
            return 1;

        if (hidden && !other.hidden)
            return -1;
        
        // States come from fromNetwork, so untested networks are ranked by their connection type.
        int state = NetworkState.fromNetwork(this).compareTo(NetworkState.fromNetwork(other));
        if(state != 0)
            return state;

        // Example: with all earlier keys equal, 5200 MHz sorts before 2412 MHz.
        if (frequency < other.frequency)
            return 1;

        if (frequency > other.frequency)
            return -1;

        return 0;
    }

    /**
     * Each new wrapper starts as NOT_TESTED.
     */
    private WifiNetwork(me.dorrera.connection.model.WifiNetwork result, Location location) {
        super(result.ssid, result.bssid, result.frequency, result.level, result.security, result.networkId);
        this.location = location;
        state = NetworkState.NOT_TESTED;
    }

    /**
     * @return Retrieve the connection type
     */
    public int getConnectionType() {
        // PSK or WEP gives MANAGED, then CONFIGURED when networkId >= 0, otherwise CLOSED. An
        // empty SSID or any other security type gives UNSUPPORTED.
        if (!TextUtils.isEmpty(ssid)) {
            switch (security.type) {
                case PSK:
                case WEP:
                    return managed ? ResultCode.MANAGED : (networkId >= 0 ? ResultCode.CONFIGURED : ResultCode.CLOSED);
                case OPEN:
                    return ResultCode.OPEN;
            }
        }
        return ResultCode.UNSUPPORTED;
    }

    /**
     * Refreshes the connected and active flags
     *
     * @param context A Context
     */
    public void refreshFlags(Context context) {
        WifiStatus wifiStatus = WifiMonitor.getInstance(context).getState();
        // connected matches on BSSID alone.
        connected = bssid != null && wifiStatus.bssid != null && bssid.equals(wifiStatus.bssid);
        String ssid = WifiMonitor.getInstance(context).getSsid();
        // active needs both an equal SSID and the same security type.
        active = this.ssid != null && ssid != null && security.type == wifiStatus.security.type && this.ssid.equals(ssid);
    }

    /** Makes the next configuration lookup re-read the saved configurations. */
    public void prepareConfiguration(Context context) {
        WifiMonitor.getInstance(context).lastConfigTime = Long.MIN_VALUE;
    }

    /** Saves the supplicant configuration and takes this network's id from it. */
    public void saveConfiguration(Context context) {
        WifiMonitor.getInstance(context).getWifiManager().saveConfiguration();
        updateNetworkId(context);
    }

    /**
     * Keeps the result of a test: a tested network that did not come online joins the tested
     * BSSIDs, which TestedIndexFilter skips until the table is fetched again.
     */
    public void persist(Context context) {
        if (tested && state != NetworkState.ONLINE && bssid != null)
            AutoConnectAgent.pendingBssids.add(bssid);
    }

    public static WifiNetwork create(Context context, me.dorrera.connection.model.WifiNetwork network) {
        String ipConnectedBssid = null;

        // A null context throws, while a null or SSID-less network returns null.
        if (context == null) {
            throw new NullPointerException();
        }
        if (network == null) {
            return null;
        }
        Location lastLocation = LocationTracker.getLastLocation();
        WifiMonitor wifiMonitor = WifiMonitor.getInstance(context);
        if (wifiMonitor.isIpConnected()) {
            ipConnectedBssid = wifiMonitor.getBssid();
        }
        WifiNetwork wrapped = null;
        // The connected flag is set only while WifiMonitor is IP-connected.
        if (!TextUtils.isEmpty(network.ssid)) {
            wrapped = new WifiNetwork(network, lastLocation);
            if (ipConnectedBssid != null) {
                wrapped.connected = ipConnectedBssid.equals(network.bssid);
            }
        }
        return wrapped;
    }

    /**
     * Transform native results to WifiNetwork entities, ready for caching
     *
     * @param context  A context
     * @param scanResults results
     * @return List transformed for use by our SDK
     */
    public static List<WifiNetwork> fromScanResults(Context context, List<me.dorrera.connection.model.WifiNetwork> scanResults) {
        String ipConnectedBssid = null;

        if (context == null) {
            throw new NullPointerException();
        }
        if (scanResults == null) {
            return null;
        }
        WifiMonitor wifiMonitor = WifiMonitor.getInstance(context);
        if (wifiMonitor.isIpConnected()) {
            ipConnectedBssid = wifiMonitor.getBssid();
        }
        List<WifiNetwork> wrapped = new ArrayList<>(scanResults.size());
        for (me.dorrera.connection.model.WifiNetwork scanResult : scanResults) {
            if (!TextUtils.isEmpty(scanResult.ssid)) {
                // Scan wrappers carry no location, unlike those built by create.
                WifiNetwork wifiNetwork = new WifiNetwork(scanResult, null);
                if (ipConnectedBssid != null) {
                    wifiNetwork.connected = ipConnectedBssid.equals(scanResult.bssid);
                }
                wrapped.add(wifiNetwork);
            }
        }
        // Sorting first makes the deduplication below keep the best-ranked entry per SSID.
        Collections.sort(wrapped);
        Iterator<WifiNetwork> iterator = wrapped.iterator();
        Set<String> seenOpen = new HashSet<>();
        Set<String> seenLocked = new HashSet<>();
        // Only the first entry is kept per SSID, tracked separately for secured and open networks.
        // Example: two open "Cafe" entries leave one, while a secured "Cafe" also stays.
        while (iterator.hasNext()) {
            WifiNetwork next = iterator.next();
            if (SecurityInfo.isSecured(next)) {
                if (seenLocked.contains(next.ssid)) {
                    iterator.remove();
                } else {
                    seenLocked.add(next.ssid);
                }
            } else if (seenOpen.contains(next.ssid)) {
                iterator.remove();
            } else {
                seenOpen.add(next.ssid);
            }
        }
        return wrapped;
    }
}
