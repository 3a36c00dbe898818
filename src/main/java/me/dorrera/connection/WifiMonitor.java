/*
 * Process-wide singleton that keeps a snapshot of Android wifi and connectivity state, saved
 * network configurations and scan results, and pushes changes to listeners on the main looper.
 * refresh and refreshScanResults rebuild the snapshot under the instance lock. The notify methods
 * then compute a WifiStatus, a network list or an RSSI on the calling thread and post a notifier
 * Runnable to the handler. Each listener set is guarded by its own monitor, which the notifiers
 * also take while iterating. Saved configurations are cached for five seconds and indexed by SSID
 * label, so scan results can be matched to a saved networkId.
 */
package me.dorrera.connection;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import me.dorrera.connection.model.SecurityInfo;
import me.dorrera.connection.model.WifiNetwork;
import me.dorrera.connection.model.WifiStatus;
import me.dorrera.connection.security.SecurityLabel;
import me.dorrera.connection.security.SecurityType;
import me.dorrera.connection.security.WifiUtils;
import me.dorrera.util.SdkInitializer;

public final class WifiMonitor {

    /**
     * Cache lifetime for saved configurations, in System.nanoTime units: 5 s is 5,000,000,000.
     */
    private static final long SCAN_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);

    /**
     * Guards creation of the single instance in getInstance.
     */
    private static final Object LOCK = new Object();
    private static WifiMonitor instance;

    private Context context;
    private ConnectivityManager connectivityManager;
    public WifiManager wifiManager;

    /**
     * Posts notifier Runnables to the main looper, so listener callbacks run on the main thread.
     */
    private Handler handler;
    /**
     * Insertion-ordered sets; each set is also its own lock, taken by add, remove and the
     * notifiers while iterating.
     */
    final Set<ConnectionListener> connectionListeners;
    final Set<ScanListener> scanListeners;
    final Set<MonitorListener> monitorListeners;

    /**
     * Snapshot from the last refresh; null or -1 values mean no connection info was available or
     * wifi was not enabled.
     */
    private String ssid;
    private String bssid;
    private String macAddress;
    private int rssi;
    private SupplicantState supplicantState;

    /**
     * Status flags, all reset to false at the start of each refresh and rebuilt from supplicant
     * and connectivity state.
     */
    private boolean connecting;
    private boolean associated;
    private boolean connected;
    private boolean ipConnected;
    private boolean wifiActive;
    private boolean wifiEnabled;
    private int networkId;

    /**
     * Wall-clock time of the last scan read; zeroed when wifi is disabled.
     */
    private long scanTime = System.currentTimeMillis();
    private List<WifiConfiguration> configurations;
    /**
     * Saved configurations keyed by unquoted SSID label, rebuilt together with configurations and
     * used by getNetworks to attach networkIds.
     */
    private Map<SecurityLabel, WifiConfiguration> configsBySsid;
    /**
     * System.nanoTime of the last configuration read; Long.MIN_VALUE marks the cache stale so the
     * next getConfigurations rereads it.
     */
    public long lastConfigTime;
    private List<ScanResult> scanResults;

    /**
     * Creates the instance on the first call; later calls return that instance, and their context
     * is not used.
     */
    public static WifiMonitor getInstance(Context context) {
        if (context == null) throw new NullPointerException();
        synchronized (LOCK) {
            if (instance == null) {
                instance = new WifiMonitor(context);
            }
        }
        return instance;
    }

    /**
     * Private; reached only through getInstance.
     */
    private WifiMonitor(Context context) {
        this.context = SdkInitializer.getAppContext(context);

        // Handler on the main looper; all listener delivery goes through it.
        handler = new Handler(this.context.getMainLooper());
        connectionListeners = new LinkedHashSet<ConnectionListener>();
        scanListeners = new LinkedHashSet<ScanListener>();
        monitorListeners = new LinkedHashSet<MonitorListener>();

        // Stale from the start, so the first getConfigurations reads from WifiManager.
        lastConfigTime = Long.MIN_VALUE;

        connectivityManager =
            (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);

        // Starts empty rather than null, since getNetworks rejects a null map.
        configsBySsid = Collections.emptyMap();
        // refresh must come first: it sets wifiEnabled, which getNetworks checks when
        // refreshScanResults notifies; in the other order the first scan list posted would be
        // null.
        refresh();
        refreshScanResults();
    }

    /**
     * Re-reads the wifi and connectivity state and notifies the connection listeners.
     */
    @SuppressLint("NewApi")
    public synchronized void refresh() {
        // Previous connected value. It is used below to keep transitional non-wifi networks
        // counted as connected, and to mark the configuration cache stale when a connection is
        // lost.
        final boolean oldConnected = connected;

        // Every field is cleared first, so a null WifiInfo or disabled wifi leaves the off state
        // rather than stale values.
        connected = false;
        connecting = false;
        associated = false;
        ipConnected = false;
        wifiActive = false;
        wifiEnabled = false;
        bssid = null;
        ssid = null;
        macAddress = null;
        supplicantState = null;
        networkId = -1;
        // The MAC address and supplicant state are read even when wifi is not enabled.
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
            supplicantState = wifiInfo.getSupplicantState();
        }
        // Network identity and RSSI are taken only while the wifi state is ENABLED; setRssi also
        // posts an RSSI notification.
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
            wifiEnabled = true;
            if (wifiInfo != null) {
                bssid = wifiInfo.getBSSID();
                ssid = wifiInfo.getSSID();
                networkId = wifiInfo.getNetworkId();
                setRssi(wifiInfo.getRssi());

                // Example: COMPLETED with bssid 00:00:00:00:00:00 fails the check and is reported
                // as connecting and associated, not connected; a real bssid with a valid IPv4
                // address sets connected and ipConnected.
                switch (supplicantState) {
                    case COMPLETED:
                        // a zero bssid or an ssid of 0x or <unknown ssid> means no real network
                        boolean completed = bssid != null
                                && !"00:00:00:00:00:00".equals(bssid)
                                && !"0x".equals(ssid)
                                && !"<unknown ssid>".equals(ssid);

                        if (completed && hasIpAddress()) {
                            connected = ipConnected = true;
                        } else {
                            connecting = associated = true;
                        }
                        break;
                    // Intermediate supplicant states count as associated and connecting, never as
                    // connected.
                    case ASSOCIATED:
                    case ASSOCIATING:
                    case AUTHENTICATING:
                    case FOUR_WAY_HANDSHAKE:
                    case GROUP_HANDSHAKE:
                        associated = true;
                        connecting = true;
                        break;
                    default:
                        break;
                }
            }
        }

        // The active network decides the rest: wifi only marks wifiActive, while another connected
        // network type sets networkingConnected.
        final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        boolean networkingConnected = false;
        if (netInfo != null) {
            final int type = netInfo.getType();
            if (type == ConnectivityManager.TYPE_WIFI) {
                wifiActive = true;
            } else if (netInfo.isConnected()) {
                networkingConnected = true;
            } else if (!networkingConnected) {
                // A non-wifi network that is connecting marks the monitor as connecting even if
                // wifi is idle.
                if (netInfo.isConnectedOrConnecting()) {
                    connecting = true;
                }
                // a previously connected network still counts as connected
                // while it is in one of these transitional states
                if (oldConnected) {
                    // The later states are compared only on SDK levels where those enum constants
                    // exist, JELLY_BEAN and JELLY_BEAN_MR1.
                    final NetworkInfo.DetailedState state = netInfo.getDetailedState();
                    if (state == NetworkInfo.DetailedState.AUTHENTICATING) {
                        networkingConnected = true;
                    } else if (state == NetworkInfo.DetailedState.OBTAINING_IPADDR) {
                        networkingConnected = true;
                    } else if (state == NetworkInfo.DetailedState.CONNECTING) {
                        networkingConnected = true;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN &&
                            state == NetworkInfo.DetailedState.VERIFYING_POOR_LINK) {
                        networkingConnected = true;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                            state == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK) {
                        networkingConnected = true;
                    }
                }
            }
        }

        // With wifi off, scan results, scanTime and the configuration cache are all dropped.
        if (!wifiEnabled) {
            scanResults = null;
            scanTime = 0;
            lastConfigTime = Long.MIN_VALUE;
        }

        // A connection found through wifi takes priority; otherwise a connected or transitional
        // non-wifi network counts, and losing a previous connection marks the configuration cache
        // stale.
        if (!connected) {
            if (networkingConnected) {
                connected = true;
            } else if (oldConnected) {
                lastConfigTime = Long.MIN_VALUE;
            }
        }

        // Posts the status that getState builds now to every connection listener.
        notifyConnectionState();
    }

    /**
     * Reads the latest scan results and notifies the scan listeners.
     */
    public synchronized void refreshScanResults() {
        // Replaces the stored results; getNetworks turns them into WifiNetwork values when
        // notifying.
        this.scanResults = wifiManager.getScanResults();

        scanTime = System.currentTimeMillis();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // Scan listeners get the list built now, which is null if wifi is disabled or
        // getScanResults returned null.
        notifyScanResults();
    }

    /**
     * Called from refresh with the connection's RSSI; each call posts a notification even if the
     * value is unchanged.
     */
    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
        notifyRssi();
    }

    /**
     * IPv4 only
     */
    private boolean hasIpAddress() {
        // Reads a fresh WifiInfo; this is only called from refresh, after its WifiInfo was found
        // non-null.
        final WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // The int address becomes big-endian two's-complement bytes, and getByAddress accepts only
        // 4 or 16 bytes. Example: address 0 gives the single byte {0}, so UnknownHostException is
        // thrown and the result is false.
        final BigInteger ipByte = BigInteger.valueOf(wifiInfo.getIpAddress());
        final byte[] ipByteArray = ipByte.toByteArray();
        InetAddress address;

        try {
            address = InetAddress.getByAddress(ipByteArray);
        } catch (UnknownHostException unknownHostException) {
            return false;
        }
        final String host = address.getHostAddress();

        // The host string must also match the IPv4 address pattern.
        return host != null && Patterns.IP_ADDRESS.matcher(host).matches();
    }

    public synchronized String getBssid() {
        return bssid;
    }

    public synchronized String getSsid() {
        return ssid;
    }

    /**
     * Lets notifyRssi take the value under the instance lock.
     */
    private synchronized int getRssi() {
        return rssi;
    }

    public synchronized SupplicantState getSupplicantState() {
        return supplicantState;
    }

    ////////////////////////////////////////////////////////////////////////
    // Scan results
    public synchronized List<WifiNetwork> getNetworks() {
        // Null unless wifi is enabled and scan results exist; otherwise one entry per ScanResult,
        // in scan order.
        List<WifiNetwork> result = null;
        if (wifiEnabled) {
            // Called for its side effect of rebuilding configsBySsid once the five-second cache
            // has expired.
            getConfigurations();
            final List<ScanResult> scanResults = this.scanResults;
            final Map<SecurityLabel, WifiConfiguration> configsBySsid = this.configsBySsid;
            if (configsBySsid == null) throw new NullPointerException();
            if (scanResults != null) {
                result = new ArrayList<WifiNetwork>(scanResults.size());

                for (ScanResult scanResult : scanResults) {
                    // Scan SSIDs are unquoted so they match the keys built from saved
                    // configurations.
                    final String ssid = WifiUtils.unquote(scanResult.SSID);
                    final String bssid = scanResult.BSSID;
                    final int rssi = scanResult.level;
                    final int quality = WifiUtils.rssiToQuality(rssi);

                    final SecurityInfo security = SecurityInfo.fromScanResult(scanResult);

                    final SecurityLabel securityLabel = new SecurityLabel(ssid);
                    // A saved network's id is attached only when its security type equals the
                    // scanned one. An open scan result never picks up the id of a secured
                    // configuration with the same SSID, and keeps -1.
                    final WifiConfiguration config = configsBySsid.get(securityLabel);
                    int networkId = -1;
                    if (config != null) {
                        final SecurityInfo supplicantSecurity = SecurityInfo.fromConfiguration(config);
                        if (security.type == supplicantSecurity.type) {
                            networkId = config.networkId;
                        }
                    }

                    result.add(new WifiNetwork(ssid, bssid, rssi, quality, security, networkId));
                }
            }
        }
        return result;
    }

    ////////////////////////////////////////////////////////////////////////
    // WifiManager wrapper

    public synchronized WifiManager getWifiManager() {
        return wifiManager;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isWifiEnabled() {
        return wifiEnabled;
    }

    public synchronized boolean isIpConnected() {
        return ipConnected;
    }

    public synchronized boolean isAssociated() {
        return associated;
    }

    /**
     * quality and security keep their defaults, Integer.MIN_VALUE and OPEN, unless wifi is the
     * active network and connected; the other fields come straight from the last refresh.
     */
    public synchronized WifiStatus getState() {
        WifiStatus status = null;

        int quality = Integer.MIN_VALUE;
        SecurityInfo security = SecurityInfo.OPEN;
        if (wifiActive && connected) {
            quality = WifiUtils.rssiToQuality(rssi);

            // May reread configurations if the cache has expired.
            final List<WifiConfiguration> supplicantConfigs = getConfigurations();

            WifiConfiguration wifiConfiguration = null;

            // Linear search for the configuration with the current networkId; an id of -1 or a
            // null list leaves security OPEN.
            if (networkId >= 0 && supplicantConfigs != null) {
                for (WifiConfiguration cfg : supplicantConfigs) {
                    if (cfg.networkId == networkId) {
                        wifiConfiguration = cfg;
                        break;
                    }
                }
            }

            if (wifiConfiguration != null) {
                security = SecurityInfo.fromConfiguration(wifiConfiguration);
            }
        }

        status = new WifiStatus(ssid, bssid, rssi, quality, security,
                networkId, wifiEnabled, wifiActive, connected, connecting,
                ipConnected, associated);

        return status;
    }

    ////////////////////////////////////////////////////////////////////////
    // Supplicant config

    /**
     * Returns the saved configurations, re-read from the WifiManager at most
     * every five seconds. Returns null while wifi is disabled.
     */
    private synchronized List<WifiConfiguration> getConfigurations() {
        List<WifiConfiguration> result = null;

        if (wifiEnabled) {
            long now = System.nanoTime();
            // Example: last read at t, now t + 3 s: 3e9 is below 5e9, so the cached list, possibly
            // null, is returned; at t + 6 s it is reread.
            if (now < lastConfigTime + SCAN_INTERVAL_NANOS) {
                return this.configurations;
            }
            // The time is recorded before the read, so even a null result is kept for five
            // seconds.
            lastConfigTime = now;

            this.configurations = wifiManager.getConfiguredNetworks();

            final List<WifiConfiguration> configurations = this.configurations;
            Map<SecurityLabel, WifiConfiguration> configsBySsid;

            // A null list from WifiManager yields an empty map, keeping configsBySsid non-null.
            if (configurations == null) {
                configsBySsid = Collections.emptyMap();
            } else {
                configsBySsid = new HashMap<SecurityLabel, WifiConfiguration>(configurations.size());
                // If two configurations share an SSID label, the later one in list order replaces
                // the earlier in the map.
                for (WifiConfiguration config : configurations) {
                    if (config.BSSID != null) {
                        configsBySsid.put(new SecurityLabel(WifiUtils.unquote(config.SSID)), config);
                    }
                }
            }

            this.configsBySsid = configsBySsid;

            result = this.configurations;
        }

        return result;
    }

    /**
     * Null while wifi is disabled; saved entries carry rssi Integer.MIN_VALUE and quality 0, since
     * no signal is known.
     */
    public synchronized List<WifiNetwork> getConfiguredNetworks() {
        List<WifiNetwork> result = null;
        List<WifiConfiguration> configs = getConfigurations();
        if (configs != null) {
            result = new ArrayList<WifiNetwork>();
            if (configs != null) {
                for (WifiConfiguration config : configs) {
                    String ssid = WifiUtils.unquote(config.SSID);
                    String bssid = config.BSSID;
                    SecurityInfo security = SecurityInfo.fromConfiguration(config);
                    int quality = 0;
                    int rssi = Integer.MIN_VALUE;

                    int networkId = config.networkId;
                    WifiNetwork wifiNetwork = new WifiNetwork(ssid, bssid, rssi, quality, security, networkId);
                    result.add(wifiNetwork);
                }
            }
        }
        return result;
    }

    /**
     * Re-enables each saved network whose status is DISABLED; passing false to enableNetwork
     * leaves the other networks enabled.
     */
    public synchronized void enableSavedNetworks() {
        if (wifiEnabled) {
            final List<WifiConfiguration> configurations = getConfigurations();
            if (configurations != null) {
                for (WifiConfiguration config : configurations) {
                    if (config.status == WifiConfiguration.Status.DISABLED) {
                        wifiManager.enableNetwork(config.networkId, false);
                    }
                }
            }
        }
    }

    /**
     * Returns the first saved configuration whose unquoted SSID and security type both match. It
     * returns null for an empty SSID, for wifi disabled or for no match; the argument may be
     * quoted or not.
     */
    public WifiConfiguration findConfiguration(String ssid, SecurityType securityType) {
        List<WifiConfiguration> configurations = getConfigurations();
        if (!TextUtils.isEmpty(ssid) && configurations != null) {
            ssid = WifiUtils.unquote(ssid);

            for (WifiConfiguration config : configurations) {
                String configSsid = WifiUtils.unquote(config.SSID);
                SecurityType configSecurityType = WifiUtils.securityOf(config);

                if (ssid.equals(configSsid) && securityType == configSecurityType) {
                    return config;
                }
            }
        }
        return null;
    }

    public synchronized void removeConfigurations(Collection<SecurityLabel> ssids) {
        // Copied into a HashSet for constant-time contains lookups.
        ssids = new HashSet<SecurityLabel>(ssids);
        // Forces a fresh read so removal works on the current list.
        lastConfigTime = Long.MIN_VALUE;
        List<WifiConfiguration> configurations = getConfigurations();
        if (configurations != null) {
            // Reverse-ordered by networkId, so forgetting goes from the highest id down; example:
            // ids 3, 7 and 5 are forgotten as 7, 5, 3.
            final Map<Integer, WifiConfiguration> configsSorted = new TreeMap<Integer, WifiConfiguration>(Collections.reverseOrder());

            for (WifiConfiguration wifiConfig : configurations) {
                // The configuration with CURRENT status is never removed.
                if (wifiConfig.status != WifiConfiguration.Status.CURRENT) {
                    SecurityLabel ssid =
                            new SecurityLabel(WifiUtils.unquote(wifiConfig.SSID));
                    if (ssids.contains(ssid)) {
                        configsSorted.put(wifiConfig.networkId, wifiConfig);
                    }
                }
            }

            for (Integer id : configsSorted.keySet()) {
                WifiUtils.forgetNetwork(wifiManager, id);
            }
        }

        // Stale again, so the next read reflects the removals.
        lastConfigTime = Long.MIN_VALUE;
    }

    ////////////////////////////////////////////////////////////////////////
    // Listeners

    public WifiMonitor addConnectionListener(ConnectionListener listener) {
        // Adding, then posting a ConnectionNotifier, gives the new listener the current status on
        // the main thread apart from broadcasts; a listener already present is not duplicated but
        // still gets the post.
        if (listener == null) throw new NullPointerException();
        synchronized (connectionListeners) {
            connectionListeners.add(listener);
        }
        handler.post(new ConnectionNotifier(this, listener));
        return this;
    }

    /**
     * Same pattern for scan results; the network list is built when the notifier runs, not at this
     * point.
     */
    public WifiMonitor addScanListener(ScanListener listener) {
        if (listener == null) throw new NullPointerException();
        synchronized (scanListeners) {
            scanListeners.add(listener);
        }
        handler.post(new ScanNotifier(this, listener));
        return this;
    }

    /**
     * A listener implementing several interfaces is removed from every matching set; null is
     * ignored.
     */
    public void removeListener(Listener listener) {
        if (listener != null) {
            if (listener instanceof ConnectionListener) {
                synchronized (connectionListeners) {
                    connectionListeners.remove(listener);
                }
            }
            if (listener instanceof ScanListener) {
                synchronized (scanListeners) {
                    scanListeners.remove(listener);
                }
            }
            if (listener instanceof MonitorListener) {
                synchronized (monitorListeners) {
                    monitorListeners.remove(listener);
                }
            }
        }
    }

    /**
     * The status is computed on the calling thread and delivered later, so listeners see the state
     * as of this call even if refresh runs again before delivery.
     */
    void notifyConnectionState() {
        final WifiStatus state = getState();
        handler.post(new ConnectionStateNotifier(this, state));
    }

    /**
     * Same pattern with a snapshot from getNetworks, which may be null.
     */
    void notifyScanResults() {
        final List<WifiNetwork> scanList = getNetworks();
        handler.post(new ScanResultsNotifier(this, scanList));
    }

    /**
     * Takes the reading under the instance lock and hands it to an RssiNotifier on the main
     * looper.
     */
    void notifyRssi() {
        final int rssi = getRssi();
        handler.post(new RssiNotifier(this, rssi));
    }

    /**
     * Common supertype accepted by removeListener; it declares no methods.
     */
    public interface Listener {

    }
}
