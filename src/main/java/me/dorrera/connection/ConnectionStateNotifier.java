package me.dorrera.connection;

import java.util.ConcurrentModificationException;

import me.dorrera.connection.model.WifiStatus;

/**
 * Delivers a connection state to every registered connection listener.
 */
final class ConnectionStateNotifier
        implements Runnable {

    final WifiMonitor owner;
    final WifiStatus state;

    ConnectionStateNotifier(WifiMonitor owner, WifiStatus state) {
        this.owner = owner;
        this.state = state;
    }

    /**
     * The listener lock is held through the callbacks. A callback on this thread that adds or
     * removes a listener triggers the retry, and listeners already called then receive the state
     * twice.
     */
    public final void run() {
        synchronized (owner.connectionListeners) {
            try {
                for (ConnectionListener listener : owner.connectionListeners) {
                    listener.onConnectionChanged(owner, state);
                }
            } catch (ConcurrentModificationException e) {
                // the listener set changed while iterating; notify again
                owner.notifyConnectionState();
            }
        }
    }
}
