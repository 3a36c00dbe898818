package me.dorrera.connection;

import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Delivers scan results to every registered scan listener.
 */
final class ScanResultsNotifier
        implements Runnable {

    final WifiMonitor owner;
    final List networks;

    ScanResultsNotifier(WifiMonitor owner, List networks) {
        this.owner = owner;
        this.networks = networks;
    }

    /**
     * Same lock and retry rule as connection notifications. The list may be null, and it is passed
     * as-is to every listener.
     */
    public final void run() {
        synchronized (owner.scanListeners) {
            try {
                for (ScanListener listener : owner.scanListeners) {
                    listener.onScanResultsChanged(owner, networks);
                }
            } catch (ConcurrentModificationException e) {
                // the listener set changed while iterating; notify again
                owner.notifyScanResults();
            }
        }
    }
}
