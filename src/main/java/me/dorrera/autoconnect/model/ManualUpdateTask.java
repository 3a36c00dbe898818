/*
 * Posted by NetworkMonitor.addListener so that a late listener gets one UPDATE_MANUAL callback.
 * The callback carries the connection and networks current when it runs, and networks is null
 * before any scan conversion.
 */
package me.dorrera.autoconnect.model;

final class ManualUpdateTask implements Runnable {
    final NetworkMonitor monitor;
    final NetworkMonitor.UpdateListener listener;

    ManualUpdateTask(NetworkMonitor networkMonitor, NetworkMonitor.UpdateListener updateListener) {
        this.monitor = networkMonitor;
        this.listener = updateListener;
    }

    @Override
    public void run() {
        this.listener.onUpdate(NetworkMonitor.UpdateType.UPDATE_MANUAL, this.monitor.getCurrentConnection(), monitor.networks);
    }
}
