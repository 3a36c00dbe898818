/*
 * Runs on NetworkMonitor's main-looper Handler and hands one update to every registered listener,
 * in registration order because the set is a LinkedHashSet.
 */
package me.dorrera.autoconnect.model;

import java.util.List;

import me.dorrera.connection.model.WifiStatus;

final class NotifyListenersTask implements Runnable {
    final NetworkMonitor monitor;
    final NetworkMonitor.UpdateType type;
    final WifiStatus connection;
    final List networks;

    NotifyListenersTask(NetworkMonitor networkMonitor, NetworkMonitor.UpdateType updateType, WifiStatus wifiStatus, List list) {
        this.monitor = networkMonitor;
        this.type = updateType;
        this.connection = wifiStatus;
        this.networks = list;
    }

    @Override
    public void run() {
        // Holding the set's lock makes addListener wait until every listener has been called.
        synchronized (this.monitor.listeners) {
            for (NetworkMonitor.UpdateListener listener : monitor.listeners) {
                listener.onUpdate(type, connection, networks);
            }
        }
    }
}
