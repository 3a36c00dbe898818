/*
 * Runnable posted by notifyRssi carrying one signal reading. When run, it walks the monitor
 * listeners while holding that set's lock and calls nothing on them. If the set changes during the
 * walk, it asks the monitor to post a fresh reading.
 */
package me.dorrera.connection;

import java.util.ConcurrentModificationException;

final class RssiNotifier
        implements Runnable {

    final WifiMonitor owner;
    final int rssi;

    RssiNotifier(WifiMonitor owner, int rssi) {
        this.owner = owner;
        this.rssi = rssi;
    }

    public final void run() {
        synchronized (owner.monitorListeners) {
            try {
                for (@SuppressWarnings("unused") MonitorListener listener : owner.monitorListeners) {
                    // monitor listeners have no callback
                }
            } catch (ConcurrentModificationException e) {
                // the listener set changed while iterating; notify again
                owner.notifyRssi();
            }
        }
    }
}
