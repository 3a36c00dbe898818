/*
 * Receives the monitor and its network list, which is null while wifi is disabled.
 */
package me.dorrera.connection;

import java.util.List;

import me.dorrera.connection.model.WifiNetwork;

/**
 * Called on the main thread.
 */
public interface ScanListener
        extends WifiMonitor.Listener {

    void onScanResultsChanged(WifiMonitor wifiMonitor, List<WifiNetwork> scanList);
}
