/*
 * Callbacks for a network becoming available and for one being lost.
 */
package me.dorrera.autoconnect.model;

public interface NetworkListener {
    public void onNetworkAvailable(WifiNetwork network);

    public void onNetworkLost(WifiNetwork network);
}
