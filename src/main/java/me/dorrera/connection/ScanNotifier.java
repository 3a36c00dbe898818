/*
 * Runnable that gives one scan listener the list getNetworks builds at run time; it is posted when
 * that listener is added.
 */
package me.dorrera.connection;

final class ScanNotifier
        implements Runnable {

    final WifiMonitor owner;
    final ScanListener listener;

    ScanNotifier(WifiMonitor owner, ScanListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public final void run() {
        listener.onScanResultsChanged(owner, owner.getNetworks());
    }
}
