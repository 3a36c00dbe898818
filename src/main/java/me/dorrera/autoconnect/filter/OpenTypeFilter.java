/*
 * Answers true only for the OPEN connection type, which needs a non-empty SSID and open security.
 */
package me.dorrera.autoconnect.filter;

import me.dorrera.autoconnect.NetworkFilter;
import me.dorrera.autoconnect.model.ResultCode;
import me.dorrera.autoconnect.model.WifiNetwork;

public final class OpenTypeFilter implements NetworkFilter {
    @Override
    public boolean shouldFilter(WifiNetwork network) {
        return network.getConnectionType() == ResultCode.OPEN;
    }
}
