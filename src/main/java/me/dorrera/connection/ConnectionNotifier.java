/*
 * Runnable that hands one connection listener the monitor's current status when run;
 * addConnectionListener posts it for each newly added listener.
 */
package me.dorrera.connection;

final class ConnectionNotifier
        implements Runnable {

    final WifiMonitor owner;
    final ConnectionListener listener;

    ConnectionNotifier(WifiMonitor owner, ConnectionListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public final void run() {
        listener.onConnectionChanged(owner, owner.getState());
    }
}
