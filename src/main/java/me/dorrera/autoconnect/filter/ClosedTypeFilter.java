/*
 * Answers true for networks whose connection type is UNSUPPORTED, meaning an empty SSID or
 * security that is neither PSK, WEP nor open.
 */
package me.dorrera.autoconnect.filter;

import me.dorrera.autoconnect.NetworkFilter;
import me.dorrera.autoconnect.model.ResultCode;
import me.dorrera.autoconnect.model.WifiNetwork;

public final class ClosedTypeFilter implements NetworkFilter {
    @Override
    public boolean shouldFilter(WifiNetwork network) {
        return network.getConnectionType() == ResultCode.UNSUPPORTED;
    }
}
