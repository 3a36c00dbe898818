/*
 * Test states of a network. Declaration order matters because WifiNetwork.compareTo compares
 * fromNetwork results by this order, so ONLINE sorts first.
 */
package me.dorrera.autoconnect.model;

public enum NetworkState {
    ONLINE, CAPTIVE_MANAGED, CAPTIVE_UNMANAGED, OPEN_NOT_TESTED, NOT_TESTED, CLOSED_NOT_TESTED,
    TEST_INTERRUPTED, ERROR_NETWORK, ERROR_WRONG_PASSWORD, ERROR_CONNECT;

    /**
     * Retrieve state from network
     * @param network The network
     * @return The state
     */
    public static NetworkState fromNetwork(WifiNetwork network) {
        if(network == null) {
            return NetworkState.NOT_TESTED;
        }

        // Only an untested network gets a state derived from its connection type, and any other
        // state is returned unchanged. For example, an unmanaged PSK network with networkId 3 is
        // CONFIGURED and maps to ONLINE.
        if(network.state == NetworkState.NOT_TESTED)
        switch (network.getConnectionType()) {
            case ResultCode.MANAGED: case ResultCode.CONFIGURED:
                return NetworkState.ONLINE;
            case ResultCode.OPEN:
                return NetworkState.OPEN_NOT_TESTED;
            case ResultCode.CLOSED: case ResultCode.UNSUPPORTED:
                return NetworkState.CLOSED_NOT_TESTED;
        }
        return network.state;
    }
}
