/*
 * Wraps WifiMonitor as a lazily created singleton that turns raw connection and scan events into
 * sorted WifiNetwork lists for UpdateListeners. Each event starts an UpdateThread, which converts
 * scan results off the main thread, stores them in networks, then posts a NotifyListenersTask to a
 * main-looper Handler. The first listener added registers the monitor with WifiMonitor, and later
 * listeners get an immediate UPDATE_MANUAL snapshot. Connection and scan events also drive cleanup
 * of the SSID stored under METRICS_TO_REMOVE through AutoConnect.removeMetricsNetwork.
 */
package me.dorrera.autoconnect.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.dorrera.connection.ConnectionListener;
import me.dorrera.connection.ScanListener;
import me.dorrera.connection.WifiMonitor;
import me.dorrera.connection.model.WifiStatus;
import me.dorrera.connection.security.WifiUtils;
import me.dorrera.sdk.autoconnect.SdkController;
import me.dorrera.util.SdkInitializer;

/**
 * Network Monitor built on WifiMonitor.
 * Wraps current and nearby WiFi networks and notifies registered listeners.
 */
public final class NetworkMonitor implements ConnectionListener, ScanListener {
    /**
     * Singleton instance
     */
    private static NetworkMonitor instance;
    /**
     * Guards only creation of the singleton; the instance is read after the block ends.
     */
    private static final Object lock = new Object();

    /**
     * Application context
     */
    public final Context context;

    /**
     * Bound to the main looper, so listener callbacks run on the main thread whichever thread
     * produced the update.
     */
    private final Handler handler;

    /**
     * Registered Listeners
     */
    public final Set<UpdateListener> listeners;

    /**
     * Last received connection state
     */
    private WifiStatus currentConnection;
    /**
     * Last completed transformation of native results
     */
    public List<WifiNetwork> networks;

    /**
     * The first caller's context decides the instance, and later contexts are ignored.
     */
    public static NetworkMonitor getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new NetworkMonitor(context);
            }
        }
        return instance;
    }

    private NetworkMonitor(Context context) {
        this.context = SdkInitializer.getAppContext(context);
        this.handler = new Handler(this.context.getMainLooper());
        this.listeners = new LinkedHashSet<>();
    }

    /**
     * Until the first onConnectionChanged arrives, the state is fetched from WifiMonitor once and
     * cached.
     */
    public WifiStatus getCurrentConnection() {
        if (currentConnection == null) {
            currentConnection = WifiMonitor.getInstance(context).getState();
        }
        return currentConnection;
    }

    public NetworkMonitor addListener(UpdateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            // The size is checked after adding, so only the first listener (size 1) registers this
            // monitor with WifiMonitor. With two or more, the new listener gets a posted
            // UPDATE_MANUAL snapshot instead of waiting for the next event.
            if (listeners.size() > 1) {
                handler.post(new ManualUpdateTask(this, listener));
            } else {
                WifiMonitor.getInstance(context)
                        .addConnectionListener((ConnectionListener) this)
                        .addScanListener((ScanListener) this);
            }
            return this;
        }
    }

    @Override
    public void onConnectionChanged(WifiMonitor monitor, WifiStatus status) {
        currentConnection = status;
        // Preferences come from SdkController's context, not the stored one. If it is null,
        // neither cleanup nor the update runs for this event.
        Context context = SdkController.getAppContext();
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("SDK", Context.MODE_PRIVATE);
            String ssid = WifiUtils.unquote(sharedPreferences.getString("METRICS_TO_REMOVE", null));
            if (ssid != null) {
                List<me.dorrera.connection.model.WifiNetwork> configuredNetworks = monitor.getConfiguredNetworks();
                List<me.dorrera.connection.model.WifiNetwork> scanResults = monitor.getNetworks();
                if (configuredNetworks != null && scanResults != null) {
                    boolean scan = false;
                    Iterator<me.dorrera.connection.model.WifiNetwork> iterator = scanResults.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().ssid.equals(ssid)) {
                            scan = true;
                            break;
                        }
                    }
                    // Cleanup proceeds only when the stored SSID is absent from the latest scan
                    // results.
                    if (!scan) {
                        boolean configured = false;
                        iterator = configuredNetworks.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().ssid.equals(ssid)) {
                                configured = true;
                                break;
                            }
                        }
                        SharedPreferences.Editor metricsEditor;
                        // Writing null removes the key. This happens at once if no configuration
                        // has the SSID, and otherwise only after removeMetricsNetwork reports the
                        // configuration gone.
                        if (!configured) {
                            metricsEditor = sharedPreferences.edit();
                            metricsEditor.putString("METRICS_TO_REMOVE", null);
                            metricsEditor.apply();
                        } else if (AutoConnect.removeMetricsNetwork(context)) {
                            metricsEditor = sharedPreferences.edit();
                            metricsEditor.putString("METRICS_TO_REMOVE", null);
                            metricsEditor.apply();
                        }
                    }
                }
            }
            // The update uses WifiMonitor's current scan list, since a connection event carries no
            // results of its own.
            new UpdateThread(UpdateType.UPDATE_CONNECTION, status, monitor.getNetworks()).start();
        }
    }

    @Override
    public void onScanResultsChanged(WifiMonitor monitor, List<me.dorrera.connection.model.WifiNetwork> list) {
        new UpdateThread(UpdateType.UPDATE_SCAN, getCurrentConnection(), list).start();
        // While neither IP-connected nor associated, removal of the stored SSID is attempted, but
        // its result is not used to clear the preference.
        if (!monitor.isIpConnected() && !monitor.isAssociated()) {
            AutoConnect.removeMetricsNetwork(context);
        }
    }

    /**
     * Wrap the raw parameters from WifiMonitor and notify all listeners
     */
    public final class UpdateThread extends Thread {
        private final UpdateType type;
        private final WifiStatus connection;
        private final List<me.dorrera.connection.model.WifiNetwork> scanResults;

        public UpdateThread(UpdateType updateType, WifiStatus wifiStatus, List<me.dorrera.connection.model.WifiNetwork> results) {
            type = updateType;
            connection = wifiStatus;
            scanResults = results;
        }

        @Override
        public void run() {
            // Conversion drops empty SSIDs, sorts, and keeps one entry per SSID for secured
            // networks and one for open networks. Null results give null.
            List<WifiNetwork> fromScanResults = WifiNetwork.fromScanResults(context, scanResults);
            if (fromScanResults == null) {
                networks = null;
            } else {
                // networks holds a read-only view, while listeners receive the list itself.
                networks = Collections.unmodifiableList(fromScanResults);
            }
            // Notification is posted to the main-looper Handler after networks has been assigned.
            handler.post(new NotifyListenersTask(NetworkMonitor.this, type, connection, fromScanResults));
        }
    }

    public interface UpdateListener {
        void onUpdate(UpdateType type, WifiStatus wifiStatus, List<WifiNetwork> list);
    }

    /**
     * UPDATE_MANUAL comes from addListener snapshots, and the other two from connection and scan
     * events.
     */
    public enum UpdateType {
        UPDATE_CONNECTION, UPDATE_SCAN, UPDATE_MANUAL
    }
}
