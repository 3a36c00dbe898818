/*
 * Marker listener with no callbacks, kept in the monitor's monitorListeners set.
 */
package me.dorrera.connection;

public interface MonitorListener
        extends WifiMonitor.Listener {

}
