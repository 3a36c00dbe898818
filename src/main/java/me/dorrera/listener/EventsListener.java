package me.dorrera.listener;

/**
 * Listener of the SDK events related to AutoConnect.
 */
public interface EventsListener {

    /**
     * Event raised when the device is connected to a new network.
     * @param ssid the network name
     * @param bssid the mac address
     * @param programatically true if the AutoConnect has connected to this network
     */
    void onConnect(String ssid, String bssid, boolean programatically);

    /**
     * Event raised when different threshold percentage is reached.
     * @param ssid the network name
     * @param bssid the mac address
     * @param thresholdPercentage that has been reached
     */

    void onThresholdPercentageReached(String ssid, String bssid, String thresholdPercentage);

    /**
     * Event raised when AutoConnect has disconnected from a network where the minimum of threshold is reached
     * and after the autoconnect gives back the control to the user.
     */
    void onThresholdReached(String ssid, String bssid, String thresholdPercentage);

    /**
     * Event raised when the SDK disconnects from a network.
     */
    void onDisconnect();
}
