package me.dorrera.connection;

import me.dorrera.connection.model.WifiStatus;

/**
 * Called on the main thread.
 */
public interface ConnectionListener
        extends WifiMonitor.Listener {

    /**
     * Status is never null; it may be older than the latest refresh.
     */
    void onConnectionChanged(WifiMonitor wifiMonitor, WifiStatus wifiStatus);
}
